package cn.telmelin.com.telmelin.event;

import cn.telmelin.com.telmelin.bean.NET_STATUS;
import cn.telmelin.com.telmelin.bean.UidTrafficData;
import eventbus.core.model.Event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Per-uid traffic of the last timePassed ms on network net, posted by TestService on each poll.
 */
public class TrafficEvent extends Event {

    public final NET_STATUS net;
    public final List<UidTrafficData> list;
    public final long timePassed;

    public TrafficEvent(NET_STATUS net, List<UidTrafficData> list, long timePassed) {
        this.net = net;
        this.list = list;
        this.timePassed = timePassed;
    }

    /**
     * The n fastest uids, fastest first. Entries without traffic (speed 0) are left out, so an
     * idle window gives an empty list.
     */
    public List<UidTrafficData> getTopApps(int n) {
        List<UidTrafficData> top = new ArrayList<UidTrafficData>();
        if (list != null) {
            for (UidTrafficData data : list) {
                if (data != null && data.getSpeed() > 0) {
                    top.add(data);
                }
            }
        }
        Collections.sort(top, new Comparator<UidTrafficData>() {
            @Override
            public int compare(UidTrafficData a, UidTrafficData b) {
                return Double.compare(b.getSpeed(), a.getSpeed());
            }
        });
        return top.size() > n ? new ArrayList<UidTrafficData>(top.subList(0, n)) : top;
    }
}
