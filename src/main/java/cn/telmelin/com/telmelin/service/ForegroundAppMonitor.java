/*
 * Polls the foreground app once a second on a single-thread scheduler and reacts when it changes.
 * Each MonitorTask tick calls getForegroundPackage and passes the result to onForegroundChanged.
 * That method re-reads ProcessUtil.isAppForeground to switch TestService screen sync on mobile
 * networks. When the package differs, it may cache the package's uid, then shows or hides the
 * float window and notifies TestService. The singleton needs init(context) before start; stop
 * shuts the scheduler down and start builds a new one.
 */
package cn.telmelin.com.telmelin.service;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.util.LruCache;

import cn.telmelin.com.telmelin.GApplication;
import cn.telmelin.com.telmelin.storage.AppInfoStore;
import cn.telmelin.com.telmelin.util.FlowSettings;
import cn.telmelin.com.telmelin.util.LogUtil;
import cn.telmelin.com.telmelin.util.ProcessUtil;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ForegroundAppMonitor {

	/**
	 * Starts empty, so the first non-empty package seen counts as a change with an empty previous
	 * package.
	 */
	String currentPackage = "";
	Object lock = new Object();
	/**
	 * Values are the uids from AppInfoStore, keyed by package name; at most 30 packages are kept,
	 * and the least recently used is dropped first.
	 */
	LruCache usageCache = new UsageCache(this, 30);// 按包名缓存的统计值
	private Context context = null;
	private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	ActivityManager activityManager;
	private static boolean cacheEnabled = true;// 进程前台缓存是否开启

	private static ForegroundAppMonitor instance = new ForegroundAppMonitor();

	/**
	 * 返回缓存的统计值
	 */
	public Collection getCachedUsage() {
		// LruCache.snapshot copies the entries, so the returned collection does not follow later
		// puts; its order runs from least to most recently used.
		return usageCache.snapshot().values();
	}

	MonitorTask monitorTask = new MonitorTask(this);
	boolean active = false;

	void onForegroundChanged(String currentPack) {
		String oldPack = this.currentPackage;
		this.currentPackage = currentPack;
		boolean wasActive = active;
		// Recomputed on every tick; the TestService screen calls fire only on a transition, not
		// every second.
		active = ProcessUtil.isAppForeground(context);
		if (wasActive != active) {
			toggleTestService(active);
		}
		if (!currentPackage.equals(oldPack)) {
			if (cacheEnabled){
				loadUsageCount(currentPack);
			}
			onPackageChanged(oldPack, currentPackage);
		}
	}

	/**
	 * A package whose uid lookup gives 0 or less is not cached.
	 */
	private void loadUsageCount(String currentPack) {
		int uid = AppInfoStore.getInstance().getUid(currentPack);
		if (uid > 0) {
			usageCache.put(currentPack, uid);
		}
	}

	private void toggleTestService(boolean foreground) {
		if (GApplication.isMobileNetwork()) {
			if (foreground){
				TestService.requestScreenOnSync(context);
			} else {
				TestService.requestScreenOffSync(context);
			}
		}
	}

	/**
	 * 前台应用切换：在桌面且开启悬浮窗时显示悬浮窗，否则隐藏，并通知TestService
	 */
	private void onPackageChanged(String lastpkg, String currentpkg) {
		LogUtil.log("testservice", "pkg:" + currentpkg);
		boolean isHome = GApplication.homeLaunchers.contains(currentpkg);
		LogUtil.log("testservice", "isHome:" + isHome);
		boolean isfloatAble = FlowSettings.isFloatEnabled(GApplication.getContext());
		if (isHome && isfloatAble) {
			FloatService.showFloat(context);
		} else {
			FloatService.hideFloat(context);
		}
		TestService.requestTopTaskSync(context, lastpkg, currentpkg);
	}

	public String getForegroundPackage() {
		String pkg = "";
		try {
			pkg = GApplication.isLollipopOrLater ? getTopProcessName()
					: activityManager.getRunningTasks(1).get(0).topActivity.getPackageName();
		} catch (Exception e) {
		}
		return pkg;
	}

	public String getTopProcessName() {

		RunningAppProcessInfo currentInfo = null;
		Field field = null;
		try {
			// If the lookup fails, field stays null; getInt below then throws, the exception is
			// caught and state stays null, so no process matches.
			field = RunningAppProcessInfo.class.getDeclaredField("processState");
		} catch (Exception e) {
			e.printStackTrace();
		}

		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> appList = am.getRunningAppProcesses();

		for (RunningAppProcessInfo app : appList) {
			if (app.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				Integer state = null;
				try {
					state = field.getInt(app);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Only a foreground-importance process whose processState equals 2 is taken. The
				// first match wins, and an empty string is returned when none matches (a null
				// would stop the monitor's fixed-rate task in onForegroundChanged).
				if (state != null && state == 2) {
					currentInfo = app;
					break;
				}
			}
		}

		return currentInfo != null ? currentInfo.processName : "";
	}

	private ForegroundAppMonitor() { }
	boolean running = true;

	public void init(Context ctx) {
		this.context = ctx;
		activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		active = ProcessUtil.isAppForeground(ctx);
	}

	public void stop() {
		running = false;
		scheduler.shutdownNow();
	}

	public void start() {
		running = true;
		// A fresh executor is needed because the one shut down by stop rejects new tasks.
		scheduler = Executors.newScheduledThreadPool(1);
		schedule();
	}

	public static ForegroundAppMonitor getInstance() {
		return instance;
	}

	/**
	 * 每秒调度一次前台应用检测
	 */
	public synchronized void schedule() {
		// Period of one second, first run immediately; while stopped the call does nothing.
		if (running)
			scheduler.scheduleAtFixedRate(monitorTask, 0, 1, TimeUnit.SECONDS);
	}
}
