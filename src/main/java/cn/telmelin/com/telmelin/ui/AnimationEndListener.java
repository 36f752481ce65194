/*
 * Animation listener that acts only at the end, showing the view it was given once the animation
 * finishes.
 */
package cn.telmelin.com.telmelin.ui;

import android.view.View;
import android.view.animation.Animation;

/** 星星放大动画结束后，星星保持点亮。 */
class AnimationEndListener implements Animation.AnimationListener {

    final SpeedTestActivity activity;
    final View view;

    AnimationEndListener(SpeedTestActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The view is set visible only when the animation ends, so it stays shown afterwards.
        view.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
