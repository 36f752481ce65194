package cn.telmelin.com.telmelin;

import android.os.AsyncTask;

import cn.telmelin.com.telmelin.storage.LocalStorage;

import java.util.List;
import java.util.Map;

class MonthAppLoadTask extends AsyncTask {

    final MonthActivity activity;

    MonthAppLoadTask(MonthActivity monthactivity) {
        activity = monthactivity;
    }

    protected  Object doInBackground(Object aobj[]) {
        return a((Void[])aobj);
    }

    protected  void onPostExecute(Object obj) {
        a((Map)obj);
    }

    /**
     * Background step: loads every stored flow, not one cycle, and groups it before the
     * main-thread step shows it.
     */
    protected Map a(Void avoid[]) {
        List list = LocalStorage.getInstance().queryAllFlows();
        return activity.groupByHour(list);
    }

    protected void a(Map map) {
        super.onPostExecute(map);
        activity.showData(map);
    }
}
