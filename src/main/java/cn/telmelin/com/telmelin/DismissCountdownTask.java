package cn.telmelin.com.telmelin;

import java.util.TimerTask;

class DismissCountdownTask extends TimerTask {

    final FlowDialogActivity activity;

    /**
     * Decremented on every run, so the dialog closes on the sixth run, once this has fallen to 0.
     */
    private int             countdown = 5;

    DismissCountdownTask(FlowDialogActivity activity) {
        this.activity = activity;
    }

    public void run() {
        // Once the countdown has run out, close the dialog and stop the timer.
        if(countdown < 1 && activity.timer != null) {
            // Finishing is posted through a view because the timer does not run on the main
            // thread.
            activity.appNameView.post(new FinishActivityTask(this));
            cancel();
            activity.timer.cancel();
            activity.timer = null;
        }
        countdown--;
    }


}
