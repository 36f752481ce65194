/*
 * Reloads all main-page data on each broadcast. It then also calls updateData(), but only when a
 * plan is configured and no calibration is running.
 */
package cn.telmelin.com.telmelin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.telmelin.com.telmelin.util.FlowSettings;
import cn.telmelin.com.telmelin.util.LogUtil;

class PollingReceiver extends BroadcastReceiver {

    final MainActivity activity;

    PollingReceiver(MainActivity activity) {
        this.activity = activity;
    }

    public void onReceive(Context context, Intent intent) {
        activity.loadAllData();
        LogUtil.log("main", "registerPollingReceiver...");
        // calibrating is set when MainCalibrateCallback starts a calibration and cleared when the
        // finish is handled; this gates the call below.
        if(FlowSettings.isPlanConfigured(GApplication.getContext()) && !activity.calibrating)
            activity.updateData();
    }
}
