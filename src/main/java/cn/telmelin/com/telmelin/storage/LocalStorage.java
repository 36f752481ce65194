package cn.telmelin.com.telmelin.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.telmelin.com.telmelin.GApplication;
import cn.telmelin.com.telmelin.bean.AppNetWorkData;
import cn.telmelin.com.telmelin.bean.FlowData;
import cn.telmelin.com.telmelin.bean.NET_STATUS;
import cn.telmelin.com.telmelin.bean.UidTrafficData;
import cn.telmelin.com.telmelin.util.CommonUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

/**
 * Stored usage and per-app network settings, in Main_DbHelper's database. Traffic is kept per app
 * and hour (flow_hour, read by the month and main screens) and per app since the daily reset
 * (flow_day, today's figures).
 */
public class LocalStorage {

    private static final LocalStorage instance = new LocalStorage();

    private static final String SUMS = "SUM(mobile_rx), SUM(mobile_tx), SUM(wifi_rx), SUM(wifi_tx), SUM(back)";
    private static final String ROW = "uid, pkg, mobile_rx, mobile_tx, wifi_rx, wifi_tx, back";

    private Main_DbHelper helper;
    private Context context;

    public static LocalStorage getInstance() {
        return instance;
    }

    private LocalStorage() {
    }

    /** Opens the database once per application; later calls with the same one do nothing. */
    public synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        if (helper == null || this.context != app) {
            if (helper != null) {
                helper.close();
            }
            this.context = app;
            helper = new Main_DbHelper(app);
        }
    }

    private synchronized SQLiteDatabase db() {
        if (helper == null) {
            init(GApplication.getContext());
        }
        return helper.getWritableDatabase();
    }

    // ---- traffic ----

    /**
     * Adds each window of traffic to its app's row for the date and hour of its timetag and to the
     * app's daily row: to the mobile or Wi-Fi counters by its network, and to the background bytes
     * unless it was the top app's. Windows on no network are skipped.
     */
    public synchronized void save(Collection datas) {
        if (datas == null || datas.isEmpty()) {
            return;
        }
        SQLiteDatabase db = db();
        Calendar cal = Calendar.getInstance();
        db.beginTransaction();
        try {
            for (Object o : datas) {
                UidTrafficData d = (UidTrafficData) o;
                if (d == null || d.net == NET_STATUS.NO || d.total() <= 0) {
                    continue;
                }
                cal.setTimeInMillis(d.timetag > 0 ? d.timetag : System.currentTimeMillis());
                String date = String.valueOf(CommonUtil.toDateKey(cal));
                String hour = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
                String uid = String.valueOf(d.uid);
                String pkg = AppInfoStore.getInstance().getPackageName(d.uid);
                boolean mobile = d.net == NET_STATUS.MOBILE;
                String[] add = {
                        String.valueOf(mobile ? d.rxBytes : 0), String.valueOf(mobile ? d.txBytes : 0),
                        String.valueOf(mobile ? 0 : d.rxBytes), String.valueOf(mobile ? 0 : d.txBytes),
                        String.valueOf(d.foreground ? 0 : d.total())};
                String set = " SET mobile_rx = mobile_rx + ?, mobile_tx = mobile_tx + ?, wifi_rx = wifi_rx + ?, "
                        + "wifi_tx = wifi_tx + ?, back = back + ?";

                db.execSQL("INSERT OR IGNORE INTO " + Main_DbHelper.T_HOUR + " (uid, pkg, date, hour) VALUES (?, ?, ?, ?)",
                        new Object[]{uid, pkg, date, hour});
                db.execSQL("UPDATE " + Main_DbHelper.T_HOUR + set + " WHERE uid = ? AND date = ? AND hour = ?",
                        concat(add, uid, date, hour));
                db.execSQL("INSERT OR IGNORE INTO " + Main_DbHelper.T_DAY + " (uid, pkg) VALUES (?, ?)",
                        new Object[]{uid, pkg});
                db.execSQL("UPDATE " + Main_DbHelper.T_DAY + set + " WHERE uid = ?", concat(add, uid));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static Object[] concat(String[] a, String... b) {
        Object[] r = new Object[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /**
     * Rows dated start..end (date keys, both included). groupByUid sums them to one row per app,
     * largest total first, with no date (0); otherwise every hourly row is returned.
     */
    public synchronized ArrayList queryFlows(int start, int end, boolean groupByUid) {
        String[] args = {String.valueOf(start), String.valueOf(end)};
        if (groupByUid) {
            return readFlows(db().rawQuery("SELECT uid, MAX(pkg), " + SUMS + ", 0, 0 FROM " + Main_DbHelper.T_HOUR
                    + " WHERE date BETWEEN ? AND ? GROUP BY uid"
                    + " ORDER BY SUM(mobile_rx + mobile_tx + wifi_rx + wifi_tx) DESC", args));
        }
        return readFlows(db().rawQuery("SELECT " + ROW + ", date, hour FROM " + Main_DbHelper.T_HOUR
                + " WHERE date BETWEEN ? AND ? ORDER BY date, hour", args));
    }

    /** Every hourly row, for the month screen: date, hour and mobile bytes. */
    public synchronized List queryAllFlows() {
        List<UidTrafficData> list = new ArrayList<UidTrafficData>();
        Cursor c = db().rawQuery("SELECT uid, date, hour, mobile_rx + mobile_tx FROM " + Main_DbHelper.T_HOUR
                + " ORDER BY date, hour", null);
        try {
            while (c.moveToNext()) {
                UidTrafficData d = new UidTrafficData();
                d.uid = c.getInt(0);
                d.date = c.getInt(1);
                d.hour = c.getInt(2);
                d.mobileBytes = c.getLong(3);
                list.add(d);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** Today's figures per app, counted since the last daily reset. */
    public synchronized List queryTodayFlows() {
        return readFlows(db().rawQuery("SELECT " + ROW + ", 0, 0 FROM " + Main_DbHelper.T_DAY, null));
    }

    /** The hourly rows of one date key. */
    public synchronized List<FlowData> queryByDate(int date) {
        return queryFlows(date, date, false);
    }

    /** Every hourly row. */
    public synchronized List<FlowData> queryAll() {
        return queryFlows(0, Integer.MAX_VALUE, false);
    }

    /** Mobile bytes of all apps dated start..end (date keys, both included). */
    public synchronized long queryMobileBytes(int start, int end) {
        Cursor c = db().rawQuery("SELECT SUM(mobile_rx + mobile_tx) FROM " + Main_DbHelper.T_HOUR
                + " WHERE date BETWEEN ? AND ?", new String[]{String.valueOf(start), String.valueOf(end)});
        try {
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    /** Number of apps whose mobile access is switched off. */
    public synchronized int queryPendingCount() {
        return count("SELECT COUNT(*) FROM " + Main_DbHelper.T_APP + " WHERE mob_switch = 0");
    }

    /** Number of apps with stored traffic. */
    public synchronized int queryTrafficCounters() {
        return count("SELECT COUNT(DISTINCT uid) FROM " + Main_DbHelper.T_HOUR);
    }

    private int count(String sql) {
        Cursor c = db().rawQuery(sql, null);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /** Empties today's figures (flow_day); the hourly history stays. */
    public synchronized void resetDaily() {
        db().delete(Main_DbHelper.T_DAY, null, null);
    }

    /**
     * Folds the hourly rows of days before today into one row per app and day (hour -1), so the
     * day and month totals stay and the hourly detail goes.
     */
    public synchronized void clearHourly() {
        SQLiteDatabase db = db();
        String[] today = {String.valueOf(CommonUtil.toDateKey(Calendar.getInstance()))};
        db.beginTransaction();
        try {
            List<Object[]> sums = new ArrayList<Object[]>();
            Cursor c = db.rawQuery("SELECT uid, MAX(pkg), date, " + SUMS + " FROM " + Main_DbHelper.T_HOUR
                    + " WHERE date < ? GROUP BY uid, date", today);
            try {
                while (c.moveToNext()) {
                    sums.add(new Object[]{c.getInt(0), c.getString(1), c.getInt(2), c.getLong(3), c.getLong(4),
                            c.getLong(5), c.getLong(6), c.getLong(7)});
                }
            } finally {
                c.close();
            }
            db.delete(Main_DbHelper.T_HOUR, "date < ?", today);
            for (Object[] s : sums) {
                db.execSQL("INSERT INTO " + Main_DbHelper.T_HOUR + " (uid, pkg, date, hour, mobile_rx, mobile_tx, wifi_rx, wifi_tx, back)"
                        + " VALUES (?, ?, ?, -1, ?, ?, ?, ?, ?)", s);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Columns: uid, pkg, mobile_rx, mobile_tx, wifi_rx, wifi_tx, back, date, hour. */
    private static ArrayList readFlows(Cursor c) {
        ArrayList<FlowData> list = new ArrayList<FlowData>();
        try {
            while (c.moveToNext()) {
                FlowData f = new FlowData(c.getInt(0), c.getString(1));
                f.setMobileRx(c.getLong(2));
                f.setMobileTx(c.getLong(3));
                f.setWifiRx(c.getLong(4));
                f.setWifiTx(c.getLong(5));
                f.setBackgroundBytes(c.getLong(6));
                f.date = c.getInt(7);
                f.hour = c.getInt(8);
                if (f.pkg == null) {
                    f.pkg = AppInfoStore.getInstance().getPackageName(f.uid);
                }
                list.add(f);
            }
        } finally {
            c.close();
        }
        return list;
    }

    // ---- per-app network settings ----

    public synchronized AppNetWorkData getAppData(int uid) {
        Cursor c = db().query(Main_DbHelper.T_APP, null, "uid = ?", new String[]{String.valueOf(uid)}, null, null, null);
        try {
            return c.moveToFirst() ? readApp(c) : null;
        } finally {
            c.close();
        }
    }

    public synchronized List<AppNetWorkData> getAppNetWorkDataList() {
        List<AppNetWorkData> list = new ArrayList<AppNetWorkData>();
        Cursor c = db().query(Main_DbHelper.T_APP, null, null, null, null, null, "uid");
        try {
            while (c.moveToNext()) {
                list.add(readApp(c));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** Stores the app's settings, replacing any earlier record of its uid. */
    public synchronized void save(AppNetWorkData data) {
        if (data == null) {
            return;
        }
        ContentValues v = new ContentValues();
        v.put("uid", data.uid);
        v.put("pkg", data.pkg);
        v.put("appname", data.appname);
        v.put("mob_switch", data.mob_switch);
        v.put("wifi_switch", data.wifi_switch);
        v.put("white_list", data.white_list);
        v.put("remember", data.remember);
        db().insertWithOnConflict(Main_DbHelper.T_APP, null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Drops the app's settings record. */
    public synchronized void removeByUid(int uid) {
        db().delete(Main_DbHelper.T_APP, "uid = ?", new String[]{String.valueOf(uid)});
    }

    private static AppNetWorkData readApp(Cursor c) {
        AppNetWorkData d = new AppNetWorkData();
        d.uid = c.getInt(c.getColumnIndexOrThrow("uid"));
        d.pkg = c.getString(c.getColumnIndexOrThrow("pkg"));
        d.appname = c.getString(c.getColumnIndexOrThrow("appname"));
        d.mob_switch = c.getInt(c.getColumnIndexOrThrow("mob_switch"));
        d.wifi_switch = c.getInt(c.getColumnIndexOrThrow("wifi_switch"));
        d.white_list = c.getInt(c.getColumnIndexOrThrow("white_list"));
        d.remember = c.getInt(c.getColumnIndexOrThrow("remember"));
        return d;
    }
}
