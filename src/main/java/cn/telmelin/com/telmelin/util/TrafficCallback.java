package cn.telmelin.com.telmelin.util;

/**
 * TrafficPermissionChecker 的回调: 手机网络信号强度变化时给出新的级别 (0 最弱, 4 最强).
 */
public interface TrafficCallback {

	void onNetworkChanged(int level);
}
