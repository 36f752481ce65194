/*
 * Loads flow rows for a date range on a background thread, then on the UI thread merges them per
 * uid, sorts them and puts them in the month screen's adapter. With no rows, the installed apps
 * are listed instead.
 */
package cn.telmelin.com.telmelin;

import android.os.AsyncTask;

import cn.telmelin.com.telmelin.storage.LocalStorage;
import cn.telmelin.com.telmelin.util.CommonUtil;

import java.util.List;

class DayFlowLoadTask extends AsyncTask<Integer, Void, List> {

    final MonthActivity activity;

    DayFlowLoadTask(MonthActivity activity) {
        this.activity = activity;
    }

    /**
     * range[0] and range[1] are the start and end passed to execute(). Fewer than two arguments
     * throws.
     */
    protected List doInBackground(Integer... range) {
        return LocalStorage.getInstance().queryFlows(range[0].intValue(), range[1].intValue(), false);
    }

    protected void onPostExecute(List list) {
        super.onPostExecute(list);
        List sorted = CommonUtil.sortFlows(activity.mergeByUid(list));
        activity.adapter.setDataList(sorted);
        activity.adapter.notifyDataSetChanged();
        // An empty merge result would leave the list blank, so installed apps fill it before the
        // adapter is refreshed again.
        if(sorted.size() == 0) {
            sorted.addAll(CommonUtil.getInstalledApps());
        }
        activity.adapter.setDataList(sorted);
        activity.adapter.notifyDataSetChanged();
    }
}
