package cn.telmelin.com.telmelin;

import android.os.AsyncTask;

import cn.telmelin.com.telmelin.bean.FlowData;
import cn.telmelin.com.telmelin.storage.LocalStorage;
import cn.telmelin.com.telmelin.util.CommonUtil;
import cn.telmelin.com.telmelin.util.FlowSettings;

import java.util.Iterator;
import java.util.List;

class TotalFlowTask extends AsyncTask {

    final MainActivity activity;

    TotalFlowTask(MainActivity mainactivity) {
        activity = mainactivity;
    }

    protected  Object doInBackground(Object aobj[]) {
        return a((Void[]) null); // execute() passes an Object[]; the parameters are ignored
    }

    protected  void onPostExecute(Object obj) {
        a((Long)obj);
    }

    /**
     * Sums getTotalBytes() over today's rows; a null or empty result gives 0. Rows of 100 and 250 give
     * 350.
     */
    protected Long a(Void avoid[]) {
        List flows = LocalStorage.getInstance().queryTodayFlows();
        long l = 0L;
        if(flows != null && flows.size() != 0) {
            FlowData flowdata;
            // The update clause adds each row after the body has fetched it, so every row is
            // counted exactly once.
            for(Iterator iterator = flows.iterator(); iterator.hasNext(); l += flowdata.getTotalBytes())
                flowdata = (FlowData)iterator.next();
            
            } else {
                l = 0L;
            }
        
        return Long.valueOf(l);
    }

    /**
     * Main thread: the static dayFlow must be set before updateDayText reads it.
     */
    protected void a(Long long1) {
        super.onPostExecute(long1);
        MainActivity.dayFlow = long1.longValue();
        MainActivity.updateDayText();
        // With neither a plan nor a data limit, the remaining text shows today's usage instead.
        if(!FlowSettings.isPlanConfigured(activity) && !FlowSettings.isSimSet(activity))
        {
            // formatSize returns the number and the unit separately for the two views.
            String as[] = CommonUtil.formatSizeParts(long1.longValue(), true);
            activity.remainText.setText(as[0]);
            activity.remainSuffixText.setText(as[1]);
        }
    }
}
