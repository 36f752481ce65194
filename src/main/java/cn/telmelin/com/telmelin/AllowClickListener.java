/*
 * On click, passes the dialog's uid to TestService.requestAppCheck with 1 when the remember toggle
 * is on and 0 when it is off, then closes the dialog.
 */
package cn.telmelin.com.telmelin;

import android.view.View;

import cn.telmelin.com.telmelin.service.TestService;

/**
 * "允许": 这次放行; 勾了"记住我"时保存为允许 (TestService.setAppCheck).
 */
class AllowClickListener implements View.OnClickListener {

    final FlowDialogActivity activity;

    AllowClickListener(FlowDialogActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        TestService.requestAppCheck(activity, activity.uid, activity.remember ? 1 : 0);
        activity.finish();
    }
}
