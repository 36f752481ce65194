package cn.telmelin.com.telmelin;

import android.view.View;

class MonthCardClickListener implements android.view.View.OnClickListener {

    final MainActivity activity;

    MonthCardClickListener(MainActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        //Click the card which is used to display the month consume.
        activity.reporter.setClickType(3).report();
        // Click type 3 marks the month card; day uses 2, firewall 4, speed test 7.
        MonthActivity.start(activity, 1);
        activity.reportEvent("Click_Consume_Card_Month");
    }
}
