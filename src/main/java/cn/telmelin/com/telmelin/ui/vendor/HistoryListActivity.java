/*
 * Shows the apps recently in the foreground. initViews builds the uid list once through
 * recentUids, gives it to a HistoryAdapter and shows the empty view only when there are no uids.
 * Each row builds an AppInfo carrying just a uid and lets DisplayUtil.loadAppIcon fill its icon
 * and name.
 */
package cn.telmelin.com.telmelin.ui.vendor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.telmelin.com.telmelin.BaseActivity;
import cn.telmelin.com.telmelin.bean.AppInfo;
import cn.telmelin.com.telmelin.service.ForegroundAppMonitor;
import cn.telmelin.com.telmelin.util.DisplayUtil;

import com.cmcm.flowmonitor_cn.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The apps recently in the foreground, most recent first, with icon and name, from the uids that
 * ForegroundAppMonitor caches.
 */
public class HistoryListActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, HistoryListActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_list);
        // Must run after setContentView, because it looks up the list and the empty view in that
        // layout.
        initViews();
        setTitleText(getString(R.string.history_title));
    }

    @Override
    protected void initViews() {
        super.initViews();
        List<Integer> uids = recentUids();
        ((ListView) findViewById(R.id.history_list)).setAdapter(new HistoryAdapter(this, uids));
        findViewById(R.id.history_empty).setVisibility(uids.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * The cache lists the least recently used first, so it is reversed; a uid shared by several
     * packages is listed once.
     */
    static List<Integer> recentUids() {
        List<Integer> uids = new ArrayList<Integer>();
        // Each cached element is cast to Integer, so the cache must hold uids as Integers.
        for (Object uid : ForegroundAppMonitor.getInstance().getCachedUsage()) {
            // Only the first occurrence of a uid is kept, so its place comes from its oldest
            // entry. A cache of [A, B, A, C] gives [A, B, C], and [C, B, A] after the reverse
            // below.
            if (!uids.contains(uid)) {
                uids.add((Integer) uid);
            }
        }
        Collections.reverse(uids);
        return uids;
    }

    @Override
    protected String getPageName() {
        return "History_View";
    }

    static class HistoryAdapter extends BaseAdapter {
        final Context context;
        final List<Integer> uids;

        HistoryAdapter(Context context, List<Integer> uids) {
            this.context = context;
            this.uids = uids;
        }

        @Override
        public int getCount() {
            return uids.size();
        }

        @Override
        public Integer getItem(int position) {
            return uids.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are the uids themselves; they are distinct because recentUids drops repeats.
            return uids.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Recycled rows are reused as they are; the icon and name are set again on each
                // bind.
                convertView = LayoutInflater.from(context).inflate(R.layout.history_list_item, parent, false);
            }
            // A new AppInfo is built on each bind, with only its uid set before it goes to
            // DisplayUtil.loadAppIcon.
            AppInfo info = new AppInfo();
            info.uid = uids.get(position);
            DisplayUtil.loadAppIcon(context, (ImageView) convertView.findViewById(R.id.history_icon),
                    (TextView) convertView.findViewById(R.id.history_name), info);
            return convertView;
        }
    }
}
