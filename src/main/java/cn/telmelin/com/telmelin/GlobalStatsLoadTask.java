/*
 * Reads the pending count and the traffic counters from local storage into static fields of
 * GApplication. Both queries run on whatever thread calls run().
 */
package cn.telmelin.com.telmelin;

import cn.telmelin.com.telmelin.storage.LocalStorage;

class GlobalStatsLoadTask implements Runnable {

    final MainActivity activity;

    GlobalStatsLoadTask(MainActivity activity) {
        this.activity = activity;
    }

    public void run() {
        GApplication.pendingCount = LocalStorage.getInstance().queryPendingCount();
        GApplication.trafficCounter = LocalStorage.getInstance().queryTrafficCounters();
    }
}
