/*
 * Builds the calibration content provider authority, with a suffix from AppConstants, and the base
 * and clear-all URIs derived from it.
 */
package cn.telmelin.com.telmelin.calibrate.db;

import android.net.Uri;

import cn.telmelin.com.telmelin.util.AppConstants;

public class CalibrateContract {
    public static final String authority = "com.cm.security.telmelin" + AppConstants.getAuthoritySuffix();
    public static final Uri baseUri = Uri.parse("content://" + authority);
    public static final Uri clearAllUri = Uri.withAppendedPath(baseUri, "clear_all_data");
}
