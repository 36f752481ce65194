package cn.telmelin.com.telmelin.calibrate.db;

import android.net.Uri;

/**
 * The calibration state table: one row, the request (state 0) and then each step of the run
 * written by CalibrationManager. CalibrationStateTable is this table.
 */
public class CalibrateContract2 {
    public static final String table = "calibration_state";
    public static final Uri contentUri = Uri.withAppendedPath(CalibrateContract.baseUri, table);
}
