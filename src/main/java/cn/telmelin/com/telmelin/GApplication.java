/*
 * Holds process-wide state in static fields: the application context, the current network status,
 * this app's uid and package, SDK-level flags and the list of home launcher packages. `onCreate`
 * first sets `instance`. It then starts settings, crash handling, storage, the foreground monitor
 * and reporting, and reads the initial network status. `initAppInfo` fills the app and platform
 * fields. Finally it restarts `TestService` with an hourly period and schedules the foreground
 * monitor.
 */
package cn.telmelin.com.telmelin;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import cn.telmelin.com.telmelin.bean.NET_STATUS;
import cn.telmelin.com.telmelin.event.NetStatusChangedEvent;
import cn.telmelin.com.telmelin.service.ForegroundAppMonitor;
import cn.telmelin.com.telmelin.service.TestService;
import cn.telmelin.com.telmelin.storage.AppInfoStore;
import cn.telmelin.com.telmelin.storage.LocalStorage;
import cn.telmelin.com.telmelin.util.AppConstants;
import cn.telmelin.com.telmelin.util.FlowSettings;
import cn.telmelin.com.telmelin.util.LogUtil;
import cn.telmelin.com.telmelin.util.NetworkUtil;
import cn.telmelin.com.telmelin.util.ProcessUtil;
import cn.telmelin.com.telmelin.vpn.core.VpnManager;

import com.cm.crash.CrashHandler;
import com.cm.kinfoc.bridge.KInfocClient;

import java.util.ArrayList;
import java.util.List;

public class GApplication extends Application{
    public static final String processName = AppConstants.getProcessName();
    /**
     * Set as the first step of `onCreate`, so `getContext` returns null only before the
     * Application has been created.
     */
    public static Context instance = null;

    private static long startTime;

    /**
     * Starts as NO until `onCreate` reads the real status.
     */
    private static NET_STATUS netStatus = NET_STATUS.NO;

    public static NET_STATUS getNetStatus() {
        return netStatus;
    }

    /**
     * An event carrying the old and new status is posted on every call, even when the status does
     * not change.
     */
    public static void setNetStatus(NET_STATUS netStatus) {
        NET_STATUS old = GApplication.netStatus;
        GApplication.netStatus = netStatus;
        NetworkUtil.postEvent(new NetStatusChangedEvent(old, netStatus));
    }
    public static boolean isMobileNetwork(){
        return netStatus == NET_STATUS.MOBILE;
    }
    public static boolean isWifiNetwork(){
        return netStatus == NET_STATUS.WIFI;
    }
    public static boolean isNoNetwork(){
        return netStatus == NET_STATUS.NO;
    }
    public static boolean isForeground(){
        return ProcessUtil.isAppForeground(instance);
    }

    public static long getStartTime(){
        return startTime;
    }


    public static int appUid;
    public static String packageName;
    public static boolean enabled=true;
    public static int pendingCount;
    public static int trafficCounter;
    public static boolean isLollipopOrLater=false;//系统是否是5.0以上
    public static boolean isJellyBean=false;//系统是不是4.1、4.2、4.3
    public static List homeLaunchers=null;

    @Override
    public void onCreate() {
        instance = this;
        FlowSettings.init();
        super.onCreate();
        // `ts` times the whole start-up sequence for the debug log; `startTime` keeps the absolute
        // start time.
        long ts = System.currentTimeMillis();
        startTime = System.currentTimeMillis();
        CrashHandler.getInstance().init(this);
        // The initial status is assigned directly rather than through `setNetStatus`, so no change
        // event is posted at start-up.
        netStatus = NetworkUtil.getNetStatus(this);
        LocalStorage.getInstance().init(this);
        ForegroundAppMonitor.getInstance().init(this);
        KInfocClient.init(this);
        initAppInfo();
        // 3600000 ms is one hour.
        TestService.restartWithPeriod(this, 3600000);
        ForegroundAppMonitor.getInstance().schedule();
        ts = System.currentTimeMillis() - ts;
        LogUtil.debug("app","Application onCreate"+ts);
    }

    private void initAppInfo(){
        packageName = getContext().getPackageName();
        LogUtil.debug("app","apk:"+packageName);
        // The uid from the store is used only if the `PackageManager` lookup below throws;
        // otherwise it is overwritten.
        appUid = AppInfoStore.getInstance().getUid(packageName);
        LogUtil.debug("app","uid:"+appUid);
        try {
            appUid =  this.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_ACTIVITIES).uid;
        } catch (Exception e) {
            e.printStackTrace();
        }

        int sysver = Build.VERSION.SDK_INT;
        isLollipopOrLater=(sysver >= Build.VERSION_CODES.LOLLIPOP);
        // True only on API 16, 17 and 18.
        isJellyBean = (sysver == Build.VERSION_CODES.JELLY_BEAN  || sysver == Build.VERSION_CODES.JELLY_BEAN_MR1
                || sysver == Build.VERSION_CODES.JELLY_BEAN_MR2);

        if(FlowSettings.isMonthAnalysisEnabled(this)) {
            FlowSettings.startMonthAnalysis(this);
        }
        // Holds the package names of every activity resolving the HOME intent; a package with
        // several such activities appears once per activity.
        homeLaunchers = queryHomeLaunchers();

        VpnManager.init();
    }

    public static Context getContext(){
        return instance;
    }

    private List<String> queryHomeLaunchers(){
        List<String> launchrs = new ArrayList<String>();
        PackageManager pm = getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);

        for(ResolveInfo ri : pm.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY)){
            launchrs.add(ri.activityInfo.packageName);
        }
        return launchrs;
    }

}
