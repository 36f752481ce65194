package cn.telmelin.com.telmelin;

import android.os.AsyncTask;

import cn.telmelin.com.telmelin.bean.CycleRange;
import cn.telmelin.com.telmelin.storage.LocalStorage;

import java.util.ArrayList;

class FlowListLoadTask extends AsyncTask {

    final MainActivity activity;

    FlowListLoadTask(MainActivity mainactivity) {
        activity = mainactivity;
    }

    /**
     * Raw AsyncTask: these bridges cast to the typed a() overloads, and the parameters are
     * ignored.
     */
    protected  Object doInBackground(Object aobj[]) {
        return a((Integer[]) null); // execute() passes an Object[]; the parameters are ignored
    }

    protected  void onPostExecute(Object obj) {
        a((ArrayList)obj);
    }

    /**
     * Background step: queries the current cycle with flag true, where MonthFlowTask passes false.
     */
    protected ArrayList a(Integer ainteger[]) {
        CycleRange cyclerange = activity.computeCycle();
        int i = cyclerange.start;
        int j = cyclerange.end;
        return LocalStorage.getInstance().queryFlows(i, j, true);
    }

    /**
     * Main-thread step: rows are merged per uid before the activity receives them.
     */
    protected void a(ArrayList arraylist) {
        super.onPostExecute(arraylist);
        ArrayList list = activity.mergeByUid(arraylist);
        activity.updateFlowList(list);
    }
}
