package cn.telmelin.com.telmelin.event;

/**
 * Wi-Fi signal level from an RSSI change; its status is the level, -1 when there is no Wi-Fi signal.
 */
public class WifiSignalEvent extends TrafficListener {

    public WifiSignalEvent(int level) {
        super(level);
    }
}
