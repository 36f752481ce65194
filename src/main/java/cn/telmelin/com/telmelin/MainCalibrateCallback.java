/*
 * Tracks a calibration run for the main activity. At the start it sets the calibrating flag and
 * shows the loading view; at the finish it clears the flag and handles the result. Each call
 * answers with whether the activity is visible.
 */
package cn.telmelin.com.telmelin;

import cn.telmelin.com.telmelin.calibrate.cloud.CalibrateListener;
import cn.telmelin.com.telmelin.util.LogUtil;

class MainCalibrateCallback implements CalibrateListener {

    final MainActivity activity;

    MainCalibrateCallback(MainActivity activity) {
        this.activity = activity;
    }

    public boolean onCalibrateStart(int simId) {
        activity.calibrating = true;
        if(!activity.isFinishing())
            activity.showLoadingView();
        return activity.isVisible;
    }

    public boolean onCalibrateFinished(int simId, int result) {
        // When the activity is hidden, the finish is dropped without clearing calibrating, so
        // PollingReceiver keeps skipping updateData().
        if(!activity.isVisible)
            return false;
        
        activity.calibrating = false;
        LogUtil.log("main", "calibrateFinished...");
        activity.handleCalibrateResult(simId, result);
        return activity.isVisible;
    }
}
