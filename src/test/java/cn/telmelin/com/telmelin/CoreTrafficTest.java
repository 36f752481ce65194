/*
 * Drives the traffic pipeline from end to end under Robolectric. Per-uid byte counters come from
 * the UidTrafficStats shadow. A request helper on TestService starts an intent, deliver hands it
 * to a live TestService, and the results are read back from LocalStorage, FlowSettings,
 * AppInfoStore, NetStatusCache or the main screen. setUp keeps a fixed order: AsyncTasks run
 * inline, TrafficRepository takes its first counter read before any test sets counters, then the
 * network is set to mobile. Each test uses its own hundred of uids, and the shadow's counter map
 * is static, so it is kept across tests. Cycle arithmetic, storage queries and the plan figures
 * are checked directly, without the service.
 */
package cn.telmelin.com.telmelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Looper;
import android.widget.TextView;

import cn.telmelin.com.telmelin.bean.AppNetWorkData;
import cn.telmelin.com.telmelin.bean.CycleRange;
import cn.telmelin.com.telmelin.bean.FlowData;
import cn.telmelin.com.telmelin.bean.NET_STATUS;
import cn.telmelin.com.telmelin.bean.UidTrafficData;
import cn.telmelin.com.telmelin.event.TrafficEvent;
import cn.telmelin.com.telmelin.receiver.PackageChangeReceiver;
import cn.telmelin.com.telmelin.service.LocalService;
import cn.telmelin.com.telmelin.service.TestService;
import cn.telmelin.com.telmelin.service.speedtest.NetStatusCache;
import cn.telmelin.com.telmelin.storage.AppInfoStore;
import cn.telmelin.com.telmelin.storage.LocalStorage;
import cn.telmelin.com.telmelin.util.CommonUtil;
import cn.telmelin.com.telmelin.util.FlowSettings;

import com.cmcm.flowmonitor_cn.R;

import eventbus.core.EventBus;
import eventbus.core.model.Event;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A test per job (traffic, storage, plan, apps, start, cycles), then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CoreTrafficTest.UidTrafficStats.class)
public class CoreTrafficTest {

    /** Per-uid counters, as the device reports them; ShadowTrafficStats has none. */
    @Implements(TrafficStats.class)
    public static class UidTrafficStats extends ShadowTrafficStats {
        /**
         * Maps each uid to its {rx, tx} byte counters; install fills it, and nothing empties it
         * between tests.
         */
        static final Map<Integer, long[]> BYTES = new HashMap<Integer, long[]>();

        @Implementation
        protected static long getUidRxBytes(int uid) {
            // A uid with no entry reads -1, the value TrafficStats uses for unsupported.
            return BYTES.containsKey(uid) ? BYTES.get(uid)[0] : -1;
        }

        @Implementation
        protected static long getUidTxBytes(int uid) {
            // Index 1 holds tx; an unknown uid reads -1 here too.
            return BYTES.containsKey(uid) ? BYTES.get(uid)[1] : -1;
        }
    }

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // AsyncTasks the app schedules run at once on the calling thread, so their results are in
        // place when the next line asserts.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TrafficRepository.getInstance(); // the counters below come after the first read
        // Mobile is the network on which TestService stores traffic;
        // newDayResetsDailyDataAndKeepsHistory switches to Wi-Fi to show the other case.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
    }

    private void setNetwork(int type) {
        // Replaces the active network with a connected one of the given type.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                        NetworkInfo.State.CONNECTED));
    }

    private String install(int uid, long rx, long tx) {
        // Registers the package with both PackageManager and AppInfoStore, then sets its counters;
        // the returned name is app.u plus the uid, e.g. app.u10101.
        AppInfoStore.getInstance().addPackage(addApp("app.u" + uid, uid));
        UidTrafficStats.BYTES.put(uid, new long[] {rx, tx});
        return "app.u" + uid;
    }

    /** Into the host's PackageManager only; its label is its name in capitals. */
    private String addApp(String pkg, int uid) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        // This uid is the one AppInfoStore maps the package to;
        // installedAppsComeFromPackageManager gives two packages the same one.
        pi.applicationInfo.uid = uid;
        pi.applicationInfo.nonLocalizedLabel = pkg.toUpperCase();
        shadowOf(app.getPackageManager()).installPackage(pi);
        return pkg;
    }

    /** Hands the intent that a real request helper starts to the running TestService and waits. */
    private void deliver(ServiceController<TestService> service, Runnable request) {
        // Clearing first makes getNextStartedService return the intent this request starts, not
        // one left by creating the service or by an earlier call.
        shadowOf(app).clearStartedServices();
        request.run();
        // The intent goes through onStartCommand of the service the caller built, so that
        // service's state carries from one delivery to the next.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        // TestService handles intents on its own HandlerThread, read by reflection from the field
        // workerThread; idling its looper runs the queued work now.
        Looper worker = ((HandlerThread) ReflectionHelpers.getField(service.get(), "workerThread")).getLooper();
        shadowOf(worker).idle();
        // The main looper goes last, for what the worker posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long total(List<?> flows, int uid) {
        long sum = 0;
        for (Object f : flows) {
            // Rows of other uids add 0, so with rows for 10101 and 10102, total(rows, 10102) sums
            // only 10102's bytes.
            sum += ((FlowData) f).uid == uid ? ((FlowData) f).getTotalBytes() : 0;
        }
        return sum;
    }

    private static String text(MainActivity a, int value, int unit) {
        // Joins value and unit, e.g. "4" and "KB" give "4KB"; the empty string makes + join the
        // two CharSequences as text.
        return ((TextView) a.findViewById(value)).getText() + "" + ((TextView) a.findViewById(unit)).getText();
    }

    @Test
    public void mobileTrafficGoesThroughTestServiceIntoMainScreenTotals() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 3 × 1024 received plus 1024 sent: 4096 bytes, shown as 4KB.
        install(10101, 3 * 1024, 1024);
        install(10102, 5000, 0);
        NetStatusCache.getInstance().setMobileNetWork(10102, false); // blocked on mobile: not saved
        ServiceController<TestService> service = Robolectric.buildService(TestService.class).create();

        // The refresh reads the counters, stores the mobile traffic of unblocked uids and tells
        // the main screen to reload.
        deliver(service, () -> TestService.requestUiRefresh(app));

        List<FlowData> rows = LocalStorage.getInstance().queryAll();
        // Row 0 is 10101's: 3072 + 1024 = 4096.
        assertEquals(4096, rows.get(0).getMobileRx() + rows.get(0).getMobileTx());
        assertEquals(0, total(rows, 10102));
        // UI_REFRESH_DATA made the main screen reload its day and month totals.
        assertEquals("4KB", text(main, R.id.day_value, R.id.day_dal));
        assertEquals("4KB", text(main, R.id.month_value, R.id.month_dal));

        // A poll posts the per-uid traffic since the last poll, blocked uids included.
        List<Event> events = new ArrayList<Event>();
        // Collects every event posted under TestService's UI tag; the poll's TrafficEvent is the
        // last one.
        EventBus.getInstance().register(TestService.uiTag, events::add);
        UidTrafficStats.BYTES.put(10102, new long[] {6000, 0});
        // Both uids report their whole counters, 4096 and 6000, not 6000 − 5000 for 10102: the
        // refresh above was not a poll, so nothing is taken off.
        deliver(service, () -> TestService.startWithPeriod(app, 0));
        Map<Integer, Long> polled = new HashMap<Integer, Long>();
        for (UidTrafficData d : ((TrafficEvent) events.get(events.size() - 1)).list) {
            polled.put(d.uid, d.total());
        }
        assertEquals(Long.valueOf(4096), polled.get(10101));
        assertEquals(Long.valueOf(6000), polled.get(10102));
    }

    @Test
    public void newDayResetsDailyDataAndKeepsHistory() {
        // 10201's 100 bytes are stored while it is named as the top app in the sync request.
        String top = install(10201, 100, 0);
        ServiceController<TestService> service = Robolectric.buildService(TestService.class).create();
        deliver(service, () -> TestService.requestTopTaskSync(app, top, "other"));
        // Traffic of the app that was on top counts as foreground.
        assertEquals(0, LocalStorage.getInstance().queryAll().get(0).getBackgroundBytes());

        // Same day: today's rows add up.
        install(10202, 200, 0);
        deliver(service, () -> TestService.requestScreenOffSync(app));
        // Two rows for today, one for each app stored so far.
        assertEquals(2, LocalStorage.getInstance().queryTodayFlows().size());

        // The last reset was yesterday: today's figures start over, the hourly history stays.
        app.getSharedPreferences("flow_settings", 0).edit()
                .putLong("reset_time", System.currentTimeMillis() - 24 * 3600 * 1000L).commit();
        install(10203, 300, 0);
        // This sync finds the last reset in an earlier day, so it clears today's figures before
        // storing 10203's 300 bytes.
        deliver(service, () -> TestService.requestShutdownSync(app));
        List today = LocalStorage.getInstance().queryTodayFlows();
        assertEquals(1, today.size());
        assertEquals(300, total(today, 10203));
        // 10203 was never the top app, so all 300 bytes count as background.
        assertEquals(300, ((FlowData) today.get(0)).getBackgroundBytes());
        // Three: the rows of all three apps outlived the daily reset.
        assertEquals(3, LocalStorage.getInstance().queryTrafficCounters());
        // The sync moved the reset time to the present; 60000 ms of slack covers the test's own
        // run time.
        assertTrue(FlowSettings.getResetTime(app) > System.currentTimeMillis() - 60000);

        // Wi-Fi traffic is not stored (as written); an idle window changes nothing.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        install(10204, 400, 0);
        // The same refresh that stored mobile traffic in the first test stores nothing on Wi-Fi.
        deliver(service, () -> TestService.requestUiRefresh(app));
        assertEquals(0, total(LocalStorage.getInstance().queryAll(), 10204));
    }

    @Test
    public void cycleBoundsAroundBillingDay() {
        // getCycleOf(date, billing day) takes yyyyMMdd integers and returns the cycle that holds
        // the date: with day 15, the 14th is the last day of the cycle that began on the 15th of
        // the month before.
        assertRange(20260215, 20260314, CommonUtil.getCycleOf(20260314, 15));
        // The billing day itself opens a new cycle, which ends the day before the next billing
        // day.
        assertRange(20260315, 20260414, CommonUtil.getCycleOf(20260315, 15));
        // A cycle can run across the end of a year.
        assertRange(20251205, 20260104, CommonUtil.getCycleOf(20260104, 5));
        // A billing day past the month's end falls on its last day.
        assertRange(20260131, 20260227, CommonUtil.getCycleOf(20260210, 31));
        assertRange(20260228, 20260330, CommonUtil.getCycleOf(20260228, 31));
        // With billing day 1, each calendar month that touches the range is one cycle: four of
        // them, the last a whole month.
        List<CycleRange> cycles = CommonUtil.getCyclesInRange(20251220, 20260310, 1);
        assertEquals(4, cycles.size());
        assertRange(20260301, 20260331, cycles.get(3));
        // getCycleEnd reads the billing day from FlowSettings instead of taking it as an argument,
        // so it is set first.
        FlowSettings.setBillingDay(app, 31);
        assertEquals(20260330, CommonUtil.getCycleEnd(20260228));
        // A cycle starting on the 31st is followed by one starting on the next month's 31st, so it
        // ends on the 30th.
        assertEquals(20260130, CommonUtil.getCycleEnd(20251231));
    }

    private static UidTrafficData window(int uid, long bytes, boolean mobile, Calendar at) {
        // The bytes land in mobile rx (getMobileRx reads them back below); buildMark tags the
        // window's network, and timetag fixes its day and hour.
        UidTrafficData d = new UidTrafficData(uid, bytes, 0, 0);
        d.buildMark(mobile ? NET_STATUS.MOBILE : NET_STATUS.WIFI, null, 0);
        d.timetag = at.getTimeInMillis();
        return d;
    }

    @Test
    public void storedUsageAnswersTheScreensQueries() {
        LocalStorage db = LocalStorage.getInstance();
        Calendar now = Calendar.getInstance(), y = Calendar.getInstance(), y2;
        y.add(Calendar.DATE, -1);
        // Yesterday at 10 and, in the clone, at 11, so both windows fall on the same past day even
        // when the test runs near midnight.
        y.set(Calendar.HOUR_OF_DAY, 10);
        (y2 = (Calendar) y.clone()).add(Calendar.HOUR_OF_DAY, 1);
        // toDateKey gives a calendar's yyyyMMdd integer.
        int today = CommonUtil.toDateKey(now), yday = CommonUtil.toDateKey(y);
        db.save(Arrays.asList(window(10301, 1000, true, y), window(10301, 500, false, now),
                window(10302, 1000, true, y), window(10302, 2000, true, y2)));
        // Three hourly rows yesterday: 10301 at 10, and 10302 at 10 and at 11; 10301's Wi-Fi
        // window belongs to today.
        assertEquals(3, db.queryByDate(yday).size());
        db.clearHourly(); // past days' hours fold into one row a day (hour -1), totals stay
        // true merges each app's rows across the days, largest first: 10302 has 1000 + 2000 =
        // 3000, then 10301 has 1000 mobile + 500 Wi-Fi = 1500.
        List<FlowData> apps = db.queryFlows(yday, today, true);
        assertEquals(10302, apps.get(0).uid);
        assertEquals(3000, apps.get(0).getMobileRx());
        assertEquals(1500, apps.get(1).getTotalBytes());
        assertEquals(-1, db.queryByDate(yday).get(1).hour);
        // false keeps rows apart by hour, and today's rows were not folded.
        assertEquals(now.get(Calendar.HOUR_OF_DAY), ((FlowData) db.queryFlows(today, today, false).get(0)).hour);
    }

    @Test
    public void planWrittenByCalibrationIsRead() {
        FlowSettings.setMonthTotal(app, 100000);
        // Calibration's two figures: the plan, and what had been used when calibrating.
        FlowSettings.setMonthUsed(app, 30000);
        // Stored today: 5000 on mobile and 7000 on Wi-Fi.
        LocalStorage.getInstance().save(Arrays.asList(window(10401, 5000, true, Calendar.getInstance()),
                window(10402, 7000, false, Calendar.getInstance())));
        assertTrue(FlowSettings.isPlanConfigured(app));
        assertEquals(100000, FlowSettings.getMonthTotal(app));
        // The calibrated figure plus mobile traffic stored since:
        assertEquals(35000, FlowSettings.getMonthUsed(app));
        // 100000 − 35000.
        assertEquals(65000, FlowSettings.getRemainFlow(app));
        FlowSettings.setBillingDay(app, 15); // was 1: a new cycle, the old figure no longer counts
        // Only the 5000 stored in the new cycle counts, leaving 100000 − 5000 = 95000.
        assertEquals(5000, FlowSettings.getMonthUsed(app));
        assertEquals(95000, FlowSettings.getRemainFlow(app));
    }

    @Test
    public void installedAppsComeFromPackageManager() {
        AppInfoStore store = AppInfoStore.getInstance();
        assertEquals(GApplication.appUid, store.getUid(app.getPackageName())); // read at start
        store.addPackage(addApp("app.one", 10601));
        store.addPackage(addApp("app.two", 10601)); // a shared uid: the first named keeps it
        assertEquals("app.one", store.getPackageName(10601));
        // The label addApp set: the package name in capitals.
        assertEquals("APP.TWO", store.getAppName("app.two"));
        assertTrue(store.getAllUids().contains(10601) && store.isInstalled("app.two"));
        store.removePackage("app.one");
        // Removing the first owner hands the shared uid to the package that is still installed.
        assertEquals("app.two", store.getPackageName(10601));
        // A package no longer known reads uid 0.
        assertEquals(0, store.getUid("app.one"));
    }

    /** To the manifest's receiver for it (Robolectric drops its data scheme), then the LocalService it starts. */
    private void broadcast(Intent intent) {
        assertEquals(PackageChangeReceiver.class.getName(),
                app.getPackageManager().queryBroadcastReceivers(intent, 0).get(0).activityInfo.name);
        // The receiver is called directly, with the intent's data intact.
        new PackageChangeReceiver().onReceive(app, intent);
        Intent started = shadowOf(app).getNextStartedService();
        // null when the receiver started no service, so there is nothing to run.
        if (started != null) {
            LocalService s = Robolectric.buildService(LocalService.class, started).create().startCommand(0, 1).get();
            // LocalService works on its own looper, read from the field mServiceLooper; idling it
            // finishes that work before the caller asserts.
            shadowOf((Looper) ReflectionHelpers.getField(s, "mServiceLooper")).idle();
        }
    }

    @Test
    public void appStartAndPackageBroadcastsReachLocalService() {
        assertEquals(NET_STATUS.MOBILE, GApplication.getNetStatus()); // the host's default network
        List<Intent> started = shadowOf(app).getAllStartedServices();
        // Starting the app starts services; the last one carries the poll period in _poll_period.
        assertEquals(3600000, started.get(started.size() - 1).getIntExtra("_poll_period", 0)); // TestService
        // Otherwise broadcast would pick up a service queued by the app's start instead of the one
        // the receiver starts.
        shadowOf(app).clearStartedServices();

        String pkg = addApp("app.new", 10701);
        NetStatusCache cache = NetStatusCache.getInstance();
        cache.setMobileNetWork(10701, false); // blocked under an earlier install
        // An install resets the uid to allowed on mobile, whatever an earlier install left.
        broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        assertEquals(10701, AppInfoStore.getInstance().getUid(pkg));
        assertTrue(cache.isMobileNetWork(10701));

        cache.setMobileNetWork(10701, false);
        AppNetWorkData settings = new AppNetWorkData();
        settings.uid = 10701;
        // A per-app settings row for the uid, which the real uninstall below must delete.
        LocalStorage.getInstance().save(settings);
        assertEquals(1, LocalStorage.getInstance().getAppNetWorkDataList().size());
        shadowOf(app.getPackageManager()).removePackage(pkg);
        Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pkg));
        // new Intent(removed) is a copy, so the replacing extra stays off removed, which is used
        // next for the real uninstall.
        broadcast(new Intent(removed).putExtra(Intent.EXTRA_REPLACING, true)); // an update: the app stays
        assertTrue(AppInfoStore.getInstance().isInstalled(pkg));
        broadcast(removed);
        assertFalse(AppInfoStore.getInstance().isInstalled(pkg));
        // A real removal also resets the uid to allowed on mobile and deletes its settings rows.
        assertTrue(cache.isMobileNetWork(10701));
        assertTrue(LocalStorage.getInstance().getAppNetWorkDataList().isEmpty());
    }

    private static void assertRange(int start, int end, CycleRange range) {
        assertEquals(start, range.start);
        assertEquals(end, range.end);
    }
}
