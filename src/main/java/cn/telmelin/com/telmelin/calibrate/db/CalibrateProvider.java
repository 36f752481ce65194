/*
 * Backs the two calibration tables with a local SQLite database. It maps each URI to a table by
 * its last path segment and passes the selection, projection and order straight to SQLite. Every
 * insert, update and delete calls notifyChange on the URI, which is how ContentObservers such as
 * CloudCalibrateManager learn of state changes. The state table is created holding one idle row,
 * so updates with no selection always have a row to change.
 */
package cn.telmelin.com.telmelin.calibrate.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Serves CalibrateContract's authority: the calibration state table (a single row, created with
 * the database) and the flow data table. Every write notifies the table's URI.
 */
public class CalibrateProvider extends ContentProvider {
    /**
     * Created in onCreate. The database file is opened only on the first query or write.
     */
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new DbHelper(getContext());
        return true;
    }

    /**
     * Only the last segment is looked at. A URI such as the state table's URI with "/5" appended
     * gives "5" and is rejected with IllegalArgumentException.
     */
    private static String table(Uri uri) {
        String name = uri.getLastPathSegment();
        if (CalibrationStateTable.TABLE.equals(name) || FlowDataTable.TABLE.equals(name)) {
            return name;
        }
        throw new IllegalArgumentException("Unknown uri " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLite's insert returns -1 on failure, which turns into a null URI. Observers are
        // notified in either case.
        long id = helper.getWritableDatabase().insert(table(uri), null, values);
        notify(uri);
        return id < 0 ? null : Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // A null selection updates every row, which is how callers write the single state row.
        int n = helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
        notify(uri);
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int n = helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
        notify(uri);
        return n;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private void notify(Uri uri) {
        // A null observer means no registered observer is left out of the notification.
        getContext().getContentResolver().notifyChange(uri, null);
    }

    private static class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            super(context, "calibrate.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Callers write these columns by name through ContentValues ("state", "sim_id",
            // "read", "sms" and the rest), so a renamed column breaks them.
            db.execSQL("CREATE TABLE " + CalibrationStateTable.TABLE + " (_id INTEGER PRIMARY KEY, state INTEGER, result INTEGER,"
                    + " sim_id INTEGER, source INTEGER, start_time INTEGER, end_time INTEGER, read INTEGER, sms TEXT,"
                    + " query_number TEXT, query_code TEXT, area TEXT)");
            // The idle row: no run (-1) and nothing unread.
            ContentValues idle = new ContentValues();
            idle.put("state", -1);
            idle.put("result", 0);
            idle.put("sim_id", 0);
            idle.put("read", 1);
            db.insert(CalibrationStateTable.TABLE, null, idle);
            // The flow data table starts empty; rows come only through insert.
            db.execSQL("CREATE TABLE " + FlowDataTable.TABLE + " (_id INTEGER PRIMARY KEY, area_type INTEGER, combo_id INTEGER,"
                    + " simId INTEGER, total INTEGER, used INTEGER, balance INTEGER, label TEXT, pkg_name TEXT, type INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
