/*
 * ListView adapter that binds each FlowData to a recycled row: the date formatted by
 * MonthAppDataActivity.formatMonth, then foreground, background and total bytes as sizes from
 * CommonUtil.formatSize. The views are looked up once per row and kept in a FlowItemViewHolder
 * stored as the row's tag.
 */
package cn.telmelin.com.telmelin.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.telmelin.com.telmelin.MonthAppDataActivity;
import cn.telmelin.com.telmelin.bean.FlowData;
import cn.telmelin.com.telmelin.util.CommonUtil;

import com.cmcm.flowmonitor_cn.R;

import java.util.List;

/**
 * One app's usage, a row per day (FlowData with its date key): foreground, background and total.
 */
public class AppDataAdapter extends BaseAdapter {

    private final Context context;
    /**
     * The list is raw, and every element must be a FlowData or the cast in getView throws. A null
     * list makes getCount throw.
     */
    private List dataList;

    public AppDataAdapter(Context context, List dataList) {
        this.context = context;
        this.dataList = dataList;
    }

    /**
     * This only swaps the reference, so the caller must call notifyDataSetChanged for the list to
     * redraw.
     */
    public void setDataList(List dataList) {
        this.dataList = dataList;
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
        // The id is the position, so ids do not follow items across setDataList.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The rows reuse FlowAdapter's row layout, with the day in place of the app.
        FlowItemViewHolder holder;
        if (convertView == null) {
            holder = new FlowItemViewHolder();
            // The row is inflated with attachToRoot false because the ListView adds the row
            // itself.
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_flow_list_item_layout, parent, false);
            // The icon is hidden at inflation only, and recycled rows keep it hidden.
            convertView.findViewById(R.id.app_icon).setVisibility(View.GONE);
            holder.name = (TextView) convertView.findViewById(R.id.app_name);
            holder.foreSize = (TextView) convertView.findViewById(R.id.fore_size_txt);
            holder.backSize = (TextView) convertView.findViewById(R.id.back_size_txt);
            holder.flow = (TextView) convertView.findViewById(R.id.app_flow);
            // Keeping the holder as the tag lets reused rows skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (FlowItemViewHolder) convertView.getTag();
        }
        FlowData data = (FlowData) dataList.get(position);
        // The name field shows the row's date instead of an app name.
        holder.name.setText(MonthAppDataActivity.formatMonth(data.date));
        holder.foreSize.setText(CommonUtil.formatSize(data.getForeFlow()));
        holder.backSize.setText(CommonUtil.formatSize(data.getBackgroundBytes()));
        holder.flow.setText(CommonUtil.formatSize(data.getTotalBytes()));
        return convertView;
    }
}
