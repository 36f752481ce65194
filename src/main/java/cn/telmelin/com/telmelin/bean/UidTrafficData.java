package cn.telmelin.com.telmelin.bean;

import java.util.Calendar;

import cn.telmelin.com.telmelin.util.CommonUtil;

/**
 * Bytes one uid sent and received in a window of duration ms (TrafficRepository), or one stored
 * hourly row read back by LocalStorage.queryAllFlows.
 */
public class UidTrafficData {
    public int uid;
    public long rxBytes;
    public long txBytes;
    /** Length of the window in ms, for getSpeed. */
    public long duration;
    /** When the traffic was marked (ms); it files the traffic under a date and hour. */
    public long timetag;
    /** Network that carried the traffic and the app on top meanwhile (buildMark). */
    public NET_STATUS net = NET_STATUS.NO;
    public String topPkg;
    public boolean foreground;

    /** For stored rows: date key (yyyyMMdd) and hour of day; mobile bytes of the row. */
    public int date;
    public int hour;
    public long mobileBytes;

    public UidTrafficData() {
    }

    public UidTrafficData(int uid, long rxBytes, long txBytes, long duration) {
        this.uid = uid;
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
        this.duration = duration;
    }

    /**
     * Marks the traffic with the network that carried it and the app that was on top: it counts
     * as foreground traffic when this uid is that app's.
     */
    public void buildMark(NET_STATUS net, String topPkg, int topUid) {
        this.net = net;
        this.topPkg = topPkg;
        this.foreground = topUid > 0 && topUid == uid;
    }

    public long total() {
        return rxBytes + txBytes;
    }

    /** Mobile bytes: the stored row's, or the window's when it was carried by mobile. */
    public long mobTotal() {
        if (date != 0) {
            return mobileBytes;
        }
        return net == NET_STATUS.MOBILE ? total() : 0;
    }

    /** Bytes per second over the window; 0 without a duration. */
    public Double getSpeed() {
        if (duration <= 0) {
            return 0d;
        }
        return total() * 1000d / duration;
    }

    /**
     * The key the month screen pages rows by: the month key (CommonUtil.getMonthKey) of the
     * billing cycle holding the row's date; for an unstored window, that of its timetag.
     */
    public int getMonthKey() {
        int key = date;
        if (key == 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(timetag);
            key = CommonUtil.toDateKey(cal);
        }
        return CommonUtil.getCycleOf(key).start;
    }
}
