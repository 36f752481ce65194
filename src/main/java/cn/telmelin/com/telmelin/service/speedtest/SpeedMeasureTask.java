/*
 * Runs the measurement side of a speed test. onStart posts a start event and records the combined
 * rx and tx bytes of all uids. doLoop waits for the LatencyTask, then samples the traffic counter
 * to track current, peak and average speed and post progress events, ending the test once the
 * speed settles or 15 s pass. DownloadTasks register here and wait on isBaselineReady; the last
 * one removed stops this task, and onFinish posts the final event.
 */
package cn.telmelin.com.telmelin.service.speedtest;

import android.content.Context;

import cn.telmelin.com.telmelin.GApplication;
import cn.telmelin.com.telmelin.TrafficRepository;
import cn.telmelin.com.telmelin.service.FloatService;
import cn.telmelin.com.telmelin.bean.NET_STATUS;
import cn.telmelin.com.telmelin.event.SpeedTestEvent;
import cn.telmelin.com.telmelin.storage.AppInfoStore;
import cn.telmelin.com.telmelin.util.FlowSettings;

import java.util.ArrayList;

public class SpeedMeasureTask extends
		cn.telmelin.com.telmelin.service.speedtest.NetTask {

	ArrayList downloadTasks = new ArrayList();
	long speedSum = 0;
	double peakSpeed = 0.0D;
	double avgSpeed = 0.0D;
	long pingtime;
	double currentSpeed = 0.0D;
	long sampleCount = 0L;
	long startTime = 0L;
	long baseTraffic = 0L;
	long startBytes;
	volatile boolean baselineSet = false;
	private LatencyTask latencyTask;
	private NET_STATUS netStatus;

	@Override
	void onStart() {
		SpeedTestManager.getInstance().saveResult(SpeedTestEvent.newStartEvent());
		Context context = GApplication.getContext();
		baseTraffic = FlowSettings.getSavedTraffic(context);
		startTime = System.currentTimeMillis();
		speedSum = 0;
		sampleCount = 0;
		peakSpeed = 0.0D;
		avgSpeed = 0.0D;
		currentSpeed = 0.0D;
		netStatus = GApplication.getNetStatus();
		// 测速开始时的流量基数
		startBytes = TrafficRepository.getInstance().getRxBytes(AppInfoStore.getInstance().getAllUids())
				+ TrafficRepository.getInstance().getTxBytes(AppInfoStore.getInstance().getAllUids());
	}

	public void addDownloadTask(DownloadTask task) {
		if (task != null)
			synchronized (this) {
				downloadTasks.add(task);
				return;
			}
		else
			return;
	}

	public void removeDownloadTask(DownloadTask task) {
		if (task == null)
			return;
		synchronized (this) {
			downloadTasks.remove(task);
		}
		if (downloadTasks.size() == 0)
			stop();
	}

	private void measureSpeed(long milliseconds) {
		// 采样前后的流量计数
		long sendTraffic = FloatService.getTotalTrafficBytes();
		long startTime = System.currentTimeMillis();
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		long endTraffic = FloatService.getTotalTrafficBytes();
		long endTime = System.currentTimeMillis();
		double sec = (endTime - startTime) / 1000d;
		// A zero elapsed time returns without counting a sample, so the next call takes the 200 ms
		// first-sample path again.
		if (sec == 0)
			return;
		// Example: the counter rising by 40,000 over 0.2 s gives 200,000 per second.
		currentSpeed = (endTraffic - sendTraffic) / sec;
		sampleCount++;
		if (currentSpeed > peakSpeed)
			peakSpeed = currentSpeed;
		speedSum += currentSpeed;
		// speedSum is a long, so += drops the fraction and the division is integer: samples
		// 100,000.6 and 200,000.9 give a sum of 300,000 and an average of 150,000.0.
		avgSpeed = speedSum / sampleCount;
	}

	@Override
	public void doLoop() {
		if (!latencyTask.isFinished()) {
			try {
				Thread.sleep(20L);
			} catch (InterruptedException interruptedexception) {
				interruptedexception.printStackTrace();
			}
			return;
		}
		if (sampleCount == 0L) {
			// Setting the baseline releases the DownloadTasks waiting in doLoop, so downloads
			// start around this first 200 ms sample.
			baselineSet = true;
			pingtime = latencyTask.getLatency();
			measureSpeed(200L);
		} else {
			measureSpeed(1000L);
		}
		if (currentSpeed > 0.0D) {
			SpeedTestManager.getInstance().saveResult(
					new SpeedTestEvent(currentSpeed, peakSpeed, avgSpeed, 0L));
		}
		if (sampleCount % 3L == 0L && avgSpeed != 0.0D) {
			// Checked on every third sample: average 100,000 and current 120,000 give 0.2 times 10
			// = 2, below 3, so the test ends once current is within 30% of the average.
			double rate = Math.abs(currentSpeed - avgSpeed) / avgSpeed * 10d;
			if (rate < 3D) {
				// 速度稳定时结束测试，WiFi下同时停止本任务
				SpeedTestManager.getInstance().stop();
				if (GApplication.getNetStatus() == NET_STATUS.WIFI)
					stop();
			}
		}
		if (System.currentTimeMillis() - startTime > 15000)
			SpeedTestManager.getInstance().stop();
	}

	@Override
	void onFinish() {
		// pingtime is 0 or less when the loop ended before the first sample or the measured
		// latency was not positive; the test is then stopped at once without waiting for
		// downloads.
		if (pingtime > 0) {
			// 等待下载任务结束，最多约15秒
			for (int i = 0; downloadTasks.size() > 0 && i < 30; i++) {
				try {
					Thread.sleep(500L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} else {
			SpeedTestManager.getInstance().stop();
		}
		Context context = GApplication.getContext();
		long totalTraffic = FlowSettings.getSavedTraffic(context);
		long endBytes = TrafficRepository.getInstance().getRxBytes(AppInfoStore.getInstance().getAllUids())
				+ TrafficRepository.getInstance().getTxBytes(AppInfoStore.getInstance().getAllUids());
		// Example: 5,000,000 bytes at start and 7,500,000 at end give 2,500,000 used, which is
		// reported and subtracted from the saved total.
		long usedTraffic = (endBytes - startBytes);
		long remainTraffic = totalTraffic - usedTraffic;
		SpeedTestEvent result = SpeedTestEvent.newFinishedEvent(currentSpeed, peakSpeed, avgSpeed, pingtime, System.currentTimeMillis() - startTime,
				usedTraffic, netStatus);
		SpeedTestManager.getInstance().saveResult(result);
		FlowSettings.saveTraffic(context, remainTraffic > baseTraffic ? remainTraffic : baseTraffic);
		FlowSettings.saveTraffic(context, baseTraffic);
	}

	public boolean isBaselineReady() {
		return baselineSet;
	}

	public void setLatencyTask(LatencyTask task) {
		latencyTask = task;
	}
}
