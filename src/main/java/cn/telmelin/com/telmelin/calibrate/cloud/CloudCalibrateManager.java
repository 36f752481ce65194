package cn.telmelin.com.telmelin.calibrate.cloud;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import cn.telmelin.com.telmelin.calibrate.db.CalibrationStateTable;
import cn.telmelin.com.telmelin.calibrate.db.CalibrateDao;

/**
 * The screens' side of calibration. startCalibrate writes the request into the state table, where
 * CalibrationManager (created here) picks it up; this class follows the same table and tells its
 * listeners when a run starts and how it ended.
 */
public class CloudCalibrateManager extends ContentObserver {
    private static CloudCalibrateManager instance;

    private final Context context;
    private final List<CalibrateListener> listeners = new ArrayList<CalibrateListener>();
    private boolean running = false;
    private long toldEndTime = 0;

    private CloudCalibrateManager(Context context) {
        super(new Handler(Looper.getMainLooper()));
        this.context = context.getApplicationContext();
        CalibrationManager.create(this.context);
        this.context.getContentResolver().registerContentObserver(CalibrationStateTable.CONTENT_URI, true, this);
    }

    /** One per application (a new application, as between tests, gets a new one). */
    public static synchronized CloudCalibrateManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new CloudCalibrateManager(context);
        }
        return instance;
    }

    /** Requests a run for this SIM: state 0, the previous run's figures and replies cleared. */
    public void startCalibrate(int sim, int source) {
        ContentValues values = new ContentValues();
        values.put("state", 0);
        values.put("result", 0);
        values.put("sim_id", sim);
        values.put("source", source);
        values.put("start_time", System.currentTimeMillis());
        values.put("end_time", 0);
        values.put("read", 0);
        values.putNull("sms");
        context.getContentResolver().update(CalibrationStateTable.CONTENT_URI, values, null, null);
    }

    /** 1 while a run is going on (its result is still to come), otherwise 0. */
    public int getPendingResult() {
        return running ? 1 : 0;
    }

    /**
     * With tellNow, the new listener hears at once of a run in progress, or of a finished result
     * that no listener has shown yet.
     */
    public void addListener(CalibrateListener listener, boolean tellNow) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        if (tellNow) {
            if (running) {
                listener.onCalibrateStart(CalibrateDao.getSimId(context));
            } else if (CalibrateDao.getEndTime(context) > 0 && CalibrateDao.getReadFlag(context) == 0) {
                tellFinished(listener);
            }
        }
    }

    public void removeListener(CalibrateListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onChange(boolean selfChange) {
        long endTime = CalibrateDao.getEndTime(context);
        if (endTime > 0) {
            if (endTime != toldEndTime) {
                toldEndTime = endTime;
                running = false;
                CalibrateDao.reportRecord(context);
                for (CalibrateListener l : new ArrayList<CalibrateListener>(listeners)) {
                    tellFinished(l);
                }
            }
        } else if (!running && CalibrateDao.getState(context) >= 0) {
            running = true;
            int sim = CalibrateDao.getSimId(context);
            for (CalibrateListener l : new ArrayList<CalibrateListener>(listeners)) {
                l.onCalibrateStart(sim);
            }
        }
    }

    /** A result shown by a listener is marked read. */
    private void tellFinished(CalibrateListener listener) {
        if (listener.onCalibrateFinished(CalibrateDao.getSimId(context), CalibrateDao.getResult(context))) {
            ContentValues values = new ContentValues();
            values.put("read", 1);
            context.getContentResolver().update(CalibrationStateTable.CONTENT_URI, values, null, null);
        }
    }
}
