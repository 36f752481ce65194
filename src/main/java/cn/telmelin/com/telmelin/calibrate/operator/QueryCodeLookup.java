package cn.telmelin.com.telmelin.calibrate.operator;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import cn.telmelin.com.telmelin.calibrate.utils.CalibrateUtils;
import cn.telmelin.com.telmelin.calibrate.utils.SparseArrayParcelable;

/**
 * The operators' query numbers and codes, and their brands, from the calib database.
 */
public class QueryCodeLookup {

    /**
     * The number and SMS text that ask this operator for the plan figures. A row for the area
     * code wins over the operator's default (area_code 0), and a row for the brand over brand 0.
     */
    public static Pair<String, String> query(Context context, String areaCode, String operatorName, int brand) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = CalibrateUtils.openDatabase(context, "calib");
            cursor = db.query("query_code", new String[]{"number", "code"},
                    "operator=? AND brand IN (?, 0) AND area_code IN (?, 0)",
                    new String[]{String.valueOf(OperatorCodes.lookup(operatorName)), String.valueOf(brand), areaCode},
                    null, null, "area_code DESC, brand DESC", "1");
            return cursor.moveToFirst() ? Pair.create(cursor.getString(0), cursor.getString(1)) : null;
        } catch (Exception e) {
            return null;
        } finally {
            CalibrateUtils.closeCursor(cursor);
        }
    }

    /** The operator's brands, name keyed by brand code. */
    public static SparseArrayParcelable<String> loadBrands(Context context, String operatorName) {
        SparseArrayParcelable<String> brands = new SparseArrayParcelable<String>();
        Cursor cursor = null;
        try {
            cursor = CalibrateUtils.openDatabase(context, "calib").query("brand", new String[]{"code", "name"},
                    "operator=?", new String[]{String.valueOf(OperatorCodes.lookup(operatorName))}, null, null, "code");
            while (cursor.moveToNext()) {
                brands.put(cursor.getInt(0), cursor.getString(1));
            }
        } catch (Exception e) {
        } finally {
            CalibrateUtils.closeCursor(cursor);
        }
        return brands;
    }
}
