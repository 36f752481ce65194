package cn.telmelin.com.telmelin.service;

import android.view.MotionEvent;
import android.view.View;

import cn.telmelin.com.telmelin.MainActivity;

/**
 * Drags the floating view, and turns a short, nearly still touch into a tap that opens
 * MainActivity. Always returns true, so every event is consumed.
 */
class FloatTouchListener implements View.OnTouchListener {

    final FloatService service;

    FloatTouchListener(FloatService fs) {
        this.service = fs;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        service.rawX = event.getRawX();
        service.rawY = event.getRawY() - 25;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                service.touchOffsetX = event.getX();
                service.touchOffsetY = event.getY() + service.floatView.getHeight() / 2;

                // startRawX and viewStartX hold the view-relative x and y at press; startRawY and
                // viewStartY receive the same at release.
                service.startRawX = event.getX();
                service.viewStartX = event.getY();

                service.downTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_MOVE:
                service.downX = event.getX();
                service.downY = event.getY() + service.floatView.getHeight() / 2;
                service.updateViewPosition(true);
                break;
            case MotionEvent.ACTION_UP:
                service.startRawY = event.getX();
                service.viewStartY = event.getY();

                long currTime = System.currentTimeMillis();

                // A tap moves under 6 px on each axis and lasts under 200 ms. Anything else ends a
                // drag, starting the refresh thread if the view was moving.
                if (Math.abs(service.startRawX - service.startRawY) < 6
                        && Math.abs(service.viewStartX - service.viewStartY) < 6
                        && currTime - service.downTime < 200) {
                    MainActivity.launch(service, 3, true);
                } else {
                    if (service.isMoving) {
                        service.startRefreshThread();
                    }
                }
                break;
        }

        return true;
    }
}
