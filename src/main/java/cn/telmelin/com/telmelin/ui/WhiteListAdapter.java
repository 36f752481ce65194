/*
 * Lists the whitelisted apps for WhiteListActivity. Each row shows the app's icon and name through
 * DisplayUtil and has a remove button that hands the row's data back to the activity's remove
 * method. The adapter keeps the list it is given, not a copy, and getDataList returns that same
 * list, so the activity and the adapter share it.
 */
package cn.telmelin.com.telmelin.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.telmelin.com.telmelin.WhiteListActivity;
import cn.telmelin.com.telmelin.bean.AppNetWorkData;
import cn.telmelin.com.telmelin.util.DisplayUtil;

import com.cmcm.flowmonitor_cn.R;

import java.util.List;

/**
 * 白名单里的应用, 每行一个"移除".
 */
public class WhiteListAdapter extends BaseAdapter {

    private final WhiteListActivity activity;
    private final List<AppNetWorkData> dataList;

    public WhiteListAdapter(WhiteListActivity activity, List<AppNetWorkData> dataList) {
        this.activity = activity;
        this.dataList = dataList;
    }

    public List<AppNetWorkData> getDataList() {
        return dataList;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are app uids, so a row's id follows its app rather than its position.
        return dataList.get(position).uid;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are not cleared; the icon, the name and the remove listener are all set
        // again below.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.fw_white_list_item, parent, false);
        }
        final AppNetWorkData data = dataList.get(position);
        DisplayUtil.loadAppInfo(activity, (ImageView) convertView.findViewById(R.id.icon),
                (TextView) convertView.findViewById(R.id.app_name), data);
        // The listener is replaced on each bind, so a recycled row removes the app it now shows,
        // not the one it showed before.
        convertView.findViewById(R.id.fw_remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.remove(data);
            }
        });
        return convertView;
    }
}
