/*
 * Finishes the flow dialog activity reached through the countdown task. The countdown posts this
 * through appNameView, so finish() runs on the UI thread.
 */
package cn.telmelin.com.telmelin;

class FinishActivityTask implements Runnable {

    final DismissCountdownTask timerTask;

    FinishActivityTask(DismissCountdownTask timerTask) {
        this.timerTask = timerTask;
    }

    public void run() {
        // Finish the flow dialog activity.
        timerTask.activity.finish();
    }
}
