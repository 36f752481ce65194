/*
 * One polling tick: reads the foreground package from the monitor and passes it to
 * onForegroundChanged.
 */
package cn.telmelin.com.telmelin.service;

class MonitorTask implements Runnable {
	final ForegroundAppMonitor monitor;

	MonitorTask(ForegroundAppMonitor monitor) {
		this.monitor = monitor;
	}

	@Override
	public void run() {
		String currentTopPkg = monitor.getForegroundPackage();
		monitor.onForegroundChanged(currentTopPkg);
	}
}
