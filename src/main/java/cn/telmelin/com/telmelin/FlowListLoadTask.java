/*
 * Queries the current cycle's flows on a background thread. Then, on the UI thread, it merges them
 * per uid and hands them to the main activity's list.
 */
package cn.telmelin.com.telmelin;

import android.os.AsyncTask;

import cn.telmelin.com.telmelin.bean.CycleRange;
import cn.telmelin.com.telmelin.storage.LocalStorage;

import java.util.ArrayList;

class FlowListLoadTask extends AsyncTask<Void, Void, ArrayList> {

    final MainActivity activity;

    FlowListLoadTask(MainActivity activity) {
        this.activity = activity;
    }

    protected ArrayList doInBackground(Void... params) {
        // The cycle bounds are computed at run time, so each run uses the range current at that
        // moment.
        CycleRange cyclerange = activity.computeCycle();
        return LocalStorage.getInstance().queryFlows(cyclerange.start, cyclerange.end, true);
    }

    protected void onPostExecute(ArrayList flows) {
        super.onPostExecute(flows);
        // Merging happens after the query, on the UI thread, so rows sharing a uid are combined
        // before display.
        activity.updateFlowList(activity.mergeByUid(flows));
    }
}
