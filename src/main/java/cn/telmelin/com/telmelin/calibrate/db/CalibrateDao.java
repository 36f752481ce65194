/*
 * Reads single fields from the first row of the calibration state provider and sends a usage
 * report built from that row. Every method queries CalibrationStateTable.CONTENT_URI through the
 * context's content resolver, reads one column, closes the cursor in a finally block and returns a
 * fixed default when there is no row. The static synchronized getters share the class lock, so
 * they never overlap one another; getReadFlag and reportRecord do not take it.
 */
package cn.telmelin.com.telmelin.calibrate.db;

import android.content.Context;
import android.database.Cursor;

import cn.telmelin.com.telmelin.calibrate.utils.CalibrateUtils;

import com.cm.kinfoc.report.CalibrateReporter;

public class CalibrateDao {

    /**
     * Returns -1 when the provider yields no cursor or no row, or when the query throws, since
     * failures are swallowed.
     */
    public static synchronized long getEndTime(final Context context) {
        Cursor cursor = null;
        long endTime = -1;
        try {
            cursor = context.getContentResolver().query(CalibrationStateTable.CONTENT_URI, new String[]{"end_time"}, null, null, null);
            if(cursor != null && cursor.moveToFirst()) {
                endTime = cursor.getLong(cursor.getColumnIndex("end_time"));
            }
        } catch (Exception e) {
        } finally {
            CalibrateUtils.closeCursor(cursor);
        }
        return endTime;
    }

    /**
     * Same pattern as getEndTime; -1 means no state could be read.
     */
    public static synchronized int getState(final Context context) {
        Cursor cursor = null;
        int state = -1;
        try {
            cursor = context.getContentResolver().query(CalibrationStateTable.CONTENT_URI, new String[]{"state"}, null, null, null);
            if(cursor != null && cursor.moveToFirst()) {
                state = cursor.getInt(cursor.getColumnIndex("state"));
            }
        } catch (Exception e) {
        } finally {
            CalibrateUtils.closeCursor(cursor);
        }
        return state;
    }

    /**
     * Returns 0 on a missing row or any failure.
     */
    public static synchronized int getResult(final Context context) {
        Cursor cursor = null;
        int result = 0;
        try {
            cursor = context.getContentResolver().query(CalibrationStateTable.CONTENT_URI, new String[]{"result"}, null, null, null);
            if(cursor != null && cursor.moveToFirst()) {
                result = cursor.getInt(cursor.getColumnIndex("result"));
            }
        } catch (Exception e) {
        } finally {
            CalibrateUtils.closeCursor(cursor);
        }
        return result;
    }

    /**
     * Returns null when no row exists or the query fails.
     */
    public static synchronized String getSms(final Context context) {
        Cursor cursor = null;
        String sms = null;
        try {
            cursor = context.getContentResolver().query(CalibrationStateTable.CONTENT_URI, new String[]{"sms"}, null, null, null);
            if(cursor != null && cursor.moveToFirst()) {
                sms = cursor.getString(cursor.getColumnIndex("sms"));
            }
        } catch (Exception e) {
        } finally {
            CalibrateUtils.closeCursor(cursor);
        }
        return sms;
    }
    /**
     * Defaults to 0 with no row, but unlike the getters above it has no catch, so a query
     * exception reaches the caller.
     */
    public static synchronized int getSimId(final Context context) {
        Cursor cursor = null;
        int simId = 0;
        try {
            cursor = context.getContentResolver().query(CalibrationStateTable.CONTENT_URI, new String[]{"sim_id"}, null, null, null);
            if(cursor != null && cursor.moveToFirst()) {
                simId = cursor.getInt(cursor.getColumnIndex("sim_id"));
            }
        } finally {
            CalibrateUtils.closeCursor(cursor);
        }
        return simId;
    }
    /**
     * Defaults to 1 when no row is found; query exceptions propagate, and it is not synchronized.
     */
    public static int getReadFlag(final Context context) {
        Cursor cursor = null;
        int readFlag = 1;
        try {
            cursor = context.getContentResolver().query(CalibrationStateTable.CONTENT_URI, new String[]{"read"}, null, null, null);
            if(cursor != null && cursor.moveToFirst()) {
                readFlag = cursor.getInt(cursor.getColumnIndex("read"));
            }
        } finally {
            CalibrateUtils.closeCursor(cursor);
        }
        return readFlag;
    }

    /**
     * Builds one report from the columns of the first row and sends it. If the row is missing,
     * nothing is sent. Any parse or cast failure, such as a query_number that is null or not a
     * number, is swallowed, so the report is skipped.
     */
    public static void reportRecord(final Context context) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(CalibrationStateTable.CONTENT_URI, null, null, null, null);
            if(cursor != null && cursor.moveToFirst()) {
                long endTime = cursor.getLong(cursor.getColumnIndex("end_time"));
                long startTime = cursor.getLong(cursor.getColumnIndex("start_time"));
                // Duration is whole seconds truncated to a short: a start of 1000 ms and an end of
                // 126500 ms give 125, and spans above 32767 seconds wrap. State and result are
                // narrowed to bytes.
                new CalibrateReporter()
                        .setState((byte)cursor.getInt(cursor.getColumnIndex("state")))
                        .setResult((byte)cursor.getInt(cursor.getColumnIndex("result")))
                        .setQueryNumber(Short.valueOf(cursor.getString(cursor.getColumnIndex("query_number"))))
                        .setQueryCode(cursor.getString(cursor.getColumnIndex("query_code")))
                        .setDuration((short)(int)((endTime - startTime) / 1000))
                        .report();
            }
        } catch (final Exception e) {
        } finally {
            CalibrateUtils.closeCursor(cursor);
        }
    }
}
