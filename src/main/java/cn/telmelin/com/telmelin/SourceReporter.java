/*
 * Reports the main page's entry source, read from the launch intent's ":source" extra. A missing
 * extra reports 1.
 */
package cn.telmelin.com.telmelin;

import com.cm.kinfoc.report.MainPageReport;

class SourceReporter implements Runnable {

    final MainActivity activity;

    SourceReporter(MainActivity activity) {
        this.activity = activity;
    }

    public void run() {
        // Report where the main page was opened from.
        int uiSource = activity.getIntent().getIntExtra(":source", 1);
        (new MainPageReport()).setSource(uiSource).report();
    }
}
