/*
 * Moves the floating view to the nearest screen edge after a drag. It steps FloatService.rawX
 * toward the target in shrinking steps, sleeping 10 ms per step and posting what 0 so the handler
 * redraws. It then posts what 1 to restart the speed refresh and clears the horizontal touch
 * offset.
 */
package cn.telmelin.com.telmelin.service;

class FloatSnapRunnable implements Runnable {

    final FloatService service;

    FloatSnapRunnable(FloatService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (service.rawX > service.screenWidth / 2) {
            // Example: screenWidth 1080 and view width 100 give a right target of 1080 - 50 =
            // 1030; a rawX of 700 leaves a distance of 330.
            float rawXDest = service.screenWidth - service.floatView.getWidth() / 2;
            float step = rawXDest - service.rawX;
            while (step > 0) {
                service.snapStep = computeStep(step);
                step -= service.snapStep;
                // Clamping makes the last step land exactly on the target.
                if (step < 0) {
                    step = 0;
                }
                service.rawX = rawXDest - step;
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                service.handler.sendEmptyMessage(0);
            }
        } else {
            // The left half snaps to x 0, so rawX itself is the distance left.
            float step = service.rawX;
            while (step > 0) {
                service.snapStep = computeStep(step);
                step -= service.snapStep;
                if (step < 0) {
                    step = 0;
                }
                service.rawX = step;
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                service.handler.sendEmptyMessage(0);
            }
        }
        service.handler.sendEmptyMessage(1);
        service.touchOffsetX = 0;
    }

    /**
     * Step sizes shrink as the view nears the edge. Example with screenWidth 1080: triSize is 180,
     * so a distance over 360 moves 45 px, over 180 moves 25, under 180 moves 20, and exactly 180
     * keeps the default 1.
     */
    private float computeStep(float remain) {
        int defaultStep = 1;
        int halfWidth = service.screenWidth / 2;
        int triSize = halfWidth / 3;
        if (remain > triSize * 2) {
            defaultStep = triSize / 4;
        } else if (remain > triSize) {
            defaultStep = triSize / 7;
        } else if (remain < triSize) {
            defaultStep = triSize / 9;
        }
        return defaultStep;
    }
}
