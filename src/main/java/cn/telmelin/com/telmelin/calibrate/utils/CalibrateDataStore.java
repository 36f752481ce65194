package cn.telmelin.com.telmelin.calibrate.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The calibration settings (SIM info, query number and code, last calibration time), keyed by
 * CalibrateUtils.buildKey. They live in the preferences file buildKey("calibrate", 0), the one
 * CalibrationManager.checkPreconditions reads for SIM 0.
 */
public class CalibrateDataStore {
    private final SharedPreferences prefs;

    private CalibrateDataStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(CalibrateUtils.buildKey("calibrate", 0), 0);
    }

    public static CalibrateDataStore get(Context context) {
        return new CalibrateDataStore(context);
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }
}
