/*
 * Handles a click on the speed-test card. It records the click in settings, logs a named event,
 * opens the speed-test screen, then sends click type 7 through the shared reporter.
 */
package cn.telmelin.com.telmelin;

import android.view.View;

import cn.telmelin.com.telmelin.ui.SpeedTestActivity;
import cn.telmelin.com.telmelin.util.FlowSettings;

class SpeedTestCardClickListener implements android.view.View.OnClickListener {

    final MainActivity activity;

    SpeedTestCardClickListener(MainActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        FlowSettings.markSpeedTestClicked(activity);
        activity.reportEvent("Click_TestSpeed_Card");
        SpeedTestActivity.start(activity);
        activity.reporter.setClickType(7).report();
    }
}
