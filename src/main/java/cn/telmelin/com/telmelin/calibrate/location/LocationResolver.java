/*
 * Turns parsed phone numbers into locations and reads the SIM operator code to classify the
 * carrier. Numbers whose region is CN are resolved against the local location database, and all
 * others through OverseasLocator. Operator types map to names through OperatorCodes.
 */
package cn.telmelin.com.telmelin.calibrate.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import cn.telmelin.com.telmelin.calibrate.sim.LocatorFactory;
import cn.telmelin.com.telmelin.calibrate.operator.OperatorCodes;
import cn.telmelin.com.telmelin.calibrate.sim.SimProvider;

@SuppressLint({"NewApi"})
public class LocationResolver {
    // Always returns a new location, filled only as far as the chosen lookup succeeds;
    // phoneNumberInfo must not be null.
    public static CommonLocation resolveLocation(final Context context, final PhoneNumberInfo phoneNumberInfo) {
        final CommonLocation location = new CommonLocation();
        if (TextUtils.equals(phoneNumberInfo.getRegion(), "CN")) {
            LocationDatabase.getInstance(context).fillLocation(phoneNumberInfo, location);
        } else {
            OverseasLocator.getInstance().fillLocation(phoneNumberInfo, location);
        }
        return location;
    }

    // Maps codes 46000, 46002 and 46007 to 1, 46001 to 2 and 46003 to 3; a null or other code
    // gives 0. The code is requested a second time when the first result is empty.
    public static int getOperatorType(final Context context, int subId) {
        SimProvider simProvider = LocatorFactory.getSimProvider(context);
        String subscriberId = simProvider.getOperatorCode(subId);
        if (TextUtils.isEmpty(subscriberId)) {
            subscriberId = simProvider.getOperatorCode(subId);
        }
        if (subscriberId != null) {
            if (subscriberId.equals("46000") || subscriberId.equals("46002") || subscriberId.equals("46007")) {
                return 1;
            }
            if (subscriberId.equals("46001")) {
                return 2;
            }
            if (subscriberId.equals("46003")) {
                return 3;
            }
        }
        return 0;
    }

    public static String getOperatorName(final Context context, int subId) {
        return OperatorCodes.lookupName(getOperatorType(context, subId));
    }
}
