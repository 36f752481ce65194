/*
 * Routes messages on the given looper into the manager and reads and writes its package-private
 * state field directly: what 0 carries an SMS send result in arg1, what 1 carries an SMS broadcast
 * intent, and what 2 asks for a calibration run to start.
 */
package cn.telmelin.com.telmelin.calibrate.cloud;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.telmelin.com.telmelin.calibrate.db.CalibrateDao;

class CalibrationHandler extends Handler {
    final CalibrationManager owner;

    CalibrationHandler(CalibrationManager owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 0:
                if (owner.state > 0) {
                    // Only -1 moves the run to state 4, where carrier replies are accepted; any
                    // other send result ends the run with -6.
                    if (msg.arg1 == -1) {
                        owner.updateResult(0);
                        owner.state = 4;
                    } else {
                        owner.updateResult(-6);
                    }
                }
                break;
            case 1:
                owner.processSms(owner.parseSmsIntent((Intent)msg.obj));
                break;
            case 2:
                if (CalibrateDao.getState(owner.context) == 0) {
                    owner.startCalibration();
                }
                break;
            default:
                break;
        }
    }
}
