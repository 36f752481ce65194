/*
 * Looks up the package's uid, sets the mobile rule in NetStatusCache, and then merges the rule
 * into the stored AppNetWorkData record, creating one when the uid has none.
 */
package cn.telmelin.com.telmelin.service.firewall;

import cn.telmelin.com.telmelin.bean.AppNetWorkData;
import cn.telmelin.com.telmelin.service.speedtest.NetStatusCache;
import cn.telmelin.com.telmelin.storage.AppInfoStore;
import cn.telmelin.com.telmelin.storage.LocalStorage;
import cn.telmelin.com.telmelin.util.LogUtil;

/**
 * 按包名改应用的移动网络规则: 更新缓存 (运行中的 VPN 随之更新) 并保存.
 */
public class FirewallManager {

    private static FirewallManager instance;

    /**
     * The instance is created lazily, and synchronized so that concurrent first calls share one
     * instance.
     */
    public static synchronized FirewallManager getInstance() {
        if (instance == null) {
            instance = new FirewallManager();
        }
        return instance;
    }

    /**
     * @param allowed 是否允许使用移动网络; 禁止时同时取消"记住我"
     */
    public void setMobileNetWork(String pkg, boolean allowed) {
        int uid = AppInfoStore.getInstance().getUid(pkg);
        LogUtil.log("firewall", pkg + ":" + uid + " mobile " + allowed);
        // getUid returns 0 for a null, empty or unknown package, so such calls change nothing
        // except the log line above.
        if (uid <= 0) {
            return;
        }
        NetStatusCache.getInstance().setMobileNetWork(uid, allowed);
        AppNetWorkData data = LocalStorage.getInstance().getAppData(uid);
        // With no stored record, a new one is named by package and label; its other settings keep
        // AppNetWorkData's defaults.
        if (data == null) {
            data = new AppNetWorkData();
            data.uid = uid;
            data.pkg = pkg;
            data.appname = AppInfoStore.getInstance().getAppName(pkg);
        }
        data.setMobNetWork(allowed);
        // Allowing leaves the remember flag as it was, while denying clears it in both the record
        // and the cache.
        if (!allowed) {
            data.setRemberMe(false);
            NetStatusCache.getInstance().setRemember(uid, false);
        }
        // The save replaces any earlier record of this uid.
        LocalStorage.getInstance().save(data);
    }
}
