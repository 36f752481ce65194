/*
 * After the shadow's fade-in, decides whether the shadow stays by reading the activity's
 * resultShown flag and the result panel's visibility.
 */
package cn.telmelin.com.telmelin.ui;

import android.view.View;
import android.view.animation.Animation;

import com.cmcm.flowmonitor_cn.R;

/** 遮罩淡入结束后，遮罩跟随结果面板：面板已收起或正在收起时遮罩也隐藏。 */
class ShadowAnimationListener implements Animation.AnimationListener {

    final SpeedTestActivity activity;
    final View shadow;

    ShadowAnimationListener(SpeedTestActivity activity, View shadow) {
        this.activity = activity;
        this.shadow = shadow;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The shadow stays only when resultShown is false and the panel is visible. After
        // HideAnimationListener has run, the panel is GONE, so the shadow is hidden too.
        boolean panelUp = !activity.resultShown
                && activity.findViewById(R.id.speed_result_ly).getVisibility() == View.VISIBLE;
        shadow.setVisibility(panelUp ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
