/*
 * Handles FloatService messages: what 0 repositions the floating view, and what 1 refreshes the
 * speed and re-posts itself every refreshInterval, forming a repeating refresh loop.
 */
package cn.telmelin.com.telmelin.service;

import android.os.Handler;
import android.os.Message;

class FloatHandler extends Handler {

    final FloatService service;

    FloatHandler(FloatService service) {
        super();
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                service.updateViewPosition(false);
                break;
            case 1:
                service.refreshSpeed();
                // Dropping queued refreshes first keeps a single pending what 1, even when another
                // sender also posted one.
                removeMessages(1);
                sendEmptyMessageDelayed(1, FloatService.refreshInterval);
                break;
        }
    }
}
