/*
 * Everything happens in the constructor: if READ_PHONE_STATE is granted and a TelephonyManager
 * exists, an anonymous PhoneStateListener is registered for signal strengths and passes each
 * reported level to the stored callback; otherwise nothing is registered.
 */
package cn.telmelin.com.telmelin.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

/**
 * 有读取手机状态的权限时, 监听手机网络的信号强度, 每次变化把级别 (0..4) 交给回调.
 * 没有权限就什么也不做. 构造即开始监听, 监听一直保持到进程结束.
 */
public class TrafficPermissionChecker {

	private final TrafficCallback callback;

	public TrafficPermissionChecker(Context context, TrafficCallback callback) {
		this.callback = callback;
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
				!= PackageManager.PERMISSION_GRANTED) {
			LogUtil.log("main", "no READ_PHONE_STATE, signal level not watched");
			return;
		}
		// The application context's TelephonyManager is used, so the registration is not tied to
		// the caller's screen.
		TelephonyManager tm = (TelephonyManager) context.getApplicationContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			return;
		}
		PhoneStateListener listener = new PhoneStateListener() {
			@Override
			public void onSignalStrengthsChanged(SignalStrength signalStrength) {
				// SignalStrength.getLevel gives the 0..4 bar level the callback expects.
				TrafficPermissionChecker.this.callback.onNetworkChanged(signalStrength.getLevel());
			}
		};
		tm.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
	}
}
