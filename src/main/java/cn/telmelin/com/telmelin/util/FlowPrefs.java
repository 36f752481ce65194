package cn.telmelin.com.telmelin.util;

import android.content.Context;

/**
 * What calibration writes into the plan settings (FlowSettings) beside the plan total and used
 * bytes: the balance the carrier reported, and that the figures arrived.
 */
public class FlowPrefs {

    public static void setBalance(Context context, long balance) {
        FlowSettings.prefs(context).edit().putLong(FlowSettings.KEY_BALANCE, balance).apply();
    }

    public static void setSynced(Context context, boolean synced) {
        FlowSettings.prefs(context).edit().putBoolean(FlowSettings.KEY_SYNCED, synced).apply();
    }
}
