package cn.telmelin.com.telmelin.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.SparseArray;

import cn.telmelin.com.telmelin.GApplication;
import cn.telmelin.com.telmelin.bean.CycleRange;
import cn.telmelin.com.telmelin.service.TestService;
import cn.telmelin.com.telmelin.storage.LocalStorage;

/**
 * The plan settings and the app's flags and markers, in the "flow_settings" preferences.
 *
 * The plan: total bytes of the plan, the billing day, and the used bytes the user or calibration
 * gave. Usage then grows with the mobile traffic stored since that moment in the same billing
 * cycle; in a later cycle it is the cycle's stored mobile traffic alone.
 */
public class FlowSettings {

    static final String PREFS = "flow_settings";

    static final String KEY_TOTAL = "month_total";
    static final String KEY_USED = "month_used";
    private static final String KEY_USED_CYCLE = "used_cycle";
    private static final String KEY_USED_SNAPSHOT = "used_snapshot";
    private static final String KEY_BILLING_DAY = "billing_day";
    static final String KEY_SYNCED = "calib_synced";
    static final String KEY_BALANCE = "calib_balance";
    static final String KEY_FLOW_DIALOG = "flow_dialog";

    /** The plan assumed for the notification's progress bar while none is set: 1 GB. */
    public static final long DEFAULT_PLAN = 1024L * 1024 * 1024;

    private static FlowSettings instance;

    public static synchronized FlowSettings getInstance() {
        if (instance == null) {
            instance = new FlowSettings();
        }
        return instance;
    }

    static SharedPreferences prefs(Context context) {
        Context c = context != null ? context.getApplicationContext() : GApplication.getContext();
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Loads the preferences at start and records the first start's time. */
    public static void init() {
        SharedPreferences sp = prefs(null);
        if (!sp.contains("first_start")) {
            sp.edit().putLong("first_start", System.currentTimeMillis()).apply();
        }
    }

    /** Where the latest setup was started from (MainActivity's setupType). */
    public void setSetupSource(byte source) {
        prefs(null).edit().putInt("setup_source", source).apply();
    }

    // ---- the plan ----

    /** Whether a plan total is stored (by setup or calibration). */
    public static boolean isPlanConfigured(Context context) {
        return prefs(context).getLong(KEY_TOTAL, 0) > 0;
    }

    /** Whether a used amount was given (by setup or calibration). */
    public static boolean isUsageConfigured(Context context) {
        return prefs(context).contains(KEY_USED);
    }

    /** Whether calibration has stored the SIM's plan figures. */
    public static boolean isSimSet(Context context) {
        return prefs(context).getBoolean(KEY_SYNCED, false);
    }

    /** The plan total in bytes; 0 when none is set. */
    public static long getMonthTotal(Context context) {
        return prefs(context).getLong(KEY_TOTAL, 0);
    }

    public static void setMonthTotal(Context context, long total) {
        prefs(context).edit().putLong(KEY_TOTAL, total).apply();
    }

    public static long getDefaultPlan(Context context) {
        return DEFAULT_PLAN;
    }

    /**
     * Used bytes in the current billing cycle: the given amount plus the mobile traffic stored
     * since it was given, or, when it was given in an earlier cycle (or never), the cycle's stored
     * mobile traffic.
     */
    public static long getMonthUsed(Context context) {
        SharedPreferences sp = prefs(context);
        CycleRange cycle = CommonUtil.getCurrentCycle();
        long measured = LocalStorage.getInstance().queryMobileBytes(cycle.start, cycle.end);
        if (sp.contains(KEY_USED) && sp.getInt(KEY_USED_CYCLE, 0) == cycle.start) {
            return sp.getLong(KEY_USED, 0) + Math.max(0, measured - sp.getLong(KEY_USED_SNAPSHOT, 0));
        }
        return measured;
    }

    /** Takes used as the cycle's usage now; later stored mobile traffic is added to it. */
    public static void setMonthUsed(Context context, long used) {
        CycleRange cycle = CommonUtil.getCurrentCycle();
        long measured = LocalStorage.getInstance().queryMobileBytes(cycle.start, cycle.end);
        prefs(context).edit().putLong(KEY_USED, used).putInt(KEY_USED_CYCLE, cycle.start)
                .putLong(KEY_USED_SNAPSHOT, measured).apply();
    }

    /** Plan total less usage; negative when the plan is exceeded. */
    public static long getRemainFlow(Context context) {
        return getMonthTotal(context) - getMonthUsed(context);
    }

    /** Day of the month the billing cycle starts on, 1..31; 1 until set. */
    public static int getBillingDay(Context context) {
        return prefs(context).getInt(KEY_BILLING_DAY, 1);
    }

    public static void setBillingDay(Context context, int day) {
        prefs(context).edit().putInt(KEY_BILLING_DAY, day).apply();
    }

    public static void markCalibrated(Context context) {
        prefs(context).edit().putLong("calibrated_time", System.currentTimeMillis()).apply();
    }

    // ---- switches and screens ----

    public static boolean isNotificationEnabled(Context context) {
        return prefs(context).getBoolean("notify_enabled", true);
    }

    public static void setNotifyEnabled(Context context, boolean on) {
        prefs(context).edit().putBoolean("notify_enabled", on).apply();
    }

    /** The floating speed window, off until switched on (it needs the overlay permission). */
    public static boolean isFloatEnabled(Context context) {
        return prefs(context).getBoolean("float_enabled", false);
    }

    public static void setFloatEnabled(Context context, boolean on) {
        prefs(context).edit().putBoolean("float_enabled", on).apply();
    }

    public static boolean isRemindEnabled(Context context) {
        return prefs(context).getBoolean("remind_enabled", true);
    }

    public static void setRemindEnabled(Context context, boolean on) {
        prefs(context).edit().putBoolean("remind_enabled", on).apply();
    }

    /** Whether the guide was shown on an earlier start; the first call records it as shown. */
    public static boolean isGuideShown(Context context) {
        SharedPreferences sp = prefs(context);
        boolean shown = sp.getBoolean("guide_shown", false);
        if (!shown) {
            sp.edit().putBoolean("guide_shown", true).apply();
        }
        return shown;
    }

    public static void markFirewallClicked(Context context) {
        increment(context, "firewall_clicks");
    }

    public static void markSpeedTestClicked(Context context) {
        increment(context, "speedtest_clicks");
    }

    private static void increment(Context context, String key) {
        SharedPreferences sp = prefs(context);
        sp.edit().putInt(key, sp.getInt(key, 0) + 1).apply();
    }

    /** The monthly housekeeping, on unless switched off. */
    public static boolean isMonthAnalysisEnabled(Context context) {
        return prefs(context).getBoolean("month_analysis", true);
    }

    public static void setMonthAnalysisEnabled(Context context, boolean on) {
        prefs(context).edit().putBoolean("month_analysis", on).apply();
    }

    /**
     * Once per billing cycle, asks TestService to fold the hourly rows of past days into daily
     * ones (CLEAR_HOURLY_DATA).
     */
    public static void startMonthAnalysis(Context context) {
        SharedPreferences sp = prefs(context);
        int cycleStart = CommonUtil.getCurrentCycle().start;
        if (sp.getInt("analysed_cycle", 0) == cycleStart) {
            return;
        }
        sp.edit().putInt("analysed_cycle", cycleStart).apply();
        Intent intent = new Intent(context, TestService.class);
        intent.setAction(TestService.CLEAR_HOURLY_DATA);
        context.startService(intent);
    }

    /** Writes the preferences to disk now (before a shutdown). */
    public static void saveSettings(Context context) {
        prefs(context).edit().commit();
    }

    /** A screen is done with the settings: pending writes are flushed. */
    public static void release(Context context) {
        saveSettings(context);
    }

    // ---- speed test ----

    public static long getSavedTraffic(Context context) {
        return prefs(context).getLong("speed_traffic", 0);
    }

    public static void saveTraffic(Context context, long bytes) {
        prefs(context).edit().putLong("speed_traffic", bytes).apply();
    }

    // ---- TestService markers ----

    public static long getNextSendTime(Context context) {
        return prefs(context).getLong("next_send_time", 0);
    }

    public static void setNextSendTime(Context context, long time) {
        prefs(context).edit().putLong("next_send_time", time).apply();
    }

    public static long getResetTime(Context context) {
        return prefs(context).getLong("reset_time", 0);
    }

    public static void setResetTimeNow(Context context) {
        prefs(context).edit().putLong("reset_time", System.currentTimeMillis()).apply();
    }

    public static int getLastDay(Context context) {
        return prefs(context).getInt("last_day", 0);
    }

    public static void setLastDay(Context context, int day) {
        prefs(context).edit().putInt("last_day", day).apply();
    }

    public static int getPendingDay(Context context) {
        return prefs(context).getInt("pending_day", 0);
    }

    public static void setPendingDay(Context context, int day) {
        prefs(context).edit().putInt("pending_day", day).apply();
    }

    public static long getLastRemindTime(Context context) {
        return prefs(context).getLong("last_remind_time", 0);
    }

    public static void setLastRemindTime(Context context, long time) {
        prefs(context).edit().putLong("last_remind_time", time).apply();
    }

    // ---- background-usage alerts ----

    /** Per uid {flag, background bytes at the last alert}, stored as "uid:flag:bytes;...". */
    public static SparseArray<long[]> getThiefNotifyRecords(Context context) {
        SparseArray<long[]> records = new SparseArray<long[]>();
        String s = prefs(context).getString("thief_records", "");
        for (String item : s.split(";")) {
            String[] f = item.split(":");
            if (f.length == 3) {
                try {
                    records.put(Integer.parseInt(f[0]), new long[]{Long.parseLong(f[1]), Long.parseLong(f[2])});
                } catch (NumberFormatException e) {
                    // a damaged entry is dropped
                }
            }
        }
        return records;
    }

    public static void saveThiefNotifyRecords(Context context, SparseArray<long[]> records) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < records.size(); i++) {
            long[] r = records.valueAt(i);
            sb.append(records.keyAt(i)).append(':').append(r[0]).append(':').append(r[1]).append(';');
        }
        prefs(context).edit().putString("thief_records", sb.toString()).apply();
    }

    public static void setLastThiefNotifyTime(Context context, long time) {
        prefs(context).edit().putLong("last_thief_time", time).apply();
    }
}
