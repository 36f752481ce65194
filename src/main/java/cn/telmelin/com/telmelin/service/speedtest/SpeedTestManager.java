/*
 * Starts and stops a speed test as a singleton. start sizes a fixed pool by network type and
 * submits one SpeedMeasureTask, one LatencyTask and DownloadTasks for the remaining threads, each
 * registered with the measure task. stop interrupts the pool and stops each listed task.
 * saveResult tags and posts events on the EventBus, and getSizeLevel buckets a value against a
 * threshold table.
 */
package cn.telmelin.com.telmelin.service.speedtest;

import cn.telmelin.com.telmelin.GApplication;
import cn.telmelin.com.telmelin.bean.NET_STATUS;
import cn.telmelin.com.telmelin.service.TestService;
import eventbus.core.EventBus;
import eventbus.core.model.Event;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SpeedTestManager {

	boolean running;
	ExecutorService cachedThreadPool;
	ArrayList tasks;
	private static volatile SpeedTestManager instance = null;
	static String downloadTag = "download";
	static long smallKStandard[] = { 2048L, 5120L, 10240L, 15360L, 20480L };
	static long kStandard[] = { 10240L, 20480L, 51200L, 102400L, 0x100000L };
	static long [] mStandard = { 0x7d000L,	0xc8000L, 0x100000L, 0x300000L,	0x500000L };
	static long speedStandard[] = { 0L, 51200L, 102400L,204800L, 0x7d000L };
    static long[] mBigStandard = { 0x7d000L, 0xc8000L, 0x100000L, 0x300000L, 0x500000L };
	
	/** 构造方法，初始化任务列表 */
	private SpeedTestManager() {
		cachedThreadPool = null;
		tasks = null;
		running = false;
		tasks = new ArrayList();
	}

	/**构建单例*/
	public static SpeedTestManager getInstance() {
		if (instance == null)
			synchronized (SpeedTestManager.class) {
				if (instance == null)
					instance = new SpeedTestManager();
			}
		return instance;
	}

	/**
	 * 进入继续测试之前，停止上一次的测试
	 */
	public void start() {
		if (running) {
			stop();
		}
		running = true;
		int threadSize = getThreadCount();//根据当前网络环境获取线程数
		// The pool has one thread per submitted task, so all run at once and the measure task's
		// wait loop can see the latency task finish.
		cachedThreadPool = Executors.newFixedThreadPool(threadSize);
		String fileUrls[] = { //测速下载地址，系统属性 speedtest.url 可改指本机
				System.getProperty("speedtest.url", "http://dl.cm.ksmobile.com/static/res/14/b1/testspeed528.apk") };
		
		
		SpeedMeasureTask measureTask = new SpeedMeasureTask();
		LatencyTask latencyTask = new LatencyTask();
		measureTask.setLatencyTask(latencyTask);
		cachedThreadPool.submit(measureTask);
		cachedThreadPool.submit(latencyTask);
		// The measure task is not added to tasks, so stop() reaches it only through the download
		// tasks, whose onFinish removes them from it.
		tasks.add(latencyTask);
		int startIndex = (new Random()).nextInt(fileUrls.length);//随机选择起始url，两个线程留给测速和延迟任务
		// threadSize counts the measure and latency tasks, so 11 threads give 9 downloads, 4 give
		// 2 and 3 give 1.
		for (int i = 0; i < threadSize - 2; i++) {
			// With n URLs, task i uses index (start + i) mod n; the list here has one entry, so
			// every download gets it.
			int urlIndex = startIndex % fileUrls.length;
			DownloadTask task = new DownloadTask(fileUrls[urlIndex],
					getConnectionCount(),//下载连接数
					measureTask);
			cachedThreadPool.submit(task);
			tasks.add(0, task);
			measureTask.addDownloadTask(task);
			startIndex = urlIndex + 1;
		}
		cachedThreadPool.shutdown();
	}

	public void stop() {
		if (running) {
			if (cachedThreadPool != null)
				cachedThreadPool.shutdownNow();
			if (tasks.size() > 0) {
				// The loop body is empty; each iteration calls stop() on the next task in its
				// update clause.
				for (Iterator iterator = tasks.iterator(); iterator.hasNext(); ((NetTask) iterator
						.next()).stop())
					;
				tasks.clear();
			}
		}
		// Runs even when nothing was running, so the measure task's repeated calls after 15 s only
		// reset these fields.
		cachedThreadPool = null;
		running = false;
	}

	/**
	 * 根据网络类型返回测速线程数：4G/WiFi 11，3G 4，其他 3
	 */
	public int getThreadCount() {
		int connectionCount;
		NET_STATUS currentNetStatus = GApplication.getNetStatus();
		if (currentNetStatus.getSupType() == NET_STATUS.MOBILE_STATUS._4G || currentNetStatus == NET_STATUS.WIFI)
			connectionCount = 11;
		else if (currentNetStatus.getSupType() == NET_STATUS.MOBILE_STATUS._3G)
			connectionCount = 4;
		else
			connectionCount = 3;
		return connectionCount;
	}

	/**
	 * 连接数
	 */
	public int getConnectionCount() {
		int connectionCount;
		NET_STATUS currentNetStatus = GApplication.getNetStatus();
		// Passed to each DownloadTask as its weight: 3 on 4G or WiFi, 2 on 3G, 1 otherwise.
		if (currentNetStatus.getSupType() == NET_STATUS.MOBILE_STATUS._4G || currentNetStatus == NET_STATUS.WIFI)
			connectionCount = 3;
		else if (currentNetStatus.getSupType() == NET_STATUS.MOBILE_STATUS._3G)
			connectionCount = 2;
		else
			connectionCount = 1;
		return connectionCount;
	}

	/**
	 * 设置标签并发布结果事件
	 */
	protected void saveResult(Event result) {
		// Each event, whether start, progress or finish, is tagged with TestService.uiTag before
		// posting.
		result.setTag(TestService.uiTag);
		EventBus.getInstance().post(result);
	}

	    public static int getSizeLevel(NET_STATUS currentStatus, long traffic)
		    {
		        long standard[] = getStandard(currentStatus);
		        // Zero traffic gives 0. Otherwise the scan runs from the top: with speedStandard, 150000
		        // first exceeds 102400 at index 2, giving 3. Values up to standard[1] give 1, and
		        // standard[0] is never compared.
		        if(traffic != 0L)
		        {
		            // Results range from 0 to standard.length, here 5; a value above the last
		            // threshold returns 5.
		            for(int i = standard.length - 1; i > 0; i--)
		                if(traffic > standard[i])
		                    return i + 1;
		            return 1;
		        } else
		        {
		            return 0;
		        }
		    }

	    private static long[] getStandard(NET_STATUS s)
	    {
	        // Every branch returns speedStandard.
	        switch(s)
	        {
	        case WIFI:
	            return speedStandard;

	        case MOBILE:
	            switch(GApplication.getNetStatus().getSupType())
	            {
	            case UNKNOW:
	            case NO:
	                return speedStandard;

	            case _2G:
	                return speedStandard;

	            case _3G:
	                return speedStandard;

	            case _4G:
	                return speedStandard;
	            }
	            return speedStandard;

	        case NO:
	            return speedStandard;
	        }
	        return speedStandard;
	    }
}
