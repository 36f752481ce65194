package cn.telmelin.com.telmelin.event;

import eventbus.core.model.Event;

/**
 * An event about the network the traffic runs on, carrying a status code (NetworkUtil.postEvent
 * posts it). Status -1 means that network is lost, which ends a running speed test.
 */
public class TrafficListener extends Event {

    private final int status;

    public TrafficListener(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
