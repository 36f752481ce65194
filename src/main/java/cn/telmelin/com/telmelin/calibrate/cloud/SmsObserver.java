package cn.telmelin.com.telmelin.calibrate.cloud;

import android.database.ContentObserver;
import android.os.Handler;

/** Looks in the inbox when the SMS store changes, for replies no broadcast brought. */
class SmsObserver extends ContentObserver {
    private final CalibrationManager owner;

    SmsObserver(CalibrationManager owner, Handler handler) {
        super(handler);
        this.owner = owner;
    }

    @Override
    public void onChange(boolean selfChange) {
        owner.checkSmsInbox();
    }
}
