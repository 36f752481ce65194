/*
 * Completes the guide slide-out started by SlideOutClickListener by hiding the guide layout when
 * the animation ends. The start, repeat and cancel callbacks do nothing.
 */
package cn.telmelin.com.telmelin;

import android.animation.Animator;
import android.view.View;

class SlideOutAnimatorListener implements android.animation.Animator.AnimatorListener {

    final SlideOutClickListener clickHandler;

    SlideOutAnimatorListener(SlideOutClickListener clickHandler) {
        this.clickHandler = clickHandler;
    }

    /**
     * Android calls onAnimationEnd after a cancel too, so a cancelled slide still hides the guide.
     */
    public void onAnimationCancel(Animator animator) {
    }

    public void onAnimationEnd(Animator animator) {
        // Gone, so the slid-out guide no longer takes layout space or receives touches.
        clickHandler.activity.guideLayout.setVisibility(View.GONE);
    }

    public void onAnimationRepeat(Animator animator) {
    }

    public void onAnimationStart(Animator animator) {
    }
}
