/*
 * One-shot TestService timer task: it clears the pending-check flag, runs maybeReport's send
 * check, then cancels its own Timer so the schedule never repeats.
 */
package cn.telmelin.com.telmelin.service;

import java.util.Timer;
import java.util.TimerTask;

class DelayedCheckTask extends TimerTask {

    final TestService service;
    final Timer timer;

    DelayedCheckTask(TestService service, Timer timer) {
        super();
        this.service = service;
        this.timer = timer;
    }

    @Override
    public void run() {
        service.timerRunning = false;
        service.maybeReport();
        timer.cancel();
    }
}
