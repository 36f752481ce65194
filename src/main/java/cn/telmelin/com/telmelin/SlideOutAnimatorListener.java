package cn.telmelin.com.telmelin;

import android.animation.Animator;

class SlideOutAnimatorListener implements android.animation.Animator.AnimatorListener {

    final SlideOutClickListener clickHandler;

    SlideOutAnimatorListener(SlideOutClickListener slideoutclicklistener) {
        clickHandler = slideoutclicklistener;
    }

    public void onAnimationCancel(Animator animator) {
    }

    public void onAnimationEnd(Animator animator) {
        // 8 is View.GONE, so the slid-out guide no longer takes layout space or receives touches.
        clickHandler.activity.guideLayout.setVisibility(8);
    }

    public void onAnimationRepeat(Animator animator) {
    }

    public void onAnimationStart(Animator animator) {
    }
}
