package cn.telmelin.com.telmelin.util;

import android.util.Log;

/**
 * Logging under one prefix; debug lines only while DEBUG is on.
 */
public class LogUtil {

    public static boolean DEBUG = true;
    private static final String PREFIX = "flow.";

    public static void log(String tag, String msg) {
        Log.i(PREFIX + tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        if (DEBUG) {
            Log.d(PREFIX + tag, String.valueOf(msg));
        }
    }
}
