/*
 * Stores whether the firewall VPN was last switched on as a boolean in private shared preferences,
 * written by setEnabled. On process start, init() reads it back and restarts LocalVpnService when
 * the flag is set and the service is not already running.
 */
package cn.telmelin.com.telmelin.vpn.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.VpnService;

import cn.telmelin.com.telmelin.GApplication;
import cn.telmelin.com.telmelin.util.LogUtil;

/**
 * 记住防火墙 (VPN) 是否开着; 进程重启时 init() 把开着的防火墙恢复.
 */
public class VpnManager {

    private static final String PREFS = "vpn_manager";
    private static final String KEY_ON = "vpn_on";

    /**
     * 上次防火墙开着且系统授权仍在时直接启动 VPN, 不再弹授权框; 没有授权时等用户再次开启.
     */
    public static void init() {
        Context context = GApplication.getContext();
        if (LocalVpnService.isRunning() || !prefs(context).getBoolean(KEY_ON, false)) {
            return;
        }
        // prepare returns null only when VPN consent is still held. Otherwise init starts nothing
        // and leaves the flag set, so restoring waits until the user turns the firewall on again.
        if (VpnService.prepare(context) == null) {
            LogUtil.log("vpn", "restore vpn");
            LocalVpnService.start(context);
        }
    }

    /**
     * Package-private, so only code in this package records the on/off state.
     */
    static void setEnabled(Context context, boolean on) {
        prefs(context).edit().putBoolean(KEY_ON, on).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
