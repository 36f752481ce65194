/*
 * Closes the month app-data activity by calling finish() on any click of the view this listener is
 * attached to.
 */
package cn.telmelin.com.telmelin;

import android.view.View;

class FinishClickListener implements android.view.View.OnClickListener {

    final MonthAppDataActivity activity;

    FinishClickListener(MonthAppDataActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        activity.finish();
    }
}
