/*
 * Parses a raw phone number string with libphonenumber, using the region of the device's SIM or
 * network as the default, and keeps the national number, country code, region, number type and
 * validity for the location lookups. Empty input, and numbers starting with 106 while the default
 * region is CN, skip parsing and are treated as valid Chinese numbers of unknown type. When
 * parsing throws, the SIM region and its country code are used and the number is marked invalid.
 */
package cn.telmelin.com.telmelin.calibrate.location;

import android.content.Context;
import android.content.res.Configuration;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.telmelin.com.telmelin.calibrate.utils.TelephonyUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberType;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

public class PhoneNumberInfo {
    private String rawInput;
    private String nationalNumber;
    private int countryCode;
    private String region;
    private PhoneNumberType numberType;
    private boolean shortCodeFlag;
    private boolean validNumber;
    private String carrierPrefix;
    private PhoneNumber phoneNumber;
    private boolean inputEmpty;

    public PhoneNumberInfo(final Context context, final String rawInput) {
        parse(context, rawInput, 0);
    }

    private void parse(final Context context, final String rawInput, final int simSlot) {
        // rawInput is stored as an empty string when null, but the checks below use the original
        // argument, so a null input is caught by the empty test.
        this.rawInput = rawInput != null ? rawInput : "";
        final String simRegion = getSimRegion(context, simSlot);
        shortCodeFlag = isShortCodeNumber(rawInput, simRegion);
        inputEmpty = TextUtils.isEmpty(rawInput);
        if (shortCodeFlag || inputEmpty) {
            region = "CN";
            countryCode = 86;
            nationalNumber = this.rawInput;
            numberType = PhoneNumberType.UNKNOWN;
            validNumber = true;
            return;
        }
        PhoneNumberUtil phoneNumberUtil = null;
        try {
            phoneNumberUtil = PhoneNumberUtil.getInstance();
            phoneNumber = phoneNumberUtil.parse(rawInput, simRegion);
            nationalNumber = String.valueOf(phoneNumber.getNationalNumber());
            // libphonenumber keeps a leading zero as a flag rather than in the number, so it is
            // put back into nationalNumber and cleared on the parsed object.
            if (phoneNumber.hasItalianLeadingZero()) {
                nationalNumber = "0" + nationalNumber;
                phoneNumber.clearItalianLeadingZero();
                phoneNumber.clearNumberOfLeadingZeros();
            }
            numberType = phoneNumberUtil.getNumberType(phoneNumber);
            // Mobile numbers lose the zero restored above, so their national number is passed on
            // without it.
            if (numberType == PhoneNumberType.MOBILE && nationalNumber.startsWith("0")) {
                nationalNumber = nationalNumber.substring(1);
            }
            carrierPrefix = phoneNumber.getPreferredDomesticCarrierCode();
            countryCode = phoneNumber.getCountryCode();
            region = phoneNumberUtil.getRegionCodeForNumber(phoneNumber);
            validNumber = phoneNumberUtil.isValidNumber(phoneNumber);
        } catch (final Exception e) {
            validNumber = false;
            region = simRegion;
            // Falls back to 86 only if the library instance itself could not be obtained.
            countryCode = phoneNumberUtil != null ? phoneNumberUtil.getCountryCodeForRegion(simRegion) : 86;
            nationalNumber = rawInput;
            numberType = PhoneNumberType.UNKNOWN;
        }
    }

    public String getRegion() {
        return region;
    }

    public String getNationalNumber() {
        return nationalNumber;
    }

    public PhoneNumberType getNumberType() {
        return numberType;
    }

    public boolean isShortCode() {
        return shortCodeFlag;
    }

    public boolean isValid() {
        return validNumber;
    }

    public boolean isEmpty() {
        return inputEmpty;
    }

    /**
     * Field labels differ from the field names: spNumber is the short-code flag, prefix is the
     * carrier code and null is the empty-input flag.
     */
    public String toString() {
        return String.format("region=%s countryCode=%d nationalNumber=%s rawInput=%s prefix=%s type=%s spNumber=%s validNumber=%s null=%s", new Object[]{region, Integer.valueOf(countryCode), nationalNumber, rawInput, carrierPrefix, numberType, Boolean.valueOf(shortCodeFlag), Boolean.valueOf(validNumber), Boolean.valueOf(inputEmpty)});
    }

    // service numbers in China start with 106
    private static boolean isShortCodeNumber(final String number, final String region) {
        // A null number gives false; the 106 prefix alone is not enough, because the default
        // region must also be CN.
        return number != null && number.startsWith("106") && "CN".equals(region);
    }

    /**
     * Tries the SIM country, then the network country, then the locale country, then CN, and
     * returns the result upper-cased; both telephony lookups use index 0.
     */
    public static String getSimRegion(final Context context, final int subId) {
        String region = null;
        TelephonyManager telephonyManager;

        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        region = TelephonyUtils.getSimCountryIso(telephonyManager, 0);
        if (TextUtils.isEmpty(region)) {
            region = TelephonyUtils.getNetworkCountryIso(telephonyManager, 0);
        }

        if (TextUtils.isEmpty(region)) {
            try {
                final Configuration configuration = context.getResources().getConfiguration();
                if (configuration != null && configuration.locale != null) {
                    region = configuration.locale.getCountry();
                }
            } catch (final Exception e) {
            }
        }
        if (TextUtils.isEmpty(region)) {
            region = "CN";
        }
        return region.toUpperCase();
    }
}
