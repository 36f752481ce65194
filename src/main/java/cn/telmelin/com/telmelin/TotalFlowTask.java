/*
 * Totals today's bytes on a background thread, stores the total in MainActivity's static dayFlow,
 * and refreshes the day text. When neither a plan nor a SIM is configured, the same total also
 * fills the remaining-data text and its suffix.
 */
package cn.telmelin.com.telmelin;

import android.os.AsyncTask;

import cn.telmelin.com.telmelin.bean.FlowData;
import cn.telmelin.com.telmelin.storage.LocalStorage;
import cn.telmelin.com.telmelin.util.CommonUtil;
import cn.telmelin.com.telmelin.util.FlowSettings;

import java.util.Iterator;
import java.util.List;

class TotalFlowTask extends AsyncTask<Void, Void, Long> {

    final MainActivity activity;

    TotalFlowTask(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Sums getTotalBytes() over today's rows; a null or empty result gives 0. Rows of 100 and 250 give
     * 350.
     */
    protected Long doInBackground(Void... params) {
        List flows = LocalStorage.getInstance().queryTodayFlows();
        long total = 0L;
        if(flows != null && flows.size() != 0) {
            FlowData flowdata;
            // The sum is done in the loop's update clause, which runs after the body fetches each
            // row. For example, rows of 100 and 250 give 350.
            for(Iterator iterator = flows.iterator(); iterator.hasNext(); total += flowdata.getTotalBytes())
                flowdata = (FlowData)iterator.next();
            
            } else {
                total = 0L;
            }
        
        return Long.valueOf(total);
    }

    protected void onPostExecute(Long todayFlow) {
        super.onPostExecute(todayFlow);
        MainActivity.dayFlow = todayFlow.longValue();
        MainActivity.updateDayText();
        // The remaining-data views are only overwritten here when both the plan and SIM settings
        // are unset; otherwise they are left as they are.
        if(!FlowSettings.isPlanConfigured(activity) && !FlowSettings.isSimSet(activity))
        {
            // sizeParts[0] goes to the main remaining text and sizeParts[1] to its suffix view.
            String sizeParts[] = CommonUtil.formatSizeParts(todayFlow.longValue(), true);
            activity.remainText.setText(sizeParts[0]);
            activity.remainSuffixText.setText(sizeParts[1]);
        }
    }
}
