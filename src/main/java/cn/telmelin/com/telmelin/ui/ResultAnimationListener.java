/*
 * When the result panel's slide-in ends, clears the finished animation and makes the panel visible
 * so it stays in place.
 */
package cn.telmelin.com.telmelin.ui;

import android.view.View;
import android.view.animation.Animation;

/** 结果面板滑入结束后，面板停在原位并可点击“确定”。 */
class ResultAnimationListener implements Animation.AnimationListener {

    final SpeedTestActivity activity;
    final View view;

    ResultAnimationListener(SpeedTestActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Clearing first leaves the panel shown at its laid-out position, with no animation left
        // attached.
        view.clearAnimation();
        view.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
