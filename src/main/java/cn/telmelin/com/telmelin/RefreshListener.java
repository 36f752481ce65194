package cn.telmelin.com.telmelin;

/**
 * 等 VPN 开启后再完成的开关操作 (FireWallDataAdapter 记下的那一行).
 */
public interface RefreshListener {

    void toggleSwitch();
}
