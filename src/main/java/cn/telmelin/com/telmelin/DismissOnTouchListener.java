/*
 * Dismisses the main page's menu popup, if one exists and is showing, on any touch of the view
 * this listener is attached to.
 */
package cn.telmelin.com.telmelin;

import android.view.MotionEvent;
import android.view.View;

class DismissOnTouchListener implements android.view.View.OnTouchListener {

    final MainActivity activity;

    DismissOnTouchListener(MainActivity activity) {
        this.activity = activity;
    }

    public boolean onTouch(View view, MotionEvent motionevent) {
        if(activity.menuPopup != null && activity.menuPopup.isShowing())
            activity.menuPopup.dismiss();
        // Returning true consumes every touch, even when no popup was showing.
        return true;
    }
}
