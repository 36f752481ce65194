/*
 * On click, passes the dialog's uid to TestService.requestRememberMe with 1, but only when the
 * remember toggle is on; either way the dialog then closes.
 */
package cn.telmelin.com.telmelin;

import android.view.View;

import cn.telmelin.com.telmelin.service.TestService;

/**
 * "拒绝": 应用保持禁止; 勾了"记住我"时以后不再提示 (TestService.setRememberMe).
 */
class DenyClickListener implements View.OnClickListener {

    final FlowDialogActivity activity;

    DenyClickListener(FlowDialogActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        if (activity.remember) {
            TestService.requestRememberMe(activity, activity.uid, 1);
        }
        activity.finish();
    }
}
