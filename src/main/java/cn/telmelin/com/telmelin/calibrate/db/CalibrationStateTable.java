package cn.telmelin.com.telmelin.calibrate.db;

import android.net.Uri;

/**
 * The calibration state table: one row, the request (state 0) and then each step of the run
 * written by CalibrationManager.
 */
public class CalibrationStateTable {
    public static final String TABLE = "calibration_state";
    public static final Uri CONTENT_URI = Uri.withAppendedPath(CalibrateContract.baseUri, TABLE);
}
