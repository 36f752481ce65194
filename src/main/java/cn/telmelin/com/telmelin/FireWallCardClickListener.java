/*
 * Handles a click on the firewall card. It logs a named event, sends click type 4 through the
 * shared reporter, then opens the firewall screen with all flows and entry value 1.
 */
package cn.telmelin.com.telmelin;

import android.view.View;

class FireWallCardClickListener implements android.view.View.OnClickListener {

    final MainActivity activity;

    FireWallCardClickListener(MainActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        activity.reportEvent("Click_Firewall_Card");
        activity.reporter.setClickType(4).report();
        FireWallActivity.start(activity, activity.allFlows, 1);
    }
}
