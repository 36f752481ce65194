/*
 * Wraps TelephonyManager getters so that any exception, such as a SecurityException when a
 * permission is missing, comes back as null.
 */
package cn.telmelin.com.telmelin.calibrate.utils;

import android.telephony.TelephonyManager;

/**
 * Telephony reads that never throw. Every slot is served by the default subscription.
 */
public class TelephonyUtils {
    public static String getSimCountryIso(TelephonyManager tm, int slot) {
        try {
            return tm.getSimCountryIso();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getNetworkCountryIso(TelephonyManager tm, int slot) {
        try {
            return tm.getNetworkCountryIso();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Callers get null both on failure and when the platform itself has no operator to give.
     */
    public static String getSimOperator(TelephonyManager tm, int slot) {
        try {
            return tm.getSimOperator();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A null here reaches SimProvider.getLine1Number unchanged.
     */
    public static String getLine1Number(TelephonyManager tm, int slot) {
        try {
            return tm.getLine1Number();
        } catch (Exception e) {
            return null;
        }
    }
}
