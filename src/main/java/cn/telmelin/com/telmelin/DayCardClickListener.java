/*
 * Handles a click on the day consume card. It sends click type 2 through the shared reporter,
 * opens the day screen with entry value 1, then logs a named event.
 */
package cn.telmelin.com.telmelin;

import android.view.View;

class DayCardClickListener implements android.view.View.OnClickListener {

    final MainActivity activity;

    DayCardClickListener(MainActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        activity.reporter.setClickType(2).report();
        DayActivity.start(activity, 1);
        activity.reportEvent("Click_Consume_Card_Day");
    }
}
