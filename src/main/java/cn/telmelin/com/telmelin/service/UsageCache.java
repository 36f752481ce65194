package cn.telmelin.com.telmelin.service;

import android.util.LruCache;

/**
 * LruCache keyed by package name, with uid values.
 */
class UsageCache extends LruCache {
	final ForegroundAppMonitor monitor;

	UsageCache(ForegroundAppMonitor monitor, int size) {
		super(size);
		this.monitor = monitor;
	}

	@Override
	protected void entryRemoved(boolean evicted, Object key, Object oldValue,
			Object newValue) {
		// Keys and values are cast to String and Integer, so other types in the cache throw
		// ClassCastException on removal.
		notifyEntryRemoved(evicted, (String) key, (Integer) oldValue,
				(Integer) newValue);
	}

	protected void notifyEntryRemoved(boolean evicted, String key,
			Integer oldValue, Integer newValue) {
		super.entryRemoved(evicted, key, oldValue, newValue);
	}

}
