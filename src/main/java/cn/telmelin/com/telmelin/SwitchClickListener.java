/*
 * Flips the dialog's remember flag, which the allow and deny listeners read when pressed, and
 * redraws the clicked ImageView through setRememberImage.
 */
package cn.telmelin.com.telmelin;

import android.view.View;
import android.widget.ImageView;

/**
 * "记住我"开关, 由允许/拒绝按钮带给 TestService.
 */
class SwitchClickListener implements View.OnClickListener {

    final FlowDialogActivity activity;

    SwitchClickListener(FlowDialogActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        activity.remember = !activity.remember;
        activity.setRememberImage((ImageView) view, activity.remember);
    }
}
