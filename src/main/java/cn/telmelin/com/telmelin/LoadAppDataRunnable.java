package cn.telmelin.com.telmelin;

import java.util.List;

/**
 * Reload of MonthAppDataActivity's list after its switch changed: queried on this thread, shown on
 * the UI thread.
 */
class LoadAppDataRunnable implements Runnable {

    final MonthAppDataActivity activity;

    LoadAppDataRunnable(MonthAppDataActivity activity) {
        this.activity = activity;
    }

    public void run() {
        final List days = LoadAppDataTask.load(activity);
        activity.runOnUiThread(new Runnable() {
            public void run() {
                LoadAppDataTask.show(activity, days);
            }
        });
    }
}
