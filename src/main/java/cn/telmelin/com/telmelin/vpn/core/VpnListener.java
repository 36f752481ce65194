package cn.telmelin.com.telmelin.vpn.core;

/**
 * LocalVpnService 停止或被系统收回时的回调 (TestService 注册).
 */
public interface VpnListener {

    /**
     * @param reason       停止原因
     * @param isVpnRuning  回调时 VPN 是否还在运行
     * @param listenerFlag true: 系统收回了 VPN (用户没有主动关闭), 监听者可以提示用户
     */
    void onVpnDisconnect(String reason, Boolean isVpnRuning, Boolean listenerFlag);
}
