package cn.telmelin.com.telmelin.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import cn.telmelin.com.telmelin.GApplication;
import cn.telmelin.com.telmelin.bean.AppInfo;
import cn.telmelin.com.telmelin.bean.CycleRange;
import cn.telmelin.com.telmelin.bean.FlowData;
import cn.telmelin.com.telmelin.bean.NET_STATUS;
import cn.telmelin.com.telmelin.notifications.TrafficNotifier;
import cn.telmelin.com.telmelin.service.TestService;
import cn.telmelin.com.telmelin.service.firewall.FirewallManager;
import cn.telmelin.com.telmelin.storage.AppInfoStore;

import com.cmcm.flowmonitor_cn.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Shared helpers: date keys and billing cycles, byte formatting, network names, app lists, and
 * the calls that keep services and the notification in step.
 *
 * A date key is the int yyyyMMdd (20250315 for 15 March 2025); keys sort as their dates do. A
 * billing cycle runs from the billing day to the day before the next month's billing day; a
 * billing day past a month's end falls on its last day. A month key is the date key a cycle
 * starts on.
 */
public class CommonUtil {

    private static Context appContext;

    /** Offline games: apps that play without a network, offered for blocking. */
    public static final List<String> monitoredPackages = Collections.unmodifiableList(Arrays.asList(
            "com.kiloo.subwaysurf", "com.imangi.templerun2", "com.halfbrick.fruitninjafree",
            "com.rovio.angrybirds", "com.outfit7.talkingtom", "com.king.candycrushsaga",
            "com.ea.game.pvzfree_row", "com.tencent.peng"));

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    private static Context context() {
        return GApplication.getContext() != null ? GApplication.getContext() : appContext;
    }

    public static boolean isOfflineGame(String pkg) {
        return pkg != null && monitoredPackages.contains(pkg);
    }

    // ---- date keys and billing cycles ----

    public static int toDateKey(Calendar cal) {
        return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
    }

    private static Calendar toCalendar(int dateKey) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(dateKey / 10000, dateKey / 100 % 100 - 1, dateKey % 100);
        return cal;
    }

    /**
     * Key of day in month1 (1-based) of year; months outside 1..12 roll into the years around,
     * and a day past the month's end is its last day.
     */
    static int dateKey(int year, int month1, int day) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month1 - 1, 1);
        cal.set(Calendar.DAY_OF_MONTH, Math.max(1, Math.min(day, cal.getActualMaximum(Calendar.DAY_OF_MONTH))));
        return toDateKey(cal);
    }

    /** Key of day in month1 (1-based) of the current year, as dateKey. */
    public static int getDateKey(int month1, int day) {
        return dateKey(Calendar.getInstance().get(Calendar.YEAR), month1, day);
    }

    /** The month before month1 (0 stands for December of last year). */
    public static int getStartMonth(int month1) {
        return month1 - 1;
    }

    /** Last day of the cycle that starts on startKey, under the stored billing day. */
    public static int getCycleEnd(int startKey) {
        Calendar start = toCalendar(startKey);
        int day = start.get(Calendar.DAY_OF_MONTH);
        int payDay = FlowSettings.getBillingDay(context());
        // A start on a month's last day may stand for a later billing day (31 in February).
        if (day == start.getActualMaximum(Calendar.DAY_OF_MONTH) && payDay > day) {
            day = payDay;
        }
        return dayBefore(dateKey(start.get(Calendar.YEAR), start.get(Calendar.MONTH) + 2, day));
    }

    private static int dayBefore(int dateKey) {
        Calendar cal = toCalendar(dateKey);
        cal.add(Calendar.DAY_OF_MONTH, -1);
        return toDateKey(cal);
    }

    private static int dayAfter(int dateKey) {
        Calendar cal = toCalendar(dateKey);
        cal.add(Calendar.DAY_OF_MONTH, 1);
        return toDateKey(cal);
    }

    /** The cycle under billing day payDay that holds dateKey. */
    public static CycleRange getCycleOf(int dateKey, int payDay) {
        int year = dateKey / 10000;
        int month1 = dateKey / 100 % 100;
        int start = dateKey(year, month1, payDay);
        if (dateKey < start) {
            start = dateKey(year, month1 - 1, payDay);
            month1--;
        }
        int end = dayBefore(dateKey(year, month1 + 1, payDay));
        return new CycleRange(start, end);
    }

    /** The cycle under the stored billing day that holds dateKey. */
    public static CycleRange getCycleOf(int dateKey) {
        return getCycleOf(dateKey, FlowSettings.getBillingDay(context()));
    }

    public static CycleRange getCurrentCycle() {
        return getCycleOf(toDateKey(Calendar.getInstance()));
    }

    /** The cycles under payDay from the one holding from to the one holding to, in order. */
    public static List<CycleRange> getCyclesInRange(int from, int to, int payDay) {
        List<CycleRange> list = new ArrayList<CycleRange>();
        CycleRange c = getCycleOf(from, payDay);
        while (c.start <= to) {
            list.add(c);
            c = getCycleOf(dayAfter(c.end), payDay);
        }
        return list;
    }

    /** Month key (cycle start) of the cycle holding day in month1 of this year. */
    public static int getMonthKey(int month1, int day) {
        return getCycleOf(getDateKey(month1, day)).start;
    }

    /** Month (1..12) of a date key. */
    public static int getMonth(int dateKey) {
        return dateKey / 100 % 100;
    }

    /** Day of the month of a date key. */
    public static int getDay(int dateKey) {
        return dateKey % 100;
    }

    /** Short name of a month, 0 for January, in the device's language; "" out of range. */
    public static String getMonthName(int month0) {
        String[] names = DateFormatSymbols.getInstance().getShortMonths();
        return month0 >= 0 && month0 < 12 ? names[month0] : "";
    }

    // ---- formatting ----

    /**
     * Bytes as {number, unit} in steps of 1024: whole numbers from 100 up, otherwise one decimal
     * (dropped when .0). longUnit gives B/KB/MB/GB/TB, else B/K/M/G/T. 1572864 is {"1.5", "MB"}.
     */
    public static String[] formatSizeParts(long bytes, boolean longUnit) {
        String[] units = longUnit ? new String[]{"B", "KB", "MB", "GB", "TB"}
                : new String[]{"B", "K", "M", "G", "T"};
        double v = bytes;
        int i = 0;
        while (Math.abs(v) >= 1024 && i < units.length - 1) {
            v /= 1024;
            i++;
        }
        String number;
        if (i == 0 || Math.abs(v) >= 100) {
            number = String.format(Locale.US, "%.0f", v);
        } else {
            number = String.format(Locale.US, "%.1f", v);
            if (number.endsWith(".0")) {
                number = number.substring(0, number.length() - 2);
            }
        }
        return new String[]{number, units[i]};
    }

    /** Bytes as one text with the long unit, e.g. "1.5MB". */
    public static String formatSize(long bytes) {
        String[] parts = formatSizeParts(bytes, true);
        return parts[0] + parts[1];
    }

    /** A speed in bytes per second as {number, unit}; the caller adds "/s". */
    public static String[] formatSpeed(long bytesPerSecond, boolean longUnit) {
        return formatSizeParts(bytesPerSecond, longUnit);
    }

    // ---- network ----

    /** "WiFi", "2G", "3G", "4G", "" for an unknown mobile kind or no network. */
    public static String getNetworkTypeName(Context context) {
        NET_STATUS status = NetworkUtil.getNetStatus(context);
        if (status == NET_STATUS.WIFI) {
            return "WiFi";
        }
        if (status == NET_STATUS.MOBILE) {
            switch (NET_STATUS.toMobileStatus(NetworkUtil.getMobileNetworkType(context))) {
                case _2G:
                    return "2G";
                case _3G:
                    return "3G";
                case _4G:
                    return "4G";
                default:
                    return "";
            }
        }
        return "";
    }

    /** SSID of the connected Wi-Fi without quotes; "" when unknown. */
    public static String getWifiName(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        if (ssid == null || WifiManager.UNKNOWN_SSID.equals(ssid)) {
            return "";
        }
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /** The SIM's operator, else the network's; "" without either. */
    public static String getOperatorName(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return "";
        }
        String name = tm.getSimOperatorName();
        if (name == null || name.length() == 0) {
            name = tm.getNetworkOperatorName();
        }
        return name == null ? "" : name;
    }

    /** Wi-Fi signal level 0 (weakest) to 4, or -1 without a Wi-Fi connection. */
    public static int getSignalLevel(Context context) {
        if (NetworkUtil.getNetStatus(context) != NET_STATUS.WIFI) {
            return -1;
        }
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        if (info == null) {
            return -1;
        }
        return WifiManager.calculateSignalLevel(info.getRssi(), 5);
    }

    // ---- app lists ----

    /** A new list with a zero row (FlowData) for each installed app that is not a plain system app. */
    public static List getInstalledApps() {
        List<FlowData> list = new ArrayList<FlowData>();
        for (AppInfo app : AppInfoStore.getInstance().getApps()) {
            if (!app.system) {
                list.add(new FlowData(app.uid, app.pkg));
            }
        }
        return list;
    }

    /** A new, modifiable list of the rows, largest total first. */
    public static List sortFlows(List flows) {
        List<FlowData> list = new ArrayList<FlowData>(flows);
        Collections.sort(list, new Comparator<FlowData>() {
            @Override
            public int compare(FlowData a, FlowData b) {
                return Long.compare(b.getTotalBytes(), a.getTotalBytes());
            }
        });
        return list;
    }

    // ---- firewall switches ----

    /** Tells the user the app's mobile data was allowed or blocked. */
    public static void showSwitchToast(boolean allowed, String appName) {
        Context c = context();
        String text = c.getString(allowed ? R.string.core_mobile_allowed : R.string.core_mobile_blocked,
                appName == null ? "" : appName);
        Toast.makeText(c, text, Toast.LENGTH_SHORT).show();
    }

    /** Applies an app's mobile switch to the firewall. */
    public static void setMobileNetState(boolean allowed, AppInfo app) {
        if (app != null && app.pkg != null) {
            FirewallManager.getInstance().setMobileNetWork(app.pkg, allowed);
        }
    }

    /** Firewall rules changed: the screens reload their lists (UI_REFRESH_DATA). */
    public static void notifyFirewallChanged(Context context) {
        TestService.requestUiRefresh(context);
    }

    // ---- services and the notification ----

    /** Keeps the status notification's tick listener in step with its setting. */
    public static void refresh(Context context) {
        if (FlowSettings.isNotificationEnabled(context)) {
            TrafficNotifier.getInstance().register();
        } else {
            TrafficNotifier.getInstance().unregister();
        }
    }

    /** Starts TestService with one poll now, leaving its polling as it is, and refreshes the notifier. */
    public static void refreshService(Context context) {
        TestService.startWithPeriod(context, -1);
        refresh(context);
    }

    /** Asks TestService to redraw the status notification. */
    public static void updateNotification(Context context) {
        TestService.requestRefreshNotifyBar(context);
    }

    /** Whether an app first using mobile data while the VPN runs asks the user (on by default). */
    public static boolean isFlowDialogEnabled() {
        return FlowSettings.prefs(null).getBoolean(FlowSettings.KEY_FLOW_DIALOG, true);
    }

    public static void setFlowDialogEnabled(boolean on) {
        FlowSettings.prefs(null).edit().putBoolean(FlowSettings.KEY_FLOW_DIALOG, on).apply();
    }

    /** Whether the plan is set up, by hand or by calibration. */
    public static boolean isSetupComplete() {
        Context c = context();
        return FlowSettings.isPlanConfigured(c) || FlowSettings.isSimSet(c);
    }
}
