/*
 * Keeps per-uid network rules in memory, filled from LocalStorage when the singleton is built.
 * Setters change one uid's flag; for the mobile-network and whitelist flags they also ask
 * LocalVpnService to refresh its rules. Getters return defaults for uids they do not hold.
 * isBlocked combines the whitelist and mobile-network flags, and getBlockedUids applies it to each
 * uid in the mobile-network map.
 */
package cn.telmelin.com.telmelin.service.speedtest;

import cn.telmelin.com.telmelin.bean.AppNetWorkData;
import cn.telmelin.com.telmelin.storage.LocalStorage;
import cn.telmelin.com.telmelin.util.LogUtil;
import cn.telmelin.com.telmelin.vpn.core.LocalVpnService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NetStatusCache {

	private static volatile NetStatusCache instance = null;
	private HashMap mobileNetByUid = new HashMap();
	private HashMap rememberByUid = new HashMap();
	private HashMap whiteListByUid = new HashMap();
	private HashMap extraByUid = new HashMap();
	private HashMap flagsByUid = new HashMap();
	static byte[] lock = new byte[0];

	private NetStatusCache() {
	}

	/**
	 * 单例 new NetStatusCache
	 */
	public static NetStatusCache getInstance() {
		if (instance == null)
			synchronized (lock) {
				if (instance == null) {
					LogUtil.log("module1", Thread.currentThread().getName() + " instance");
					NetStatusCache cache = new NetStatusCache();
					// The instance is published only after loading, so a thread that passes the
					// unlocked null check sees a filled cache.
					cache.loadFromStorage();
					instance = cache;
				}
			}
		return instance;
	}

	/**
	 * 
	 * 更新应用是否允许使用移动网络的缓存状态，缓存为空时从存储加载
	 * @param appNetWorkData：应用权限的信息
	 */
	public void updateMobileNetWork(AppNetWorkData appNetWorkData, boolean updateUI) {
		synchronized (this) {
			// With an empty map the argument is ignored and storage is reloaded instead;
			// updateRules runs in every case, even for a null argument.
			if (mobileNetByUid != null && mobileNetByUid.size() > 0) {
				if (appNetWorkData != null) {
					if (updateUI) {
						mobileNetByUid.put(appNetWorkData.uid, appNetWorkData
								.isMobNetWork());
					} else {
						// Removing the entry makes isMobileNetWork fall back to true for that uid.
						mobileNetByUid.remove(appNetWorkData.uid);
					}
				}
			} else {
				loadFromStorage();
			}
		}
		LocalVpnService.updateRules();
	}

	private synchronized void loadFromStorage() {
		List<AppNetWorkData> appNetWorkDataList = LocalStorage.getInstance().getAppNetWorkDataList();
		// Maps are not cleared first, so uids missing from storage keep their current values, and
		// later duplicates overwrite earlier ones.
		for (AppNetWorkData appNetWorkData : appNetWorkDataList) {
			mobileNetByUid.put(appNetWorkData.uid, appNetWorkData.isMobNetWork());
			rememberByUid.put(appNetWorkData.uid, appNetWorkData.isRemberMe());
			whiteListByUid.put(appNetWorkData.uid, appNetWorkData.isWhiteList());
		}
	}

	/**
	 * 
	 * @param netWorkStatus
	 *            是否能联网
	 */
	public synchronized void setMobileNetWork(int uid, boolean netWorkStatus) {
		LogUtil.log("commonmodule", "updateAppNetWorkstatus:" + uid);
		mobileNetByUid.put(uid, netWorkStatus);
		LocalVpnService.updateRules();
	}

	public synchronized void setRemember(int uid, boolean remberMe) {
		rememberByUid.put(uid, remberMe);
	}

	public synchronized void setWhiteList(int uid, boolean whiteList) {
		whiteListByUid.put(uid, whiteList);
		LocalVpnService.updateRules();
	}

	public boolean isMobileNetWork(int uid) {
		// uid 0 and unknown uids count as allowed.
		if (uid == 0 || !mobileNetByUid.containsKey(uid))
			return true;
		return (Boolean) mobileNetByUid.get(uid);
	}

	public boolean isRemember(int uid) {
		if (!rememberByUid.containsKey(uid))
			return false;
		return (Boolean) rememberByUid.get(uid);
	}

	public boolean isWhiteList(int uid) {
		if (uid == 0 || !whiteListByUid.containsKey(uid))
			return false;
		return (Boolean) whiteListByUid.get(uid);
	}

	/**
	 * 防火墙规则: 不在白名单且不许用移动网络. 白名单优先于禁用; uid 0 和未知 uid 不禁.
	 */
	public boolean isBlocked(int uid) {
		return !isWhiteList(uid) && !isMobileNetWork(uid);
	}

	/**
	 * 被禁用的 uid (LocalVpnService 放进隧道的应用).
	 */
	public synchronized List<Integer> getBlockedUids() {
		List<Integer> uids = new ArrayList<Integer>();
		// Only uids in the mobile-network map are candidates; for example, uid 10050 stored as
		// false is listed unless it is whitelisted.
		for (Object uid : mobileNetByUid.keySet()) {
			if (isBlocked((Integer) uid)) {
				uids.add((Integer) uid);
			}
		}
		return uids;
	}
}
