/*
 * Copies the activity's current ratio into the wave view's progress. The ratio is read when run()
 * executes, not when the task is created.
 */
package cn.telmelin.com.telmelin;

class ProgressUpdater implements Runnable {

    final MainActivity activity;

    ProgressUpdater(MainActivity activity) {
        this.activity = activity;
    }

    public void run() {
        activity.waveView.setProgress(activity.ratio);
    }
}
