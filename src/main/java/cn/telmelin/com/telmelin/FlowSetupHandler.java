/*
 * Handles message 0 by copying the day wheel's current item into the end-day text. Other message
 * codes are ignored.
 */
package cn.telmelin.com.telmelin;

import android.os.Handler;
import android.os.Message;

class FlowSetupHandler extends Handler {

    final FlowSetupActivity activity;

    FlowSetupHandler(FlowSetupActivity activity) {
        this.activity = activity;
    }

    public void handleMessage(Message message) {
        switch(message.what) {
            case 0:
                // The wheel is read when the message is handled, not taken from the message's obj,
                // so the latest position wins.
                int day = activity.dayWheel.getCurrentItem();
                activity.endDayText.setText(String.valueOf(day));
                break;
            default:
                // Nothing to do.
                break;
        }
    }
}
