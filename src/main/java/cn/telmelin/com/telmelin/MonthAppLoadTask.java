/*
 * Reads every stored flow and groups the rows by month on a background thread. It then gives the
 * map to the month activity's showData() on the UI thread.
 */
package cn.telmelin.com.telmelin;

import android.os.AsyncTask;

import cn.telmelin.com.telmelin.storage.LocalStorage;

import java.util.Map;

class MonthAppLoadTask extends AsyncTask<Void, Void, Map> {

    final MonthActivity activity;

    MonthAppLoadTask(MonthActivity activity) {
        this.activity = activity;
    }

    protected Map doInBackground(Void... params) {
        return activity.groupByMonth(LocalStorage.getInstance().queryAllFlows());
    }

    protected void onPostExecute(Map map) {
        super.onPostExecute(map);
        activity.showData(map);
    }
}
