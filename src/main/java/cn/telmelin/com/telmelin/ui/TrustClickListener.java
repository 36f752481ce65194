/*
 * Handles the trust button: closes the adapter's dialog first, then passes the app's data to the
 * adapter's trust method.
 */
package cn.telmelin.com.telmelin.ui;

import android.view.View;

import cn.telmelin.com.telmelin.bean.AppNetWorkData;

/**
 * 对话框里的"信任": 应用进白名单 (不再被禁, 也不再提醒), 从列表里拿掉.
 */
class TrustClickListener implements View.OnClickListener {

    final FireWallDataAdapter adapter;
    final AppNetWorkData data;

    TrustClickListener(FireWallDataAdapter adapter, AppNetWorkData data) {
        this.adapter = adapter;
        this.data = data;
    }

    public void onClick(View view) {
        adapter.dialog.dismiss();
        adapter.trust(data);
    }
}
