package cn.telmelin.com.telmelin.bean;

import java.io.Serializable;

/**
 * Per-app network settings (stored by LocalStorage, cached by NetStatusCache) plus the figures the
 * firewall list shows beside them. The int switches are 1 for on and 0 for off; a new record has
 * mobile and Wi-Fi on, no white list and no "remember me".
 */
public class AppNetWorkData implements Serializable {
    public int uid;
    public String pkg;
    public String appname;
    public int mob_switch = 1;
    public int wifi_switch = 1;
    public int white_list = 0;
    public int remember = 0;

    /** List row figures: the shown period's (background) bytes and total bytes. */
    public long flowData;
    public long totalFlowData;
    /** List view type (0 or 1) and whether the row closes its section. */
    public int section;
    public boolean isBottom;

    public boolean isMobNetWork() {
        return mob_switch == 1;
    }

    public void setMobNetWork(boolean on) {
        mob_switch = on ? 1 : 0;
    }

    public boolean isWifiNetWork() {
        return wifi_switch == 1;
    }

    public void setWifiNetWork(boolean on) {
        wifi_switch = on ? 1 : 0;
    }

    public boolean isWhiteList() {
        return white_list == 1;
    }

    public void setWhiteList(boolean on) {
        white_list = on ? 1 : 0;
    }

    public boolean isRemberMe() {
        return remember == 1;
    }

    public void setRemberMe(boolean on) {
        remember = on ? 1 : 0;
    }
}
