package cn.telmelin.com.telmelin.calibrate.utils;

import android.os.Build;
import android.telephony.SmsMessage;

public class SmsCompat {
    /** Uses the broadcast's format (3gpp or 3gpp2) where the platform takes one. */
    public static SmsMessage createFromPdu(Object pdu, String format) {
        if (format != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return SmsMessage.createFromPdu((byte[]) pdu, format);
        }
        return SmsMessage.createFromPdu((byte[]) pdu);
    }
}
