package cn.telmelin.com.telmelin;

import cn.telmelin.com.telmelin.calibrate.cloud.CalibrateListener;
import cn.telmelin.com.telmelin.util.LogUtil;

class MainCalibrateCallback implements CalibrateListener {

    final MainActivity activity;

    MainCalibrateCallback(MainActivity mainactivity) {
        activity = mainactivity;
    }

    /**
     * The calibrating flag is set even when hidden; the return value only reports visibility.
     */
    public boolean onCalibrateStart(int i) {
        activity.calibrating = true;
        if(!activity.isFinishing())
            activity.showLoadingView();
        return activity.isVisible;
    }

    public boolean onCalibrateFinished(int i, int j) {
        // While hidden the result is dropped and calibrating stays true, which keeps
        // PollingReceiver from calling updateData.
        if(!activity.isVisible)
            return false;
        
        activity.calibrating = false;
        LogUtil.log("main", "calibrateFinished...");
        activity.handleCalibrateResult(i, j);
        return activity.isVisible;
    }
}
