/*
 * Turns the region that a parsed number reports into a country name on a CommonLocation. It
 * returns whether a usable name could be set.
 */
package cn.telmelin.com.telmelin.calibrate.location;

import android.text.TextUtils;

import java.util.Locale;

/**
 * Numbers outside China: the region libphonenumber found, named as a country (no finer place).
 */
public class OverseasLocator {
    private static final OverseasLocator instance = new OverseasLocator();

    public static OverseasLocator getInstance() {
        return instance;
    }

    public boolean fillLocation(PhoneNumberInfo phoneNumberInfo, CommonLocation location) {
        if (phoneNumberInfo == null || location == null) {
            return false;
        }
        String region = phoneNumberInfo.getRegion();
        location.setRegion(region);
        // The region is stored before this check, so an invalid number or the unknown region ZZ
        // still leaves its code on the location, only without a name.
        if (!phoneNumberInfo.isValid() || TextUtils.isEmpty(region) || "ZZ".equals(region)) {
            return false;
        }
        // An empty language plus the region code gives a Locale, and getDisplayCountry renders
        // that country's name in Chinese.
        location.setNames(new Locale("", region).getDisplayCountry(Locale.CHINA));
        return true;
    }
}
