package cn.telmelin.com.telmelin;

import android.os.AsyncTask;

import cn.telmelin.com.telmelin.bean.CycleRange;
import cn.telmelin.com.telmelin.bean.FlowData;
import cn.telmelin.com.telmelin.storage.LocalStorage;

import java.util.Iterator;
import java.util.List;

class MonthFlowTask extends AsyncTask {

	final MainActivity	activity;

	MonthFlowTask(MainActivity mainactivity) {
		activity = mainactivity;
	}

	protected  Object doInBackground(Object aobj[]) {
		return a((Void[]) null); // execute() passes an Object[]; the parameters are ignored
	}

	protected  void onPostExecute(Object obj) {
		a((Long) obj);
	}

	/**
	 * Sums getTotalBytes() over the current cycle's rows; a null or empty result gives 0. Rows of 100
	 * and 250 give 350.
	 */
	protected Long a(Void avoid[]) {
		CycleRange cyclerange;
		cyclerange = activity.computeCycle();
		int i, j;
		i = cyclerange.start;
		j = cyclerange.end;
		List l = LocalStorage.getInstance().queryFlows(i, j, false);
		if (l != null && l.size() != 0) {
			long totalFlow = 0;

			FlowData flowData;
			for (Iterator iterator = l.iterator(); iterator.hasNext();) {
				flowData = (FlowData) iterator.next();
				totalFlow = totalFlow + flowData.getTotalBytes();
			}

			return totalFlow;
		} else {
			return 0L;
		}
	}

	protected void a(Long totalFlow) {
		super.onPostExecute(totalFlow);
		// The static monthFlow must be set before updateMonthText reads it.
		MainActivity.monthFlow = totalFlow.longValue();
		MainActivity.updateMonthText();
	}
}
