/*
 * Takes one latency reading: doLoop only stops the task, so NetTask.run exits after one pass and
 * onFinish stores NetworkUtil's result in a volatile field that SpeedMeasureTask reads.
 */
package cn.telmelin.com.telmelin.service.speedtest;

import cn.telmelin.com.telmelin.util.NetworkUtil;

public class LatencyTask extends NetTask {

	volatile long latency;

	LatencyTask() {
	}

	@Override
	void onFinish() {
		// 系统属性 speedtest.latency.host 可把两个默认地址换成本机地址
		String host = System.getProperty("speedtest.latency.host");
		latency = NetworkUtil.measureLatency(host != null ? new String[] { host } : new String[] { "http://www.baidu.com",
				"http://www.bing.com" });
	}

	public long getLatency() {
		return latency;
	}

	@Override
	void doLoop() {
		stop();
	}
}
