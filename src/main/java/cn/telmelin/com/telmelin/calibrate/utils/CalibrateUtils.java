/*
 * Shared calibration helpers: per-SIM preference keys, the query number and code with manual
 * overrides, the SIM-info check, and calibrated flow read from the flow content provider.
 * openDatabase keeps one read-only connection per name in a static map and builds the file from an
 * SQL asset on first use. Queries release their cursors through closeCursor, which swallows close
 * errors.
 */
package cn.telmelin.com.telmelin.calibrate.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import cn.telmelin.com.telmelin.bean.NET_STATUS;
import cn.telmelin.com.telmelin.calibrate.db.FlowDataTable;
import cn.telmelin.com.telmelin.util.NetworkUtil;

public class CalibrateUtils {
    /** Service numbers whose replies are taken as the carrier's answer. */
    public static final Set<String> carriers = new HashSet<String>(Arrays.asList("10086", "10010", "10001"));

    private static final HashMap<String, SQLiteDatabase> databases = new HashMap<String, SQLiteDatabase>();

    /** SIM 0 uses the bare key, other SIMs get their index appended: area_code, area_code_1. */
    public static String buildKey(String key, int simSlot) {
        // For example, buildKey("brand", 2) gives brand_2, and buildKey("brand", 0) gives brand.
        return simSlot == 0 ? key : key + "_" + simSlot;
    }

    /** A number typed in by hand wins over the one stored by the last good calibration. "" when none. */
    public static String loadQueryNumber(Context context, int simSlot) {
        return load(context, "query_number", simSlot);
    }

    public static String loadQueryCode(Context context, int simSlot) {
        return load(context, "query_code", simSlot);
    }

    private static String load(Context context, String key, int simSlot) {
        CalibrateDataStore store = CalibrateDataStore.get(context);
        // For slot 1, an empty or null query_number_manual_1 falls back to query_number_1.
        String value = store.getString(buildKey(key + "_manual", simSlot));
        if (TextUtils.isEmpty(value)) {
            value = store.getString(buildKey(key, simSlot));
        }
        return value == null ? "" : value;
    }

    /** The SIM info CalibrationManager needs to find the query code: area, operator and brand. */
    public static boolean isSimInfoSet(Context context, int simSlot) {
        CalibrateDataStore store = CalibrateDataStore.get(context);
        // getInt defaults to 0, so a brand never saved counts as unset, the same as brand code 0.
        return !TextUtils.isEmpty(store.getString(buildKey("area_code", simSlot)))
                && !TextUtils.isEmpty(store.getString(buildKey("operator_name", simSlot)))
                && store.getInt(buildKey("brand", simSlot)) != 0;
    }

    public static void saveResult(Context context, int simSlot, int result) {
        CalibrateDataStore.get(context).putInt(buildKey("calibrate_result", simSlot), result);
    }

    /** The calibrated plan total in bytes for this type and SIM, -1 when none is stored. */
    public static long getTotalFlow(Context context, int type, int simId) {
        return queryFlow(context, "total", type, simId);
    }

    public static long getUsedFlow(Context context, int type, int simId) {
        return queryFlow(context, "used", type, simId);
    }

    private static long queryFlow(Context context, String column, int type, int simId) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(FlowDataTable.CONTENT_URI, new String[]{column},
                    "type=? AND simId=?", new String[]{String.valueOf(type), String.valueOf(simId)}, null);
            // A null cursor, no matching row or any exception all give -1, so callers cannot tell
            // these cases apart.
            return cursor != null && cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } catch (Exception e) {
            return -1;
        } finally {
            closeCursor(cursor);
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        // Any status other than NO, whatever the network type, counts as available.
        return NetworkUtil.getNetStatus(context) != NET_STATUS.NO;
    }

    public static void closeCursor(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Opens the read-only data database of this name, building it on first use from the SQL
     * script assets/<name>.sql. One connection per name is kept open.
     */
    public static synchronized SQLiteDatabase openDatabase(Context context, String name) {
        // The method is synchronized, so the static map is guarded and two threads cannot build
        // the same file at once.
        SQLiteDatabase db = databases.get(name);
        // A cached connection that was closed elsewhere falls through and is opened again below.
        if (db != null && db.isOpen()) {
            return db;
        }
        File file = context.getDatabasePath(name);
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            // The database is built in a .tmp file and renamed only after the whole script ran, so
            // a failed build leaves nothing at the final path. A leftover tmp file is deleted
            // first.
            File tmp = new File(file.getPath() + ".tmp");
            tmp.delete();
            SQLiteDatabase build = SQLiteDatabase.openOrCreateDatabase(tmp, null);
            try {
                build.beginTransaction();
                // Statements are split where a semicolon is followed by optional whitespace and a
                // newline, so each statement must end with ";" at a line end. Blank pieces are
                // skipped.
                for (String sql : readAsset(context, name + ".sql").split(";\\s*\n")) {
                    if (sql.trim().length() > 0) {
                        build.execSQL(sql);
                    }
                }
                build.setTransactionSuccessful();
            } finally {
                // If setTransactionSuccessful was not reached, endTransaction rolls back; the
                // exception then propagates, so the rename is skipped.
                build.endTransaction();
                build.close();
            }
            tmp.renameTo(file);
        }
        // The cached connection is read-only, so nothing written through it can change the built
        // data.
        db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        databases.put(name, db);
        return db;
    }

    private static String readAsset(Context context, String name) {
        try {
            InputStream in = context.getAssets().open(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // The loop stops when read returns -1 at the end of the stream.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            // A missing or unreadable asset becomes an unchecked exception that propagates out of
            // openDatabase to its caller.
            throw new IllegalStateException("missing asset " + name, e);
        }
    }
}
