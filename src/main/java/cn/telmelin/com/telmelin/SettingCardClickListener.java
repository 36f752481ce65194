/*
 * Opens the setup screen with entry value 0 when the settings card is clicked, then logs a named
 * event.
 */
package cn.telmelin.com.telmelin;

import android.view.View;

class SettingCardClickListener implements android.view.View.OnClickListener {

    final MainActivity activity;

    SettingCardClickListener(MainActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        SetupActivity.start(activity, 0);
        activity.reportEvent("Click_Setting_Card");
    }
}
