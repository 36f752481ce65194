/*
 * Saves settings on every broadcast it receives, then logs the action. Only the shutdown action
 * also asks TestService for a shutdown sync, and that happens after the settings are saved.
 */
package cn.telmelin.com.telmelin.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.telmelin.com.telmelin.service.TestService;
import cn.telmelin.com.telmelin.util.FlowSettings;
import cn.telmelin.com.telmelin.util.LogUtil;

public class ShutdownReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// 保存关于设置的东西
		FlowSettings.saveSettings(context);

		String action = intent.getAction();
		LogUtil.log("receiver", "action:" + action);

		if (Intent.ACTION_SHUTDOWN.equals(action)) {
			TestService.requestShutdownSync(context);
		}
	}
}
