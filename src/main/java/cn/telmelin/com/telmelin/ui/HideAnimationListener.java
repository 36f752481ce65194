/*
 * When the result panel's slide-out animation ends, removes the panel from layout and clears the
 * activity's resultShown flag.
 */
package cn.telmelin.com.telmelin.ui;

import android.view.View;
import android.view.animation.Animation;

/** 结果面板滑出结束后隐藏面板，并允许下一次结果再被收起。 */
class HideAnimationListener implements Animation.AnimationListener {

    final SpeedTestActivity activity;
    final View view;

    HideAnimationListener(SpeedTestActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        view.setVisibility(View.GONE);
        // ShadowAnimationListener reads this flag together with the panel's visibility to decide
        // whether the shadow stays.
        activity.resultShown = false;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
