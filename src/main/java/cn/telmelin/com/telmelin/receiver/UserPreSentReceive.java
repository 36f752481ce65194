/*
 * Maps each screen broadcast to one of TestService's two sync requests, and only logs any other
 * action.
 */
package cn.telmelin.com.telmelin.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.telmelin.com.telmelin.service.TestService;
import cn.telmelin.com.telmelin.util.LogUtil;

/**
 * 亮屏、灭屏和解锁广播（TestService 运行时注册）：灭屏时同步一次流量，亮屏或用户解锁时再同步。
 */
public class UserPreSentReceive extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Every action is logged, including ones that lead to no sync.
		LogUtil.log("receiver", "action:" + action);
		if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			TestService.requestScreenOffSync(context);
		} else if (Intent.ACTION_SCREEN_ON.equals(action)
				|| Intent.ACTION_USER_PRESENT.equals(action)) {
			// Screen-on and unlock make the same request, so waking the screen and then unlocking
			// asks for it twice.
			TestService.requestScreenOnSync(context);
		}
	}
}
