/*
 * Blocks mobile data for selected apps through a VpnService. Starting the service sets the shared
 * vpnEnabled flag and calls rebuild(), which works out the blocked packages, closes any old tunnel
 * and establishes one whose allowed apps are just those packages, and starts a thread that reads
 * and discards every packet. Connectivity broadcasts and updateRules() run rebuild again. stop(),
 * onRevoke and onDestroy close the tunnel under the service's own lock, and registered listeners
 * hear of each disconnect.
 */
package cn.telmelin.com.telmelin.vpn.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import cn.telmelin.com.telmelin.VPNDialogActivity;
import cn.telmelin.com.telmelin.bean.NET_STATUS;
import cn.telmelin.com.telmelin.service.speedtest.NetStatusCache;
import cn.telmelin.com.telmelin.storage.AppInfoStore;
import cn.telmelin.com.telmelin.util.LogUtil;
import cn.telmelin.com.telmelin.util.NetworkUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 防火墙: 移动网络下, 把移动网络规则为关 (且不在白名单) 的应用用 addAllowedApplication 放进本地
 * VPN, 隧道里读到的包全部丢弃, 这些应用就上不了网; 其它应用不经过 VPN. 规则变化
 * (NetStatusCache) 和网络切换时重建隧道.
 */
public class LocalVpnService extends VpnService {

    /** 防火墙开着: 服务已启动且没有停止 */
    public static volatile boolean vpnEnabled = false;

    /**
     * Set in onStartCommand and cleared in onDestroy; static callers read it without locking.
     */
    private static LocalVpnService instance;
    /**
     * Copy-on-write lets notifyDisconnect iterate while listeners add or remove themselves, even
     * from inside onVpnDisconnect.
     */
    private static final List<VpnListener> listeners = new CopyOnWriteArrayList<VpnListener>();

    /**
     * The established tunnel, null when none; it is only changed while holding this object's lock.
     */
    private ParcelFileDescriptor vpnInterface;
    /** 当前放进隧道的应用; null 表示还没建过 */
    private Set<String> tunneledPackages;
    /**
     * 0 for an ordinary stop, 1 when the system revoked the VPN; reset on each start and passed to
     * listeners as text.
     */
    private int stopReason = 0;
    private BroadcastReceiver netReceiver;

    /**
     * 开启防火墙要启动的界面: VPNDialogActivity 向系统要 VPN 授权, 授权后 (或已授权时) 启动本服务.
     * 与 VpnService.prepare 不同, 总是返回 Intent.
     */
    public static Intent prepare(Context context) {
        return new Intent(context, VPNDialogActivity.class);
    }

    /**
     * 已有系统授权时启动防火墙. 立即算作开着, 这样授权框关掉后回到的界面就能用上防火墙.
     */
    public static void start(Context context) {
        vpnEnabled = true;
        try {
            context.startService(new Intent(context, LocalVpnService.class));
        } catch (RuntimeException e) {
            // 后台时不许启动服务
            vpnEnabled = false;
            LogUtil.log("vpn", "start:" + e);
        }
    }

    public static boolean isRunning() {
        return vpnEnabled;
    }

    public static LocalVpnService getInstance() {
        return instance;
    }

    public static void addListener(VpnListener listener) {
        // The contains check keeps duplicates out, so each listener is called once per disconnect.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(VpnListener listener) {
        listeners.remove(listener);
    }

    /** 规则变了: 运行中则按新规则重建隧道 */
    public static void updateRules() {
        // Copying into a local keeps a concurrent onDestroy, which nulls instance, from breaking
        // the call between the check and rebuild.
        LocalVpnService service = instance;
        if (service != null && vpnEnabled) {
            service.rebuild();
        }
    }

    /** 当前在隧道里 (被禁止上网) 的应用, 未运行时为空 */
    public static Set<String> getTunneledPackages() {
        LocalVpnService service = instance;
        Set<String> packages = service == null ? null : service.tunneledPackages;
        // A copy is returned, so callers cannot change the service's set; null (never built, or
        // stopped) gives an empty set.
        return packages == null ? new TreeSet<String>() : new TreeSet<String>(packages);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 规则只管移动网络: 网络切换时重建 (Wi-Fi 下不建隧道)
        netReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Going from mobile to Wi-Fi makes rebuild find no blocked package and close the
                // tunnel; going back to mobile builds it again.
                updateRules();
            }
        };
        registerReceiver(netReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set here rather than in onCreate, so updateRules only reaches a started service.
        instance = this;
        stopReason = 0;
        vpnEnabled = true;
        VpnManager.setEnabled(this, true);
        LogUtil.log("vpn", "vpn start");
        // Must follow vpnEnabled = true, because rebuild returns at once while the flag is false.
        rebuild();
        // START_STICKY makes the system restart the service after its process is killed, which
        // runs onStartCommand and rebuild again.
        return START_STICKY;
    }

    /**
     * Returns this so a reason and stop can be chained, as onRevoke does.
     */
    public LocalVpnService setStopReason(int reason) {
        this.stopReason = reason;
        return this;
    }

    /**
     * 关闭隧道并停止服务; 监听者收到的 listenerFlag 为 false. 已停止时什么也不做.
     */
    public void stop() {
        // Clearing the flag under the same lock as rebuild means a parallel rebuild either
        // finishes first and its tunnel is closed here, or sees the flag false and builds nothing.
        synchronized (this) {
            if (!vpnEnabled) {
                return;
            }
            vpnEnabled = false;
            closeTunnel();
            // With the set null, the next start's rebuild never equals it and so always builds.
            tunneledPackages = null;
        }
        VpnManager.setEnabled(this, false);
        LogUtil.log("vpn", "vpn stop, reason:" + stopReason);
        notifyDisconnect(String.valueOf(stopReason), false, false);
        // stopSelf leads to onDestroy, which unregisters the receiver and clears instance.
        stopSelf();
    }

    /**
     * 系统收回了 VPN (用户在系统里断开或别的 VPN 接管): 先告诉监听者 (可提示用户),
     * 没有监听者停止时自己以原因 1 停止.
     */
    @Override
    public void onRevoke() {
        LogUtil.log("vpn", "vpn revoked");
        synchronized (this) {
            closeTunnel();
        }
        // The true flag marks a revocation; if a listener stops the service meanwhile, vpnEnabled
        // is already false and the check below skips a second stop.
        notifyDisconnect("revoke", false, true);
        if (vpnEnabled) {
            setStopReason(1).stop();
        }
    }

    @Override
    public void onDestroy() {
        if (netReceiver != null) {
            unregisterReceiver(netReceiver);
            netReceiver = null;
        }
        synchronized (this) {
            closeTunnel();
        }
        // Only the current instance clears the shared state, so an older service object being
        // destroyed late cannot switch off a newer one.
        if (instance == this) {
            vpnEnabled = false;
            instance = null;
        }
        super.onDestroy();
    }

    private void notifyDisconnect(String reason, boolean running, boolean listenerFlag) {
        for (VpnListener listener : listeners) {
            listener.onVpnDisconnect(reason, running, listenerFlag);
        }
    }

    /**
     * 只在移动网络下禁: 规则为关且不在白名单的 uid 对应的包, 本应用除外.
     */
    private Set<String> blockedPackages() {
        Set<String> packages = new TreeSet<String>();
        // Off mobile the empty set makes rebuild close the tunnel and build none.
        if (NetworkUtil.getNetStatus(this) != NET_STATUS.MOBILE) {
            return packages;
        }
        for (int uid : NetStatusCache.getInstance().getBlockedUids()) {
            String pkg = AppInfoStore.getInstance().getPackageName(uid);
            // The app's own package is never put in the tunnel, so its traffic is not discarded.
            if (pkg != null && !pkg.equals(getPackageName())) {
                packages.add(pkg);
            }
        }
        return packages;
    }

    /**
     * 规则没变时不重建. 一个应用也没放进去时不建隧道, 因为空的允许列表会让所有应用都走 VPN.
     * 先在锁外取规则, 避免与 NetStatusCache 的锁互等.
     */
    private void rebuild() {
        Set<String> packages = blockedPackages();
        synchronized (this) {
            // Sets compare by content, so unchanged rules cost nothing; the null set before the
            // first build never matches.
            if (!vpnEnabled || packages.equals(tunneledPackages)) {
                return;
            }
            closeTunnel();
            // Recorded before building, so if building fails below, the same set is not tried
            // again until the rules change.
            tunneledPackages = packages;
            if (packages.isEmpty()) {
                LogUtil.log("vpn", "no blocked app, no tunnel");
                return;
            }
            Builder builder = new Builder().setSession("firewall");
            int added = 0;
            try {
                builder.addAddress(InetAddress.getByAddress(new byte[]{10, 8, 0, 2}), 32)
                        .addRoute(InetAddress.getByAddress(new byte[4]), 0);
                byte[] v6 = new byte[16];
                v6[0] = (byte) 0xfd;
                v6[15] = 2;
                builder.addAddress(InetAddress.getByAddress(v6), 128)
                        .addRoute(InetAddress.getByAddress(new byte[16]), 0);
            } catch (IOException e) {
                LogUtil.log("vpn", "address:" + e);
                return;
            }
            for (String pkg : packages) {
                // Each package is added alone, so one uninstalled or refused package does not stop
                // the rest.
                try {
                    builder.addAllowedApplication(pkg);
                    added++;
                } catch (Exception e) {
                    // 已卸载的包 (NameNotFoundException), 或系统拒绝
                    LogUtil.log("vpn", "skip " + pkg + ":" + e);
                }
            }
            // Establishing with no allowed app would send every app through the tunnel, so nothing
            // is built.
            if (added == 0) {
                return;
            }
            try {
                // establish returns null when the app lacks VPN consent, leaving no tunnel.
                vpnInterface = builder.establish();
            } catch (RuntimeException e) {
                LogUtil.log("vpn", "establish:" + e);
            }
            LogUtil.log("vpn", "tunnel " + packages + ":" + vpnInterface);
            if (vpnInterface != null) {
                // Each tunnel gets its own thread holding its own descriptor, so a later rebuild
                // can close it without touching the new one.
                final ParcelFileDescriptor tunnel = vpnInterface;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        dropPackets(tunnel);
                    }
                }, "vpn-drop").start();
            }
        }
    }

    /** 读出隧道里的包并丢弃, 直到隧道关闭 */
    private static void dropPackets(ParcelFileDescriptor tunnel) {
        FileInputStream in = new FileInputStream(tunnel.getFileDescriptor());
        byte[] packet = new byte[32767];
        try {
            // read blocks until a packet arrives; after the tunnel is closed it returns -1 or
            // throws, and the thread ends.
            while (in.read(packet) >= 0) {
                // 丢弃
            }
        } catch (IOException e) {
            // 隧道已关闭
        }
    }

    private void closeTunnel() {
        if (vpnInterface != null) {
            try {
                vpnInterface.close();
            } catch (IOException e) {
                LogUtil.log("vpn", "close:" + e);
            }
            // Nulled so later closes do nothing and rebuild can tell no tunnel exists.
            vpnInterface = null;
        }
    }
}
