/*
 * Reacts to Wi-Fi signal, Wi-Fi state and connectivity broadcasts. A signal change posts the
 * current level as an event. A connectivity change compares the freshly read network status with
 * the one held in GApplication. When they differ, it runs the handler for the network that was
 * left, then the one for the network that was joined. Each handler stores the new status in
 * GApplication, so the next broadcast compares against it. Every connectivity broadcast, changed
 * or not, ends with a day-end request to TestService.
 */
package cn.telmelin.com.telmelin.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import cn.telmelin.com.telmelin.GApplication;
import cn.telmelin.com.telmelin.bean.NET_STATUS;
import cn.telmelin.com.telmelin.event.WifiSignalEvent;
import cn.telmelin.com.telmelin.service.TestService;
import cn.telmelin.com.telmelin.util.CommonUtil;
import cn.telmelin.com.telmelin.util.LogUtil;
import cn.telmelin.com.telmelin.util.NetworkUtil;

import com.cm.crash.CrashReporter;

/**
 * Description:网络变化广播receiver
 * 
 */
public class ConnectivityChangeBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null)
			return;

		String action = intent.getAction();

		if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
			// The level is read through the application context rather than taken from the
			// intent's extras.
			int level = CommonUtil.getSignalLevel(GApplication.getContext());
			NetworkUtil.postEvent(new WifiSignalEvent(level));
		} else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
			LogUtil.log("netWorkreceiver", "action:" + action);
		} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			NET_STATUS currNetwork = NetworkUtil.getNetStatus(context);
			NET_STATUS lastNetwork = GApplication.getNetStatus();

			// Example: last WIFI and current MOBILE runs onWifiDisconnected, which stores MOBILE
			// and syncs Wi-Fi data, then onMobileConnected, which stores MOBILE again and updates
			// the notification. Statuses other than WIFI and MOBILE match no case in either
			// switch, so a change between two such statuses stores nothing.
			if (currNetwork != lastNetwork) {
				switch (lastNetwork) {
				case MOBILE:
					onMobileDisconnected(context, currNetwork);
					break;
				case WIFI:
					onWifiDisconnected(context, currNetwork);
					break;
				}

				switch (currNetwork) {
				case WIFI:
					onWifiConnected(context);
					break;
				case MOBILE:
					onMobileConnected(context);
					break;
				}
			}

			TestService.requestDayEnd(context);
		}
	}

	/**
	 * 连接上wifi时刷新状态
	 * 
	 * @param context
	 */
	private void onWifiConnected(Context context) {
		GApplication.setNetStatus(NET_STATUS.WIFI);
		refreshTrafficService(context);

		CrashReporter.getInstance().uploadPendingReports();// 连接上wifi后处理崩溃报告
	}

	/**
	 * 更新移动网络的通知栏等
	 * 
	 * @param context
	 */
	private void onMobileConnected(Context context) {
		GApplication.setNetStatus(NET_STATUS.MOBILE);

		updateNetworkNotification(context);
	}

	/**
	 * 从wifi断开时
	 * 
	 * @param context
	 * @param currNetwork
	 */
	private void onWifiDisconnected(Context context, NET_STATUS currNetwork) {
		GApplication.setNetStatus(currNetwork);
		refreshTrafficService(context);

		// 从wifi断开了，同步wifi的数据
		TestService.requestNetworkSync(context, NET_STATUS.WIFI);

	}

	/**
	 * 从移动网络断开时
	 * 
	 * @param context
	 * @param currNetwork
	 */
	private void onMobileDisconnected(Context context, NET_STATUS currNetwork) {
		GApplication.setNetStatus(currNetwork);
		refreshTrafficService(context);
		// 从移动数据断开了，同步移动数据的数据
		TestService.requestNetworkSync(context, NET_STATUS.MOBILE);
	}

	/**
	 * 刷新流量监控相关的服务
	 * 
	 * @param context
	 */
	private void refreshTrafficService(Context context) {
		CommonUtil.refreshService(context);
	}

	/**
	 * 更新移动数据网络相关的通知栏
	 * 
	 * @param context
	 */
	private void updateNetworkNotification(Context context) {
		CommonUtil.updateNotification(context);
	}

}
