/*
 * Opens MonthAppDataActivity for the clicked FlowAdapter row, passing the row's uid and package
 * with the adapter's current view type, month and date range, so the detail screen covers the same
 * span as the list.
 */
package cn.telmelin.com.telmelin.ui;

import android.view.View;

import cn.telmelin.com.telmelin.MonthAppDataActivity;
import cn.telmelin.com.telmelin.bean.FlowData;
import cn.telmelin.com.telmelin.storage.AppInfoStore;

/**
 * A FlowAdapter row: opens the app's own data for the range the list shows.
 */
class FlowItemClickListener implements View.OnClickListener {

    final FlowAdapter adapter;
    final int position;
    final FlowData data;

    FlowItemClickListener(FlowAdapter adapter, int position, FlowData data) {
        this.adapter = adapter;
        this.position = position;
        this.data = data;
    }

    @Override
    public void onClick(View view) {
        String pkg = data.getPackageName();
        // A null package skips the name lookup. The display name then falls back to the package
        // name, which may itself be null.
        String appName = pkg == null ? null : AppInfoStore.getInstance().getAppName(pkg);
        MonthAppDataActivity.start(adapter.context, data.uid, pkg, appName != null ? appName : pkg,
                adapter.viewType, adapter.month, adapter.startDate, adapter.endDate, 1);
    }
}
