/*
 * Handles the continue button: the dialog is dismissed before the activity's startWifiTest is
 * called, so the test begins with the dialog closed.
 */
package cn.telmelin.com.telmelin.ui;

import android.view.View;

import cn.telmelin.com.telmelin.widget.CommonDialog;

/** 流量提醒对话框的“继续测速”：关闭对话框后开始测速。 */
class SureClickListener implements View.OnClickListener {

    final SpeedTestActivity activity;
    final CommonDialog dialog;

    SureClickListener(SpeedTestActivity activity, CommonDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        activity.startWifiTest();
    }
}
