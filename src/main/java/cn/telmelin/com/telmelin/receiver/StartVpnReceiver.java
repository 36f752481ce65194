/*
 * On the start-VPN action, refreshes the notification when the local VPN service is already
 * running. Otherwise it starts the activity returned by LocalVpnService.prepare so the user can
 * grant VPN permission.
 */
package cn.telmelin.com.telmelin.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.telmelin.com.telmelin.BaseActivity;
import cn.telmelin.com.telmelin.util.CommonUtil;
import cn.telmelin.com.telmelin.util.LogUtil;
import cn.telmelin.com.telmelin.vpn.core.LocalVpnService;

public class StartVpnReceiver extends BroadcastReceiver {
	

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		LogUtil.log("receiver", "action:" + action);
		if (BaseActivity.ACTION_START_VPN.equals(action)) {
			Intent intent1 = LocalVpnService.prepare(context);
			LogUtil.log("receiver", "intent1:" + intent1);
			if(LocalVpnService.isRunning()){
				CommonUtil.updateNotification(context);
			}else{
				// 需要跳转activity获取虚拟网卡的权限
				intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// A receiver's context is not an activity, so starting an activity from it needs
				// the new-task flag set just above.
				context.startActivity(intent1);
			}
		}
	}
}
