/*
 * Totals the bytes used in the current cycle on a background thread. It stores the result in
 * MainActivity's static monthFlow, then refreshes the month text.
 */
package cn.telmelin.com.telmelin;

import android.os.AsyncTask;

import cn.telmelin.com.telmelin.bean.CycleRange;
import cn.telmelin.com.telmelin.bean.FlowData;
import cn.telmelin.com.telmelin.storage.LocalStorage;

import java.util.Iterator;
import java.util.List;

class MonthFlowTask extends AsyncTask<Void, Void, Long> {

	final MainActivity	activity;

	MonthFlowTask(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * Sums getTotalBytes() over the current cycle's rows; a null or empty result gives 0. Rows of 100
	 * and 250 give 350.
	 */
	protected Long doInBackground(Void... params) {
		CycleRange cyclerange = activity.computeCycle();
		// False matches the flag used by the day-range load, unlike the true used by the main list
		// load.
		List flows = LocalStorage.getInstance().queryFlows(cyclerange.start, cyclerange.end, false);
		if (flows != null && flows.size() != 0) {
			long totalFlow = 0;

			FlowData flowData;
			for (Iterator iterator = flows.iterator(); iterator.hasNext();) {
				flowData = (FlowData) iterator.next();
				totalFlow = totalFlow + flowData.getTotalBytes();
			}

			return totalFlow;
		} else {
			return 0L;
		}
	}

	protected void onPostExecute(Long totalFlow) {
		super.onPostExecute(totalFlow);
		// monthFlow is static, so updateMonthText() reads it without an instance, and the value
		// outlives this task's activity.
		MainActivity.monthFlow = totalFlow.longValue();
		MainActivity.updateMonthText();
	}
}
