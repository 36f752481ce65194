/*
 * Handles the dialog's cancel button by dismissing it, so no speed test starts; SureClickListener
 * is the path that starts one.
 */
package cn.telmelin.com.telmelin.ui;

import android.view.View;

import cn.telmelin.com.telmelin.widget.CommonDialog;

/** 流量提醒对话框的“取消”：只关闭对话框，不开始测速。 */
class CancelClickListener implements View.OnClickListener {

    final SpeedTestActivity activity;
    final CommonDialog dialog;

    CancelClickListener(SpeedTestActivity activity, CommonDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
