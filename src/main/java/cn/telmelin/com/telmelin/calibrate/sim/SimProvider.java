package cn.telmelin.com.telmelin.calibrate.sim;

import android.content.Context;
import android.telephony.TelephonyManager;

import cn.telmelin.com.telmelin.calibrate.utils.TelephonyUtils;

/** What the SIM in a slot tells of itself. */
public class SimProvider {
    private final TelephonyManager telephonyManager;

    SimProvider(Context context) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** The SIM operator's MCC+MNC, such as 46000, or null. */
    public String getOperatorCode(int subId) {
        return telephonyManager == null ? null : TelephonyUtils.getSimOperator(telephonyManager, subId);
    }

    public String getLine1Number(int subId) {
        return telephonyManager == null ? null : TelephonyUtils.getLine1Number(telephonyManager, subId);
    }
}
