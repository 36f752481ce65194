/*
 * Drives the floating view from touch events, storing raw screen coordinates in FloatService on
 * each event. DOWN records the offsets, press point and time, and MOVE updates the position. UP
 * treats a short, still gesture as a tap that opens MainActivity; otherwise, if the view was
 * moving, it starts the snap to an edge.
 */
package cn.telmelin.com.telmelin.service;

import android.view.MotionEvent;
import android.view.View;

import cn.telmelin.com.telmelin.MainActivity;

class FloatTouchListener implements View.OnTouchListener {

    final FloatService service;

    FloatTouchListener(FloatService fs) {
        this.service = fs;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        service.rawX = event.getRawX();
        // rawY is shifted up by a fixed 25 px before anything uses it.
        service.rawY = event.getRawY() - 25;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                service.touchOffsetX = event.getX();
                // Half the view height is added here, as on MOVE, so both vertical values share
                // the same basis.
                service.touchOffsetY = event.getY() + service.floatView.getHeight() / 2;

                service.pressX = event.getX();
                service.pressY = event.getY();

                service.downTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_MOVE:
                service.moveX = event.getX();
                service.moveY = event.getY() + service.floatView.getHeight() / 2;
                service.updateViewPosition(true);
                break;
            case MotionEvent.ACTION_UP:
                service.releaseX = event.getX();
                service.releaseY = event.getY();

                long currTime = System.currentTimeMillis();

                // A tap moves under 6 px on each axis and lasts under 200 ms. Anything else ends a
                // drag, starting the snap thread if the view was moving.
                if (Math.abs(service.pressX - service.releaseX) < 6
                        && Math.abs(service.pressY - service.releaseY) < 6
                        && currTime - service.downTime < 200) {
                    // Example: a press at (10, 10) released at (14, 12) after 150 ms counts as a
                    // tap.
                    MainActivity.launch(service, 3, true);
                } else {
                    if (service.isMoving) {
                        service.startSnapThread();
                    }
                }
                break;
        }

        // Returning true consumes every event, including DOWN, so the view keeps receiving the
        // MOVE and UP events that follow.
        return true;
    }
}
