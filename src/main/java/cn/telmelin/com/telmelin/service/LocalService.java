/*
 * Runs package and speed-test requests on an IntentService worker thread, one intent at a time in
 * arrival order. The static helpers build explicit intents whose actions carry the package prefix,
 * and package names travel as a string extra. An added package is registered in AppInfoStore and
 * passed to NetStatusCache with both network switches set to 1. A removal passes the same kind of
 * record to NetStatusCache with false, deletes stored records for the app's uid and drops the
 * package from AppInfoStore. Speed-test actions only forward to SpeedTestManager.
 */
package cn.telmelin.com.telmelin.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.telmelin.com.telmelin.bean.AppNetWorkData;
import cn.telmelin.com.telmelin.service.speedtest.NetStatusCache;
import cn.telmelin.com.telmelin.service.speedtest.SpeedTestManager;
import cn.telmelin.com.telmelin.storage.AppInfoStore;
import cn.telmelin.com.telmelin.storage.LocalStorage;
import cn.telmelin.com.telmelin.util.AppConstants;

import java.util.concurrent.ExecutorService;

public class LocalService extends IntentService {
    private static final String packagePrefix = AppConstants.getPackagePrefix();
    private static final String actionPackageAdded = packagePrefix + ".ACTION_PACKAGE_ADDED";
    private static final String actionPackageRemoved = packagePrefix + ".ACTION_PACKAGE_REMOVED";
    private static final String actionStartSpeedTest = packagePrefix + ".ACTION_START_SPEED_TEST";
    private static final String actionStopSpeedTest = packagePrefix + ".ACTION_STOP_SPEED_TEST";


    static String speedTestName = "speedtest";
    ExecutorService executor = null;

    public LocalService() {
        super("LocalService");
    }

    public static void notifyPackageAdded(Context context, String packageName) {
        Intent intent = new Intent();
        intent.setClass(context, LocalService.class);
        intent.setAction(actionPackageAdded);
        // The name goes into the ":pn" extra that getPackageExtra reads back.
        putPackageExtra(intent, packageName);
        context.startService(intent);
    }

    public static void notifyPackageRemoved(Context context, String packageName) {
        Intent intent = new Intent();
        intent.setClass(context, LocalService.class);
        intent.setAction(actionPackageRemoved);
        putPackageExtra(intent, packageName);
        context.startService(intent);
    }

    public static void startSpeedTest(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, LocalService.class);
        intent.setAction(actionStartSpeedTest);
        context.startService(intent);
    }

    public static void stopSpeedTest(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, LocalService.class);
        intent.setAction(actionStopSpeedTest);
        context.startService(intent);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // Unknown actions match no branch and are ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (actionPackageRemoved.equals(action)) {
                this.handlePackageRemoved(intent);
            } else if (actionPackageAdded.equals(action)) {
                this.handlePackageAdded(intent);
            } else if (actionStartSpeedTest.equals(action)) {
                this.handleStartSpeedTest(intent);
            } else if (actionStopSpeedTest.equals(action)) {
                this.handleStopSpeedTest(intent);
            }
        }
    }

    private static String getPackageExtra(Intent intent) {
        // A missing extra gives an empty string, which makes both package handlers skip their
        // updates.
        return intent.hasExtra(":pn") ? intent.getStringExtra(":pn") : "";
    }

    private static void putPackageExtra(Intent intent, String packageName) {
        intent.putExtra(":pn", packageName);
    }

    protected void handlePackageAdded(Intent intent) {
        String packageName = LocalService.getPackageExtra(intent);
        if (!TextUtils.isEmpty(packageName)) {
            // The package is added to the store first, and the uid on the record is then read back
            // from that store.
            AppInfoStore.getInstance().addPackage(packageName); // 放入缓存
            AppNetWorkData data = new AppNetWorkData();
            data.pkg = packageName;
            data.uid = AppInfoStore.getInstance().getUid(packageName);
            data.mob_switch = 1;
            data.wifi_switch = 1;
            // Both switches start at 1 for a newly added app; the same call is made with true here
            // and with false on removal.
            NetStatusCache.getInstance().updateMobileNetWork(data, true);
        }

    }

    protected void handlePackageRemoved(Intent intent) {
        String packageName = LocalService.getPackageExtra(intent);
        // The uid is read before the package leaves the store, since removePackage runs last. It
        // is fetched even when the name is empty, but it is only used inside the check.
        int uid = AppInfoStore.getInstance().getUid(packageName);

        if (!TextUtils.isEmpty(packageName)) {

            AppNetWorkData data = new AppNetWorkData();
            data.pkg = packageName;
            data.uid = AppInfoStore.getInstance().getUid(packageName);
            data.mob_switch = 1;
            data.wifi_switch = 1;
            NetStatusCache.getInstance().updateMobileNetWork(data, false);

            // Stored records are removed by the uid captured above, before the store drops the
            // package.
            LocalStorage.getInstance().removeByUid(uid);
            AppInfoStore.getInstance().removePackage(packageName); // 删除缓存
        }

    }

    protected void handleStopSpeedTest(Intent intent) {
        if (this.executor != null) {
            // shutdownNow interrupts any running tasks, and the field is cleared so a later stop
            // does not shut it down again.
            this.executor.shutdownNow();
            this.executor = null;
        }
        SpeedTestManager.getInstance().stop();
    }

    protected void handleStartSpeedTest(Intent intent) {

        // Because intents are handled one at a time, a stop sent after a start is handled only
        // after this call returns.
        SpeedTestManager.getInstance().start();

    }
}
