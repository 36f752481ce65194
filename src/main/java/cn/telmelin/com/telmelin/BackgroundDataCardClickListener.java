/*
 * Opens the background-data screen from the main page's card. It passes the activity's visible
 * flows and offline flag, then sends a card report and logs a named event.
 */
package cn.telmelin.com.telmelin;

import android.view.View;

import com.cm.kinfoc.report.BackgroundDataReport;

class BackgroundDataCardClickListener implements android.view.View.OnClickListener {

    final MainActivity activity;

    BackgroundDataCardClickListener(MainActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        // The trailing 3 is the entry value given to start(). The detail listener opens the same
        // screen with 4.
        BackgroundDataActivity.start(activity, activity.visibleFlows, activity.offlineMode, 3);
        (new BackgroundDataReport()).setCard((byte)4).setAction((byte)2).report();
        activity.reportEvent("Click_Stealling_Card");
    }
}
