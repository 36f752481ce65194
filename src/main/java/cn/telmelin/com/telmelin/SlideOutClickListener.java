/*
 * On a click, slides the main page's guide layout off to the left over 500 ms.
 * SlideOutAnimatorListener then hides the layout.
 */
package cn.telmelin.com.telmelin;

import android.animation.ObjectAnimator;
import android.view.View;

class SlideOutClickListener implements android.view.View.OnClickListener {

    final MainActivity activity;

    SlideOutClickListener(MainActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        // Animates x from 0 to minus the width, so a 720-pixel-wide guide ends at x = -720, just
        // past the left edge.
        ObjectAnimator objectanimator = ObjectAnimator.ofFloat(activity.guideLayout, "x", new float[] {
            0.0F, -activity.guideLayout.getWidth()
        });
        objectanimator.setDuration(500L);
        objectanimator.start();
        objectanimator.addListener(new SlideOutAnimatorListener(this));
    }
}
