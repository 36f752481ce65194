package cn.telmelin.com.telmelin.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Calendar;

/**
 * The app's own database (flow.db) and the calendar values its rows are keyed by.
 *
 * Tables: flow_hour, one row per app, date key (yyyyMMdd) and hour with mobile and Wi-Fi bytes
 * received/sent and background bytes; flow_day, the same figures per app since the daily reset;
 * app_net, the per-app network settings.
 */
public class Main_DbHelper extends SQLiteOpenHelper {

    static final String DB_NAME = "flow.db";
    static final int DB_VERSION = 1;

    static final String T_HOUR = "flow_hour";
    static final String T_DAY = "flow_day";
    static final String T_APP = "app_net";

    private static final String COUNTERS = "mobile_rx INTEGER NOT NULL DEFAULT 0, mobile_tx INTEGER NOT NULL DEFAULT 0, "
            + "wifi_rx INTEGER NOT NULL DEFAULT 0, wifi_tx INTEGER NOT NULL DEFAULT 0, back INTEGER NOT NULL DEFAULT 0";

    public Main_DbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + T_HOUR + " (uid INTEGER NOT NULL, pkg TEXT, date INTEGER NOT NULL, hour INTEGER NOT NULL, "
                + COUNTERS + ", PRIMARY KEY (uid, date, hour))");
        db.execSQL("CREATE INDEX idx_hour_date ON " + T_HOUR + " (date)");
        db.execSQL("CREATE TABLE " + T_DAY + " (uid INTEGER PRIMARY KEY, pkg TEXT, " + COUNTERS + ")");
        db.execSQL("CREATE TABLE " + T_APP + " (uid INTEGER PRIMARY KEY, pkg TEXT, appname TEXT, "
                + "mob_switch INTEGER NOT NULL DEFAULT 1, wifi_switch INTEGER NOT NULL DEFAULT 1, "
                + "white_list INTEGER NOT NULL DEFAULT 0, remember INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }
    /** Zero-based, as Calendar.MONTH: January is 0. */
    public static int getCurrentMonth() {
        return Calendar.getInstance().get(Calendar.MONTH);
    }

    /** Day of the month, 1..31. */
    public static int getCurrentDate() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }
}
