/*
 * Collects the rows of the activity's uid between its startDate and endDate and merges them into
 * one entry per date for MonthAppDataActivity's adapter. load and show are static so that
 * LoadAppDataRunnable shares them: load runs off the UI thread and show runs on it.
 */
package cn.telmelin.com.telmelin;

import android.os.AsyncTask;

import cn.telmelin.com.telmelin.bean.FlowData;
import cn.telmelin.com.telmelin.storage.LocalStorage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * First load of MonthAppDataActivity's list: the app's stored rows in the shown range, summed per
 * day, newest day first.
 */
class LoadAppDataTask extends AsyncTask<Void, Void, List> {

    final MonthAppDataActivity activity;

    LoadAppDataTask(MonthAppDataActivity activity) {
        this.activity = activity;
    }

    protected List doInBackground(Void... params) {
        return load(activity);
    }

    protected void onPostExecute(List days) {
        show(activity, days);
    }

    static List load(MonthAppDataActivity activity) {
        List rows = LocalStorage.getInstance().queryFlows(activity.startDate, activity.endDate, false);
        // The reverse-ordered TreeMap keeps one entry per date, largest date key first; for
        // example, rows dated 5, 3 and 5 give entry 5 (two rows merged) and then entry 3.
        Map days = new TreeMap(Collections.reverseOrder());
        for (Object o : rows) {
            FlowData row = (FlowData) o;
            if (row.uid != activity.uid)
                continue;
            FlowData day = (FlowData) days.get(row.date);
            days.put(row.date, day == null ? row : row.merge(day, row));
        }
        return new ArrayList(days.values());
    }

    static void show(MonthAppDataActivity activity, List days) {
        activity.adapter.setDataList(days);
        activity.adapter.notifyDataSetChanged();
    }
}
