package cn.telmelin.com.telmelin.bean;

import java.io.Serializable;

/**
 * Stored traffic of one app (uid, package): one hourly or daily row from LocalStorage, or the sum
 * of several. The total is its own figure: the counter setters keep it in step, setTotalBytes sets
 * it directly. Foreground bytes are the total less the background bytes.
 */
public class FlowData implements Serializable {
    public int uid;
    public String pkg;
    /** Date key (yyyyMMdd) and hour of the row; 0 for sums and placeholders. */
    public int date;
    public int hour;

    private long mobileRx;
    private long mobileTx;
    private long wifiRx;
    private long wifiTx;
    private long backFlow;
    private long total;

    public FlowData() {
    }

    public FlowData(int uid, String pkg) {
        this.uid = uid;
        this.pkg = pkg;
    }

    public String getPackageName() {
        return pkg;
    }

    /** The date key as text, e.g. "20250315". */
    public String getDate() {
        return String.valueOf(date);
    }

    public long getMobileRx() {
        return mobileRx;
    }

    public void setMobileRx(long v) {
        total += v - mobileRx;
        mobileRx = v;
    }

    public long getMobileTx() {
        return mobileTx;
    }

    public void setMobileTx(long v) {
        total += v - mobileTx;
        mobileTx = v;
    }

    public long getWifiRx() {
        return wifiRx;
    }

    public void setWifiRx(long v) {
        total += v - wifiRx;
        wifiRx = v;
    }

    public long getWifiTx() {
        return wifiTx;
    }

    public void setWifiTx(long v) {
        total += v - wifiTx;
        wifiTx = v;
    }

    public long getTotalBytes() {
        return total;
    }

    public void setTotalBytes(long total) {
        this.total = total;
    }

    public long getBackgroundBytes() {
        return backFlow;
    }

    public void setBackgroundBytes(long backFlow) {
        this.backFlow = backFlow;
    }

    public long getForeFlow() {
        return Math.max(0, total - backFlow);
    }

    /** Adds other's counters into into and returns into. */
    public FlowData merge(FlowData into, FlowData other) {
        into.setMobileRx(into.mobileRx + other.mobileRx);
        into.setMobileTx(into.mobileTx + other.mobileTx);
        into.setWifiRx(into.wifiRx + other.wifiRx);
        into.setWifiTx(into.wifiTx + other.wifiTx);
        into.backFlow += other.backFlow;
        if (into.pkg == null) {
            into.pkg = other.pkg;
        }
        return into;
    }
}
