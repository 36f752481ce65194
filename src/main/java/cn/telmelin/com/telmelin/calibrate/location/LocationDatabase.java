/*
 * Looks up Chinese place names for phone numbers in a bundled SQLite database opened once through
 * a process-wide singleton. On construction it scans the schema for tables named mobile_number_
 * plus a numeric suffix and caches those suffixes as prefixes. fillLocation routes mobile numbers
 * to lookupMobileLocation, which finds the range holding the number in its prefix table and joins
 * city and province names. The other methods list provinces and cities or search them by name or
 * code. Every query closes its cursor in finally and turns failures into empty, partial, null or
 * false results.
 */
package cn.telmelin.com.telmelin.calibrate.location;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import cn.telmelin.com.telmelin.calibrate.utils.CalibrateUtils;
import cn.telmelin.com.telmelin.calibrate.utils.SparseArrayParcelable;

import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class LocationDatabase {
    public String tag = getClass().getSimpleName();
    private static LocationDatabase instance;
    private SQLiteDatabase database;
    /**
     * Integer suffixes of the mobile_number_ tables; lookupMobileLocation rejects a number whose
     * first two digits are not in this set without querying.
     */
    private HashSet mobilePrefixes;

    private LocationDatabase(final Context context) {
        database = CalibrateUtils.openDatabase(context, "calib");
        loadMobilePrefixes();
    }

    /**
     * Always sets region CN on a non-null location, even when it then returns false. Invalid or
     * empty numbers fail, mobile numbers are looked up, short codes succeed with no names, and
     * every other type fails.
     */
    public boolean fillLocation(final PhoneNumberInfo phoneNumberInfo, final CommonLocation location) {
        if (phoneNumberInfo == null || location == null) {
            return false;
        }
        location.setRegion("CN");
        if (!phoneNumberInfo.isValid() || phoneNumberInfo.isEmpty()) {
            return false;
        }
        if (phoneNumberInfo.getNumberType() == PhoneNumberType.MOBILE) {
            return lookupMobileLocation(phoneNumberInfo.getNationalNumber(), location);
        } else if (phoneNumberInfo.isShortCode()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Lazily creates the shared instance; only the context passed on the first call is used to
     * open the database.
     */
    public static synchronized LocationDatabase getInstance(final Context context) {
        if (instance == null) {
            instance = new LocationDatabase(context);
        }
        return instance;
    }

    /**
     * Accepts only 11-digit numbers. For 13812345678 the prefix is 13 and the key is 81234, taken
     * from the third to seventh digits, and table mobile_number_13 supplies the row with the
     * largest off not above 81234. A non-digit character makes parseInt throw, which is not caught
     * here.
     */
    public boolean lookupMobileLocation(final String num, final CommonLocation location) {
        if (TextUtils.isEmpty(num) || num.length() != 11) {
            return false;
        }
        final int prefix = Integer.parseInt(num.substring(0, 2));
        final int number = Integer.parseInt(num.substring(2, 7));
        if (!mobilePrefixes.contains(prefix)) {
            return false;
        }
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(String.format("SELECT province.name, city.name, mobile_number.off, mobile_number.len FROM province, city,(SELECT off,len,city_id FROM %s WHERE off<=? ORDER BY off DESC LIMIT 1) AS mobile_number WHERE city._id=mobile_number.city_id AND province._id = city.province_id;", String.format("mobile_number_%1$d", prefix)), new String[]{Integer.toString(number)});
            if (!cursor.moveToNext()) {
                return false;
            }
            // the matched range starts at off and covers len numbers
            final int off = cursor.getInt(2);
            final int len = cursor.getInt(3);
            // The nearest range may end before the key: with off 81200 and len 30 it covers up to
            // 81229, so 81234 gives false, while len 50 would match.
            if (off + len <= number) {
                return false;
            }
            location.setNames(cursor.getString(0), cursor.getString(1));
            return true;
        } catch (final Exception e) {
            return false;
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Keys the result by province id; an exception returns whatever rows were added before it.
     */
    public SparseArrayParcelable loadProvinces() {
        Cursor cursor = null;
        final SparseArrayParcelable provinces = new SparseArrayParcelable();
        try {
            cursor = database.query("province", new String[]{"_id", "name"}, null, null, null, null, null);
            while (cursor.moveToNext()) {
                final Province province = new Province(cursor.getInt(0), cursor.getString(1));
                provinces.put(province.getId(), province);
            }
            return provinces;
        } catch (final Exception e) {
            return provinces;
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Exact name match; returns the first row, or null when none matches.
     */
    public Province findProvinceByName(final String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = database.query("province", new String[]{"_id", "name"}, "name=?", new String[]{name}, null, null, null);
            if (cursor.moveToFirst()) {
                return new Province(cursor.getInt(0), cursor.getString(1));
            }
            return null;
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Returns the cities of the given province keyed by city id, possibly partial after an error.
     */
    public SparseArrayParcelable loadCities(final int provinceId) {
        Cursor cursor = null;
        final SparseArrayParcelable cities = new SparseArrayParcelable();
        try {
            cursor = database.query("city", new String[]{"_id", "province_id", "name", "code"}, "province_id=?", new String[]{String.valueOf(provinceId)}, null, null, null);
            while (cursor.moveToNext()) {
                final City city = new City(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getInt(3));
                cities.put(city.getId(), city);
            }
            return cities;
        } catch (final Exception e) {
            e.printStackTrace();
            return cities;
        } finally {
            closeCursor(cursor);
        }
    }


    /**
     * Adds one location per city whose code equals the argument, each with region CN and names
     * ordered province then city. Empty input gives an empty list, and an error gives a partial
     * one.
     */
    public List findLocationsByCode(final String code) {
        Cursor cursor = null;
        final List locations = new ArrayList();
        if (TextUtils.isEmpty(code)) {
            return locations;
        }
        try {
            cursor = database.rawQuery("SELECT province.name, city.name FROM province, city WHERE city._id IN (SELECT _id FROM city WHERE code=?) AND province._id = city.province_id;", new String[]{code});
            while (cursor.moveToNext()) {
                locations.add(new CommonLocation("CN", null, null, cursor.getString(0), cursor.getString(1)));
            }
            return locations;
        } catch (final Exception e) {
            e.printStackTrace();
            return locations;
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Like findLocationsByCode, but matches the city name and keeps only the first row.
     */
    public CommonLocation findLocationByName(final String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT province.name, city.name FROM province, city WHERE city._id IN (SELECT _id FROM city WHERE name=?) AND province._id = city.province_id;", new String[]{name});
            return cursor != null ? (cursor.moveToFirst() ? new CommonLocation("CN", null, null, cursor.getString(0), cursor.getString(1)) : null) : null;
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Returns the first city with this exact name, or null when none matches or the query fails.
     */
    public City findCityByName(final String name) {
        Cursor cursor = null;
        try {
            cursor = database.query("city", new String[]{"_id", "province_id", "name", "code"}, "name=?", new String[]{name}, null, null, null);
            return cursor.moveToNext() ? new City(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getInt(3)) : null;
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return null;
    }

    protected void finalize() throws Throwable {
        database.close();
        super.finalize();
    }

    /**
     * Scans sqlite_master for table names; a suffix that is not a number throws and ends the scan,
     * keeping the prefixes added before it.
     */
    private void loadMobilePrefixes() {
        Cursor cursor = null;
        mobilePrefixes = new HashSet();
        try {
            cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
            while (cursor.moveToNext()) {
                final String name = cursor.getString(0);
                if (name.startsWith("mobile_number_")) {
                    final int prefix = Integer.parseInt(name.substring("mobile_number_".length()));
                    mobilePrefixes.add(prefix);
                }
            }
        } catch (final Exception e) {
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Close failures are logged rather than thrown, so they cannot replace a value returned from
     * the try block.
     */
    private void closeCursor(final Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (final Exception e) {
                Log.wtf(tag, e);
            }
        }
    }
}
