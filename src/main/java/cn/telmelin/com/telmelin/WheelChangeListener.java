/*
 * Forwards each wheel change to the setup activity's handler as message 0. FlowSetupHandler then
 * copies the wheel's current position into the end-day text.
 */
package cn.telmelin.com.telmelin;

import cn.telmelin.com.telmelin.widget.wheelview.WheelView;
import cn.telmelin.com.telmelin.widget.wheelview.WheelViewListener;

class WheelChangeListener implements WheelViewListener {

    final FlowSetupActivity activity;

    WheelChangeListener(FlowSetupActivity activity) {
        this.activity = activity;
    }

    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        // Removing any pending message 0 first means fast scrolling leaves at most one update
        // queued.
        activity.handler.removeMessages(0);
        activity.handler.sendMessage(activity.handler.obtainMessage(0, Integer.valueOf(newValue)));
    }
}
