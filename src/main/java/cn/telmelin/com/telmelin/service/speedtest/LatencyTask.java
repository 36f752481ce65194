package cn.telmelin.com.telmelin.service.speedtest;

import cn.telmelin.com.telmelin.util.NetworkUtil;

public class LatencyTask extends NetTask {

	volatile long latency;

	LatencyTask() {
	}

	/**
	 * doLoop stops on its first pass, so latency is measured once here. Readers check isFinished
	 * before getLatency.
	 */
	@Override
	void onFinish() {
		latency = NetworkUtil.measureLatency(new String[] { "http://www.baidu.com",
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
