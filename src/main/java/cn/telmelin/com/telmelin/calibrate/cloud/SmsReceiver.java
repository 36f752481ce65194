package cn.telmelin.com.telmelin.calibrate.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;

/**
 * Hands CalibrationManager's handler the query SMS's sent result (message 0, arg1 the result
 * code, -1 when sent) and each received SMS (message 1).
 */
class SmsReceiver extends BroadcastReceiver {
    private final CalibrationManager owner;

    SmsReceiver(CalibrationManager owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.cm.security.calibrate_send_sms".equals(intent.getAction())) {
            owner.handler.obtainMessage(0, getResultCode(), 0).sendToTarget();
        } else if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
            owner.handler.obtainMessage(1, intent).sendToTarget();
        }
    }
}
