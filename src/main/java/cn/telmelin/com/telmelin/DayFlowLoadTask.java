package cn.telmelin.com.telmelin;

import android.os.AsyncTask;

import cn.telmelin.com.telmelin.storage.LocalStorage;
import cn.telmelin.com.telmelin.util.CommonUtil;

import java.util.List;

class DayFlowLoadTask extends AsyncTask {

    final MonthActivity activity;

    DayFlowLoadTask(MonthActivity monthactivity) {
        activity = monthactivity;
    }

    protected  Object doInBackground(Object aobj[]) {
        return a((Integer[])aobj);
    }

    protected  void onPostExecute(Object obj) {
        a((List)obj);
    }

    /**
     * Expects two Integers, start then end, passed straight to queryFlows with flag false.
     */
    protected List a(Integer ainteger[]) {
        return LocalStorage.getInstance().queryFlows(ainteger[0].intValue(), ainteger[1].intValue(), false);
    }

    /**
     * Main-thread step: rows are merged per uid and sorted before they are shown.
     */
    protected void a(List list) {
        super.onPostExecute(list);
        List list1 = activity.mergeByUid(list);
        List list2 = CommonUtil.sortFlows(list1);
        activity.adapter.setDataList(list2);
        activity.adapter.notifyDataSetChanged();
        // The placeholder rows are added in place to a list the adapter already holds, so
        // sortFlows must return a mutable list.
        if(list2.size() == 0) {
            List list3 = CommonUtil.getInstalledApps();
            list2.addAll(list3);
        }
        activity.adapter.setDataList(list2);
        activity.adapter.notifyDataSetChanged();
    }
}
