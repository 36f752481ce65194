package cn.telmelin.com.telmelin.calibrate.cloud;

/**
 * A screen following calibration runs. Each returns whether the listener showed the event; a
 * finished result that nobody showed stays pending (CloudCalibrateManager.getPendingResult).
 */
public interface CalibrateListener {
    boolean onCalibrateStart(int simId);

    boolean onCalibrateFinished(int simId, int result);
}
