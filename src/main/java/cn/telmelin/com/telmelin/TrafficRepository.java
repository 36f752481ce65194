package cn.telmelin.com.telmelin;

import android.net.TrafficStats;

import cn.telmelin.com.telmelin.bean.UidTrafficData;
import cn.telmelin.com.telmelin.storage.AppInfoStore;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Per-uid byte counters from TrafficStats, handed out as deltas since the last read. Accounting
 * (getTrafficSince) and the speed polls (getRecentTraffic) keep separate last reads, so polling
 * never takes traffic away from what is stored. The first read of a uid starts from the counters
 * seen when the repository was created, or from 0 for a uid that was not installed then.
 */
public class TrafficRepository {

    private static TrafficRepository instance;

    /** uid -> {rx, tx} at the last read. */
    private final Map<Integer, long[]> accountBase = new HashMap<Integer, long[]>();
    private final Map<Integer, long[]> speedBase = new HashMap<Integer, long[]>();

    public static synchronized TrafficRepository getInstance() {
        if (instance == null) {
            instance = new TrafficRepository();
        }
        return instance;
    }

    private TrafficRepository() {
        for (Integer uid : AppInfoStore.getInstance().getAllUids()) {
            long[] now = {rx(uid), tx(uid)};
            accountBase.put(uid, now);
            speedBase.put(uid, now.clone());
        }
    }

    /** TrafficStats answers UNSUPPORTED (-1) for uids it does not count; that reads as 0. */
    private static long rx(int uid) {
        return Math.max(0, TrafficStats.getUidRxBytes(uid));
    }

    private static long tx(int uid) {
        return Math.max(0, TrafficStats.getUidTxBytes(uid));
    }

    /**
     * Traffic of each uid since the last accounting read, over a window of duration ms; uids
     * without traffic are left out.
     */
    public synchronized Map<Integer, UidTrafficData> getTrafficSince(long duration) {
        return readDeltas(accountBase, duration);
    }

    /** A top-app switch reads the same accounting deltas. */
    public Map<Integer, UidTrafficData> getTrafficSinceTopTask(long duration) {
        return getTrafficSince(duration);
    }

    /** Traffic of each uid since the last speed poll, duration ms ago. */
    public synchronized Map<Integer, UidTrafficData> getRecentTraffic(long duration) {
        return readDeltas(speedBase, duration);
    }

    private Map<Integer, UidTrafficData> readDeltas(Map<Integer, long[]> base, long duration) {
        Map<Integer, UidTrafficData> result = new HashMap<Integer, UidTrafficData>();
        Set<Integer> uids = new HashSet<Integer>(AppInfoStore.getInstance().getAllUids());
        uids.addAll(base.keySet());
        for (Integer uid : uids) {
            long[] now = {rx(uid), tx(uid)};
            long[] last = base.get(uid);
            base.put(uid, now);
            // Counters that went backwards were reset (reboot): all of the new count is new.
            long drx = last == null || now[0] < last[0] ? now[0] : now[0] - last[0];
            long dtx = last == null || now[1] < last[1] ? now[1] : now[1] - last[1];
            if (drx + dtx > 0) {
                result.put(uid, new UidTrafficData(uid, drx, dtx, duration));
            }
        }
        return result;
    }

    /** Bytes received by the given uids since boot. */
    public long getRxBytes(Collection<Integer> uids) {
        long sum = 0;
        for (Integer uid : uids) {
            sum += rx(uid);
        }
        return sum;
    }

    /** Bytes sent by the given uids since boot. */
    public long getTxBytes(Collection<Integer> uids) {
        long sum = 0;
        for (Integer uid : uids) {
            sum += tx(uid);
        }
        return sum;
    }
}
