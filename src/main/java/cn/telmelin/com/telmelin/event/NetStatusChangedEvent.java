package cn.telmelin.com.telmelin.event;

import cn.telmelin.com.telmelin.bean.NET_STATUS;
import eventbus.core.model.Event;

/**
 * Posted by GApplication.setNetStatus with the status before and after the change.
 */
public class NetStatusChangedEvent extends Event {

    public final NET_STATUS oldStatus;
    public final NET_STATUS newStatus;

    public NetStatusChangedEvent(NET_STATUS oldStatus, NET_STATUS newStatus) {
        this.oldStatus = oldStatus;
        this.newStatus = newStatus;
    }
}
