/*
 * Opens the same background-data screen as the card listener, with the same flows and offline
 * flag. It passes entry value 4 and sends no card report.
 */
package cn.telmelin.com.telmelin;

import android.view.View;

class BackgroundDataDetailClickListener implements android.view.View.OnClickListener {

    final MainActivity activity;

    BackgroundDataDetailClickListener(MainActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        BackgroundDataActivity.start(activity, activity.visibleFlows, activity.offlineMode, 4);
        activity.reportEvent("Click_Stealling_Card");
    }
}
