package cn.telmelin.com.telmelin.calibrate.db;

import android.net.Uri;

/**
 * Plan figures from the last calibration (total, used, balance in bytes), one row per type and SIM.
 */
public class FlowDataTable {
    public static final String TABLE = "flow_data";
    public static final Uri CONTENT_URI = Uri.withAppendedPath(CalibrateContract.baseUri, TABLE);
}
