/*
 * LruCache of package name to Integer, limited to size entries; entryRemoved only calls the base
 * method, so removal triggers nothing else.
 */
package cn.telmelin.com.telmelin.service;

import android.util.LruCache;

class UsageCache extends LruCache<String, Integer> {
	final ForegroundAppMonitor monitor;

	UsageCache(ForegroundAppMonitor monitor, int size) {
		super(size);
		this.monitor = monitor;
	}

	@Override
	protected void entryRemoved(boolean evicted, String key,
			Integer oldValue, Integer newValue) {
		super.entryRemoved(evicted, key, oldValue, newValue);
	}

}
