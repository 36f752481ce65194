package cn.telmelin.com.telmelin.util;

import android.content.Context;

/**
 * What calibration writes into the plan settings (FlowSettings): the plan total and used bytes
 * the carrier reported, the balance, and that the figures arrived.
 */
public class FlowPrefs {

    /** The calibrated plan total in bytes. */
    public static void setPlanKey(Context context, long total) {
        FlowSettings.setMonthTotal(context, total);
    }

    /** The calibrated used bytes, as of now. */
    public static void setUsedKey(Context context, long used) {
        FlowSettings.setMonthUsed(context, used);
    }

    public static void setBalance(Context context, long balance) {
        FlowSettings.prefs(context).edit().putLong(FlowSettings.KEY_BALANCE, balance).apply();
    }

    public static void setSynced(Context context, boolean synced) {
        FlowSettings.prefs(context).edit().putBoolean(FlowSettings.KEY_SYNCED, synced).apply();
    }
}
