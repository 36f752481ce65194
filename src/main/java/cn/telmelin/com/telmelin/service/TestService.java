/*
 * Turns action intents into traffic bookkeeping, reminders and dialogs. Static request helpers
 * build an intent carrying one of the action constants and start the service, and onHandleIntent
 * dispatches on that action. The sync actions all funnel into processTraffic, which takes traffic
 * since lastSendTime from TrafficRepository, tags it with a network and package, stores mobile
 * entries and broadcasts UI_REFRESH_DATA; each poll instead posts a TrafficEvent on the EventBus.
 * Fields such as currentPackage, uidState, lastSendTime and nextSendTime carry state between
 * intents, and maybeReport, helped by DelayedCheckTask, sends an ActiveReport every four to six
 * hours.
 */
package cn.telmelin.com.telmelin.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import cn.telmelin.com.telmelin.BaseActivity;
import cn.telmelin.com.telmelin.DisconnectVpnDialogActivity;
import cn.telmelin.com.telmelin.FlowDialogActivity;
import cn.telmelin.com.telmelin.GApplication;
import cn.telmelin.com.telmelin.TrafficRepository;
import cn.telmelin.com.telmelin.VPNDialogActivity;
import cn.telmelin.com.telmelin.bean.AppNetWorkData;
import cn.telmelin.com.telmelin.bean.NET_STATUS;
import cn.telmelin.com.telmelin.bean.UidTrafficData;
import cn.telmelin.com.telmelin.event.TrafficEvent;
import cn.telmelin.com.telmelin.notifications.Notifications;
import cn.telmelin.com.telmelin.notifications.TrafficNotifier;
import cn.telmelin.com.telmelin.receiver.UserPreSentReceive;
import cn.telmelin.com.telmelin.service.speedtest.NetStatusCache;
import cn.telmelin.com.telmelin.storage.AppInfoStore;
import cn.telmelin.com.telmelin.storage.LocalStorage;
import cn.telmelin.com.telmelin.util.CommonUtil;
import cn.telmelin.com.telmelin.util.EventLogger;
import cn.telmelin.com.telmelin.util.FlowSettings;
import cn.telmelin.com.telmelin.util.LogUtil;
import cn.telmelin.com.telmelin.util.NetworkUtil;
import cn.telmelin.com.telmelin.vpn.core.LocalVpnService;
import cn.telmelin.com.telmelin.vpn.core.VpnListener;
import com.cm.kinfoc.report.ActiveReport;
import eventbus.core.EventBus;
import eventbus.core.model.Event;
import eventbus.core.model.EventTag;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;

/**
 * Added as a VpnListener in onCreate and removed in onDestroy.
 */
public class TestService extends PollingService implements VpnListener {


    /**
     * Action strings are prefixed with the process name; the request helpers set them and
     * onHandleIntent matches them with equals, so a helper and its handler branch must use the
     * same constant.
     */
    public static final String SYNC_ON_NETWORK_CHANGED = GApplication.processName
            + ".ACTION_SYNC_ON_NETWORK_CHANGED";
    public static final String SYNC_ON_TOP_TASK_CHANGED = GApplication.processName
            + ".ACTION_SYNC_ON_TOP_TASK_CHANGED";
    public static final String SYNC_ON_SCREEN_OFF = GApplication.processName + ".ACTION_SYNC_ON_SCREEN_OFF";
    public static final String SYNC_ON_SCREEN_ON = GApplication.processName + ".ACTION_SYNC_ON_SCREEN_ON";
    public static final String SYNC_ON_SHUTDOWN = GApplication.processName + ".ACTION_SYNC_ON_SHUTDOWN";
    public static final String SYNC_ON_DAY_END = GApplication.processName + ".ACTION_SYNC_ON_DAY_END";

    public static final String APP_NETWORK = GApplication.processName + ".ACTION_APP_NETOWRK";
    public static final String APP_REMEMBER_ME = GApplication.processName + ".ACTION_APP_REMBER_ME";
    public static final String CLEAR_NOTIFY = GApplication.processName
            + ".ACTION_CLEAR_NOTIFY";
    public static final String CLEAR_HOURLY_DATA = GApplication.processName
            + ".ACTION_CLEAR_HOURLY_DATA";

    public static final String ON_TEST_START = GApplication.processName
            + ".ACTION_ON_TEST_START";
    public static final String ON_TEST_END = GApplication.processName
            + ".ACTION_ON_TEST_END";
    /**
     * UI_REFRESH asks this service to commit traffic, while UI_REFRESH_DATA is the local broadcast
     * it sends after a commit.
     */
    public static final String UI_REFRESH = GApplication.processName
            + "._ACTION_UI_REFESH";
    public static final String UI_REFRESH_DATA = GApplication.processName
            + "._ACTION_UI_REFESH_DATA";
    public static final String REFRESH_NOTIFY_BAR = GApplication.processName
            + "._ACTION_REFESH_NOTIFY_BAR";

    public static final String REMOVE_APP_UPDATE_DATA = GApplication.processName
            + ".ACTION_REMOVE_APP_UPDATE_DATA";

    public static final String START_SPEED_MONITOR = GApplication.processName
            + ".ACTION_START_SPEED_MONITOR";

    public static final String STOP_SPEED_MONITOR = GApplication.processName
            + ".ACTION_STOP_SPEED_MONITOR";

    public static final String CHECK_FOR_BIG_THIEVES = GApplication.processName
            + ".ACTION_CHECK_FOR_BIG_THIEVES";

    public static final String START_UPDATE_SWITCH_WHITELIST_DATA = GApplication.processName
            + ".ACTION_START_UPDATE_SWITCH_WHITELIST_DATA";

    /**
     * Attached to every event posted through dispatchEvent.
     */
    public static EventTag uiTag = new EventTag(EventTag.UI);

    private static int POLL_PERIOD = 30 * 1000;
    private static int RETRY_PERIOD = 15 * 1000;
    private static int LONG_PERIOD = 150 * 1000;

    /**
     * Listens for screen on, screen off and user present; registered in onCreate and unregistered
     * in onDestroy.
     */
    UserPreSentReceive screenReceiver;
    /**
     * Kept so scheduleDayEnd can cancel the previous midnight alarm before setting a new one.
     */
    PendingIntent dayEndIntent;
    /**
     * True once the six-hour VPN reminder has fired within the current 24-hour window; held only
     * in memory.
     */
    private boolean reminded = false;

    public TestService() {
        super();
        tag = "TestService";
        dayEndIntent = null;
    }

    private Random random = null;

    /**
     * -1 means not yet loaded from FlowSettings; a loaded 0 means no send time was stored.
     */
    private long nextSendTime = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        // Seeds the package used by screen, network and UI syncs until the first top-task change
        // replaces it.
        currentPackage = ForegroundAppMonitor.getInstance().getForegroundPackage();
        screenReceiver = new UserPreSentReceive();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        this.registerReceiver(screenReceiver, filter);
        // Arms the alarm that brings the service back at midnight with SYNC_ON_DAY_END.
        scheduleDayEnd();
        TrafficNotifier.getInstance().updateNotificationForced(true);
        LocalVpnService.addListener(this);
        EventLogger.log(this, "TestService_onCreate");
        // Android runs onCreate before any start command is delivered, so handlers can rely on
        // LocalStorage being initialised.
        LocalStorage.getInstance().init(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventLogger.log(this, "TestService_onDestroy");
        LocalVpnService.removeListener(this);
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
        }
    }

    /**
     * Cancels the previous alarm, then sets an RTC_WAKEUP alarm for the next local midnight that
     * starts the service with SYNC_ON_DAY_END. FLAG_CANCEL_CURRENT with request code 124 replaces
     * any existing matching pending intent. Example: called at 15:40 on the 3rd, the calendar
     * becomes 00:00:00 on the 3rd and one day is added, giving midnight starting the 4th;
     * milliseconds keep their current value.
     */
    private void scheduleDayEnd() {
        AlarmManager mgr = (AlarmManager) GApplication.instance.getSystemService(Context.ALARM_SERVICE);
        if (dayEndIntent != null) mgr.cancel(dayEndIntent);
        Intent intent = dayEndIntent(GApplication.instance);
        dayEndIntent = PendingIntent.getService(GApplication.instance, 124, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        // getTime makes the calendar recompute from the fields just set before the day is added.
        calendar.getTime();
        calendar.add(Calendar.DATE, 1);

        mgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), dayEndIntent);

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system can pass a null intent when it restarts the service, so only a present intent
        // is logged.
        if (intent != null) {
            LogUtil.log("CPU_TEST", intent.getAction());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * updateAppData reads these extras back under the same keys, with defaults for any that are
     * missing.
     */
    public static void startWhitelistUpdate(Context context,
                                            boolean isWifiSwitch, boolean isMobSwitch, boolean isWhiteList, int uid) {
        Intent intent = new Intent(context, TestService.class);
        intent.setAction(START_UPDATE_SWITCH_WHITELIST_DATA);
        intent.putExtra("_isWifiSwitch", isWifiSwitch);
        intent.putExtra("_isMobSwitch", isMobSwitch);
        intent.putExtra("_isWhiteList", isWhiteList);
        intent.putExtra("_uid", uid);
        context.startService(intent);
    }


    public static void startWithPeriod(Context context, int period) {
        context.startService(newIntent(context, TestService.class, period));
    }

    public static void start(Context context) {
        context.startService(newIntent(context, TestService.class));
    }

    public static void requestClearNotify(Context context) {
        Intent intent = new Intent(context, TestService.class);
        intent.setAction(CLEAR_NOTIFY);
        context.startService(intent);
    }

    public static void requestDayEnd(Context context) {
        Intent requestIntent = new Intent(context, TestService.class);
        requestIntent.setAction(SYNC_ON_DAY_END);
        context.startService(requestIntent);
    }

    /**
     * Same action as requestDayEnd; scheduleDayEnd wraps this intent in the alarm's PendingIntent.
     */
    public static Intent dayEndIntent(Context context) {
        Intent requestIntent = new Intent(context, TestService.class);
        requestIntent.setAction(SYNC_ON_DAY_END);
        return requestIntent;
    }

    /**
     * The status from before the change travels as ':net-last' and is read back with
     * getSerializableExtra in onNetworkChanged.
     */
    public static void requestNetworkSync(Context context, NET_STATUS lastNetStatus) {
        Intent intent = new Intent(context, TestService.class);
        intent.putExtra(":net-last", lastNetStatus);
        intent.setAction(SYNC_ON_NETWORK_CHANGED);
        context.startService(intent);
    }

    /**
     * The keys ':prev-pn' and ':curr_pn' are read in handlePackageChanged.
     */
    public static void requestTopTaskSync(Context context, String lastPackageName, String packageName) {
        Intent intent = new Intent(context, TestService.class);
        intent.setAction(SYNC_ON_TOP_TASK_CHANGED);
        intent.putExtra(":prev-pn", lastPackageName);
        intent.putExtra(":curr_pn", packageName);
        context.startService(intent);
    }

    public static void requestScreenOffSync(Context context) {
        Intent intent = new Intent(context, TestService.class);
        intent.setAction(SYNC_ON_SCREEN_OFF);
        context.startService(intent);
    }

    public static void requestScreenOnSync(Context context) {
        Intent intent = new Intent(context, TestService.class);
        intent.setAction(SYNC_ON_SCREEN_ON);
        context.startService(intent);
    }

    public static void requestShutdownSync(Context context) {
        Intent intent = new Intent(context, TestService.class);
        intent.setAction(SYNC_ON_SHUTDOWN);
        context.startService(intent);
    }

    public static void restartWithPeriod(Context context, int period) {
        context.startService(newIntent(context, TestService.class, period));
    }

    public static void requestUiRefresh(Context context) {
        Intent intent = new Intent(context, TestService.class);
        intent.setAction(UI_REFRESH);
        context.startService(intent);
    }

    public static void requestRefreshNotifyBar(Context context) {
        Intent intent = new Intent(context, TestService.class);
        intent.setAction(REFRESH_NOTIFY_BAR);
        context.startService(intent);
    }

    /**
     * A status of 1 becomes true and any other value false; requestAppCheck maps ischeck the same
     * way.
     */
    public static void requestRememberMe(Context context, int uid, int status) {
        Intent intent = new Intent(context, TestService.class);
        intent.setAction(APP_REMEMBER_ME);
        intent.putExtra("_uid", uid);
        intent.putExtra("_status", status == 1 ? true : false);
        context.startService(intent);
    }

    public static void requestAppCheck(Context context, int uid, int ischeck) {
        Intent intent = new Intent(context, TestService.class);
        intent.setAction(APP_NETWORK);
        intent.putExtra("_uid", uid);
        intent.putExtra("_ischeck", ischeck == 1 ? true : false);
        context.startService(intent);
    }

    /**
     * The reported window is the time since pollTime; example: a pollTime 30 s ago gives a
     * timePassed of 30000 ms.
     */
    @Override
    protected void onPoll(int pollType, int pollCode, long pollTime) {
        long timePassed = System.currentTimeMillis() - pollTime;
        reportTrafficSince(timePassed);
    }

    /**
     * Copies the per-uid map values into a list, so the TrafficEvent carries them along with the
     * network status and the window length.
     */
    protected void reportTrafficSince(long timePassed) {

        NET_STATUS net = GApplication.getNetStatus();
        Map<Integer, UidTrafficData> traffics = TrafficRepository.getInstance().getRecentTraffic(timePassed);
        List<UidTrafficData> uidTrafficDataList = new ArrayList<UidTrafficData>();
        for (UidTrafficData data : traffics.values()) {
            uidTrafficDataList.add(data);
        }

        TrafficEvent following = new TrafficEvent(net, uidTrafficDataList, timePassed);
        dispatchEvent(following);
    }

    /**
     * A null event is ignored; otherwise it is tagged for the UI before posting.
     */
    protected void dispatchEvent(Event following) {
        if (following != null) {
            following.setTag(uiTag);
            EventBus.getInstance().post(following);
        }
    }


    @Override
    protected void onStopPolling() {
        log(" *** STOP POLLING");
    }


    /**
     * Sends an ActiveReport once nextSendTime has passed, then schedules the next one 4 to 6 hours
     * later. While a delayed check is pending, it returns until threshold has elapsed since that
     * timer started. The first call only loads nextSendTime. If the stored value is 0, a check is
     * scheduled after threshold, and that later call sends at once because 0 is already in the
     * past.
     */
    final void maybeReport() {
        if (timerRunning) {
            long timePass = System.currentTimeMillis() - lastTimerStart;
            if (timePass < threshold) {
                return;
            }
        }
        if (random == null) {
            random = new Random();
        }
        // The first call only loads the stored time; sending is checked on later calls.
        if (nextSendTime < 0) {
            nextSendTime = FlowSettings.getNextSendTime(this);
            if (nextSendTime == 0) {
                startDelayedCheck(threshold);
            }
            return;
        }
        boolean shallSend = nextSendTime <= System.currentTimeMillis();
        if (shallSend) {
            new ActiveReport().setEnabled(true).report();
            // The gap is 3 h plus 1 to 3 h; example: nextInt(3) returns 1, so the gap is 3 + 2 = 5
            // h, or 18000000 ms.
            nextSendTime = System.currentTimeMillis() + 3 * 3600 * 1000 + (random.nextInt(3) + 1) * 3600 * 1000;
            FlowSettings.setNextSendTime(this, nextSendTime);
        }
    }

    /**
     * Start time of the latest delayed check, compared with threshold in maybeReport.
     */
    long lastTimerStart = System.currentTimeMillis();

    /**
     * 60 s, used both as the delayed check's delay and as the minimum wait maybeReport enforces
     * while that check is pending.
     */
    long threshold = 60 * 1000;
    /**
     * Set by startDelayedCheck and cleared by DelayedCheckTask when it fires.
     */
    boolean timerRunning = false;

    /**
     * Starts a new Timer for each check; with a Long.MAX_VALUE period the task runs once after
     * timePass ms and then cancels its own timer.
     */
    private void startDelayedCheck(long timePass) {
        lastTimerStart = System.currentTimeMillis();
        timerRunning = true;
        Timer timer = new Timer();
        DelayedCheckTask task = new DelayedCheckTask(this, timer);
        timer.schedule(task, timePass, Long.MAX_VALUE);
    }

    /**
     * Commits the traffic gathered since lastSendTime. The report check runs first, then the
     * window is fetched. An empty result returns before lastSendTime moves, so the next call
     * covers a longer window. With no network nothing is committed either, and the same traffic is
     * fetched again later. Top-task changes use the top-task query, and every other action uses
     * getTrafficSince.
     */
    private void processTraffic(NET_STATUS net, String last, String act) {
        CommonUtil.refresh(this);
        maybeReport();
        // Holds the current time, not a duration. The window passed below is now minus
        // lastSendTime, which on the first call, with lastSendTime 0, spans everything since the
        // epoch. It is also stored as each entry's timetag.
        long timePassed = System.currentTimeMillis();
        Map<Integer, UidTrafficData> traffics = null;
        if (SYNC_ON_TOP_TASK_CHANGED.equals(act)) {
            traffics = TrafficRepository.getInstance().getTrafficSinceTopTask(timePassed - lastSendTime);
        } else {
            traffics = TrafficRepository.getInstance().getTrafficSince(timePassed - lastSendTime);
        }
        if (traffics == null || traffics.isEmpty()) {
            return;
        }
        // Daily data is reset only when there is traffic to commit, and before the new entries are
        // saved.
        resetDailyDataIfNeeded();
        if (net != NET_STATUS.NO) {
            // Moved before marking, using a fresh clock read taken slightly after timePassed.
            lastSendTime = System.currentTimeMillis();
            markTraffic(traffics, net, last, timePassed);

            // On mobile, only uids for which NetStatusCache.isMobileNetWork is true are saved.
            if (net == NET_STATUS.MOBILE) {
                List<UidTrafficData> appNetWorkDatas = new ArrayList<UidTrafficData>();
                Iterator<Integer> it = traffics.keySet().iterator();
                while (it.hasNext()) {
                    Integer uid = it.next();
                    if (NetStatusCache.getInstance().isMobileNetWork(uid)) {
                        appNetWorkDatas.add(traffics.get(uid));
                    }
                }
                LocalStorage.getInstance().save(appNetWorkDatas);
            }
            LogUtil.log("testservice", "commit");
            sendDataBroadcast();
        }
    }

    /**
     * A stored time of 0 means first run, so it is only stamped; a stamp from another day is
     * refreshed and the daily totals in LocalStorage are cleared.
     */
    private void resetDailyDataIfNeeded() {
        long lastTime = FlowSettings.getResetTime(this);
        if (lastTime == 0) {
            FlowSettings.setResetTimeNow(this);
        } else if (isDifferentDay(lastTime)) {
            FlowSettings.setResetTimeNow(this);
            // 重置dailydata

            LocalStorage.getInstance().resetDaily();
        }
    }

    /**
     * Compares day of month and month in the default time zone. The year is not compared, so the
     * same date a year apart counts as the same day. Example: the 3rd of May against the 4th of
     * May returns true.
     */
    private boolean isDifferentDay(long lastTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(lastTime));
        int day1 = calendar.get(Calendar.DAY_OF_MONTH);
        int month1 = calendar.get(Calendar.MONTH) + 1;
        calendar.setTime(new Date(System.currentTimeMillis()));
        int day2 = calendar.get(Calendar.DAY_OF_MONTH);
        int month2 = calendar.get(Calendar.MONTH) + 1;
        return day1 != day2 || month1 != month2;
    }


    /**
     * Stamps every traffic entry with the network, the package and the package's uid, plus the
     * commit time; the uid is resolved once for all entries.
     */
    public static void markTraffic(Map traffics,
                                   NET_STATUS net, String pkg, long timetag) {
        int uid = AppInfoStore.getInstance().getUid(pkg);
        for (UidTrafficData data : (Collection<UidTrafficData>) traffics.values()) {
            data.buildMark(net, pkg, uid);
            data.timetag = timetag;
        }
    }


    /**
     * Base handling runs first. Intents without an action are ignored, and any action not listed
     * below falls through without effect.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);
        if (intent == null) {
            return;
        }
        if (intent.getAction() == null) {
            return;
        }
        String act = intent.getAction();
        if (SYNC_ON_NETWORK_CHANGED.equals(act)) {
            onNetworkChanged(intent);
        } else if (SYNC_ON_SHUTDOWN.equals(act)) {
            onShutdown(intent);
        } else if (SYNC_ON_SCREEN_ON.equals(act)) {
            onScreenOn(intent);
        } else if (SYNC_ON_SCREEN_OFF.equals(act)) {
            onScreenOff(intent);
        } else if (SYNC_ON_TOP_TASK_CHANGED.equals(act)) {
            handlePackageChanged(intent);
        } else if (APP_NETWORK.equals(act)) {
            setAppCheck(intent);
        } else if (APP_REMEMBER_ME.equals(act)) {
            setRememberMe(intent);
        } else if (CLEAR_NOTIFY.equals(act)) {
            clearNotify(intent);
        } else if (CLEAR_HOURLY_DATA.equals(act)) {
            clearHourlyData();
        } else if (ON_TEST_START.equals(act) || ON_TEST_END.equals(act)) {
            // test start/end need no handling here
        } else if (UI_REFRESH.equals(act)) {
            onUiRefresh(intent);
        } else if (START_UPDATE_SWITCH_WHITELIST_DATA.equals(act)) {
            updateAppData(intent);
        } else if (REFRESH_NOTIFY_BAR.equals(act)) {
            showNotifyBar();
        } else if (CHECK_FOR_BIG_THIEVES.equals(act)) {
            checkBigThieves();
        } else if (SYNC_ON_DAY_END.equals(intent.getAction())) {
            onDayEnd();
        }
    }

    private void checkBigThieves() {
        TrafficNotifier.getInstance().notifyBigThieves();
    }

    private void showNotifyBar() {
        TrafficNotifier.getInstance().updateNotificationForced(true);
    }


    /**
     * Runs from the midnight alarm or from requestDayEnd. If the stored last day equals today's
     * day of month, nothing happens and no new alarm is set. Otherwise a pending day matching
     * today is cleared and a data broadcast sent, today is stored, and the next midnight alarm is
     * armed. Example: last day 3, the alarm fires on the 4th with pending day 4, so it broadcasts,
     * stores 4 and schedules the 5th.
     */
    private void onDayEnd() {
        int day = FlowSettings.getLastDay(GApplication.getContext());
        Calendar calendar = Calendar.getInstance();
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        if (currentDay == day) {
            // still the same day
        } else {
            if (FlowSettings.getPendingDay(GApplication.getContext()) == currentDay) {
                FlowSettings.setPendingDay(GApplication.getContext(), 0);
                LogUtil.log("testservice", "end_day");
                sendDataBroadcast();
            }
            FlowSettings.setLastDay(GApplication.getContext(), currentDay);
            scheduleDayEnd();
        }
    }

    /**
     * Missing extras default to uid 0, Wi-Fi and mobile switches on, and not whitelisted. A new
     * record gets its package and app name from AppInfoStore. New or existing, the record has all
     * three flags overwritten and is saved.
     */
    private void updateAppData(Intent intent) {
        if (intent != null) {
            int uid = intent
                    .getIntExtra("_uid", 0);
            boolean isWifi = intent.getBooleanExtra(
                    "_isWifiSwitch", true);
            boolean isMob = intent.getBooleanExtra(
                    "_isMobSwitch", true);
            boolean isWhite = intent.getBooleanExtra(
                    "_isWhiteList", false);
            LogUtil.log("testservice", "update data:" + uid);
            AppNetWorkData data = LocalStorage.getInstance().getAppData(uid);
            if (data == null) {
                data = new AppNetWorkData();
                data.uid = uid;
                data.pkg = AppInfoStore.getInstance().getPackageName(uid);
                data.appname = AppInfoStore.getInstance().getAppName(data.pkg);
            }
            data.setWifiNetWork(isWifi);
            data.setMobNetWork(isMob);
            data.setWhiteList(isWhite);
            LocalStorage.getInstance().save(data);
        }
    }

    private void clearHourlyData() {
        LocalStorage.getInstance().clearHourly();
    }

    private void clearNotify(Intent intent) {
        Notifications.getInstance(this).clear(Notifications.CLEAR_ACTION);
    }


    /**
     * Packs the last app-check request as uid * 100 + 1 when checked or uid * 100 + 2 when not; 0
     * means none. Example: uid 10123 checked gives 1012301, so % 10 is 1 and / 100 is 10123.
     */
    private int uidState = 0;

    /**
     * The uid is allowed on mobile in NetStatusCache at once, whatever the choice. Only a checked
     * request persists a switch: wifi_switch on Wi-Fi and mob_switch otherwise. An unchecked uid
     * stays allowed until leavePackage revokes it.
     */
    private void setAppCheck(Intent intent) {
        int uid = intent.getIntExtra("_uid", 0);
        boolean ischeck = intent.getBooleanExtra("_ischeck", false);
        uidState = encodeUidState(uid, ischeck);

        NetStatusCache.getInstance().setMobileNetWork(uid, true);
        if (ischeck) {
            AppNetWorkData data = LocalStorage.getInstance().getAppData(uid);
            if (data == null) {
                data = new AppNetWorkData();
                data.uid = uid;
            }
            if (GApplication.isWifiNetwork()) {
                data.wifi_switch = 1;
            } else {
                data.mob_switch = 1;
            }
            LocalStorage.getInstance().save(data);
        }
    }


    private boolean isCheckedFlag() {
        return uidState % 10 == 1;
    }

    private int getCheckedUid() {
        return uidState / 100;
    }

    private int encodeUidState(int uid, boolean ischeck) {
        return ischeck ? uid * 100 + 1 : uid * 100 + 2;
    }

    /**
     * The status defaults to true when the extra is missing; both the cache and the stored record
     * are updated.
     */
    private void setRememberMe(Intent intent) {
        int uid = intent.getIntExtra("_uid", 0);
        boolean status = intent.getBooleanExtra("_status", true);
        NetStatusCache.getInstance().setRemember(uid, status);
        AppNetWorkData data = LocalStorage.getInstance().getAppData(uid);
        if (data == null) {
            data = new AppNetWorkData();
            data.uid = uid;
            data.setRemberMe(status);
        }
        data.setRemberMe(status);
        LocalStorage.getInstance().save(data);
    }

    /**
     * Last foreground package seen; traffic committed on screen on, shutdown, UI refresh and
     * network changes is marked with it.
     */
    String currentPackage = null;

    /**
     * First the VPN dialog state is updated and the pending app-check choice is settled for the
     * app being left. Then the flow dialog and the reminder are considered. Last, traffic is
     * committed against the previous package using the top-task window.
     */
    private void handlePackageChanged(Intent intent) {
        String prevPkg = intent.getStringExtra(":prev-pn");
        currentPackage = intent.getStringExtra(":curr_pn");

        handleVpnDialog(currentPackage);
        leavePackage(prevPkg);
        showFlowDialog(currentPackage, prevPkg);
        remindIfNeeded(prevPkg);
        processTraffic(NetworkUtil.getNetStatus(this), prevPkg, intent.getAction());
        TrafficNotifier.getInstance().clearVpnReminder();
    }

    /**
     * Revokes a pending unchecked choice, or an empty one, when the app being left is not this
     * app. With no choice stored, uidState is 0, so uid 0 is passed to setMobileNetWork.
     */
    private void leavePackage(String prevPkg) {
        if (!isCheckedFlag() && !GApplication.packageName.equals(prevPkg)) {
            int uid = getCheckedUid();
            NetStatusCache.getInstance().setMobileNetWork(uid, false);
            uidState = 0;
            //重置标记.
            //用户未选择, 切换到了别的程序, 直接关闭.
        }
    }

    /**
     * Set while the system VPN consent package is in front. When another package comes to the
     * front, this app's dialogs are dismissed once and the flag clears.
     */
    private boolean vpnDialogShown = false;

    private void handleVpnDialog(String pn) {
        if ("com.android.vpndialogs".equals(pn)) {
            vpnDialogShown = true;
        } else {
            if (vpnDialogShown) {
                BaseActivity.dismissAll();
                VPNDialogActivity.finishDialog();
                vpnDialogShown = false;
            }
        }
    }

    /**
     * Skipped while the VPN consent dialog is involved. With the VPN off, mobile data on and
     * reminders enabled, a first reminder (stored time 0) or one after 24 h stamps the time and
     * resets reminded. Between 6 and 24 h, one extra reminder fires without stamping. Example:
     * with a stamp at 08:00, a change at 15:00 reminds once; at 09:00 the next day it reminds
     * again and restamps.
     */
    private void remindIfNeeded(String prev) {
        if ("com.android.vpndialogs".equals(currentPackage)
                || "com.android.vpndialogs".equals(prev)) {
            return;
        }

        boolean isMobile = GApplication.isMobileNetwork();
        if (!LocalVpnService.isRunning() && isMobile && FlowSettings.isRemindEnabled(GApplication.instance)) {
            long last = FlowSettings.getLastRemindTime(this);
            long elapsed = System.currentTimeMillis() - last;

            if (last == 0) {
                TrafficNotifier.getInstance().remindToStartVpn();
                FlowSettings.setLastRemindTime(this, System.currentTimeMillis());
                // 第一次设置, 提醒
                reminded = false;
            } else if (elapsed > 24 * 60 * 60 * 1000) {
                TrafficNotifier.getInstance().remindToStartVpn();
                FlowSettings.setLastRemindTime(this, System.currentTimeMillis());
                reminded = false;
            } else if (elapsed > 6 * 60 * 60 * 1000 && !reminded) {
                TrafficNotifier.getInstance().remindToStartVpn();
                reminded = true;
            }
        }
    }

    /**
     * Offers the flow dialog for the new app only when it is not whitelisted, not allowed on
     * mobile and not remembered, the VPN is enabled, the dialog setting is on, and the user did
     * not arrive from this app.
     */
    private void showFlowDialog(String pkg, String prev) {
        int uid = AppInfoStore.getInstance().getUid(pkg);
        boolean isWhiteList = NetStatusCache.getInstance().isWhiteList(uid);
        boolean flag = CommonUtil.isFlowDialogEnabled();
        LogUtil.log("testservice", "flag:" + flag);
        if (!isWhiteList
                && !NetStatusCache.getInstance().isMobileNetWork(uid)
                && LocalVpnService.vpnEnabled && flag
                && !GApplication.packageName.equals(prev)
                && !NetStatusCache.getInstance().isRemember(uid)) {
            String appName = AppInfoStore.getInstance().getAppName(pkg);
            FlowDialogActivity.start(this, appName, uid, 2);
        }
    }


    /**
     * Passes null as the package, so traffic is marked without one. Here traffic is committed
     * before CommonUtil.refresh, while onScreenOn refreshes first.
     */
    private void onScreenOff(Intent intent) {
        processTraffic(NetworkUtil.getNetStatus(this), null, intent.getAction());
        CommonUtil.refresh(this);
        TrafficNotifier.getInstance().clearVpnReminder();
    }

    private void onScreenOn(Intent intent) {
        CommonUtil.refresh(this);
        processTraffic(NetworkUtil.getNetStatus(this), currentPackage, intent.getAction());
    }

    private void onShutdown(Intent intent) {
        processTraffic(NetworkUtil.getNetStatus(this), currentPackage, intent.getAction());
    }

    private void onUiRefresh(Intent intent) {
        processTraffic(NetworkUtil.getNetStatus(this), currentPackage, intent.getAction());
    }

    /**
     * Start of the next commit window; 0 until the first commit.
     */
    private long lastSendTime = 0;

    /**
     * Created on first use and reused for every UI_REFRESH_DATA broadcast.
     */
    Intent refreshIntent = null;

    private void sendDataBroadcast() {
        LogUtil.log("testservice", "send_Data_end");
        if (refreshIntent == null) {
            refreshIntent = new Intent(UI_REFRESH_DATA);
        }
        // LocalBroadcastManager delivers only to receivers in this process.
        LocalBroadcastManager.getInstance(GApplication.getContext()).sendBroadcast(refreshIntent);
        TrafficNotifier.getInstance().updateNotificationForced(true);
    }

    private void onNetworkChanged(Intent intent) {
        // Uses the status from before the change, so traffic since the last commit is marked with
        // the previous network.
        processTraffic((NET_STATUS) intent.getSerializableExtra(":net-last"), currentPackage, intent.getAction());
        TrafficNotifier.getInstance().clearVpnReminder();
    }

    /**
     * Shows the disconnect dialog and stops the VPN with reason 2 only when the VPN is not
     * running, the flow dialog setting is on, listenerFlag is set and setup is complete.
     */
    @Override
    public void onVpnDisconnect(String reason, Boolean isVpnRuning,
                                Boolean listenerFlag) {
        boolean flag = CommonUtil.isFlowDialogEnabled();
        boolean isfirst = CommonUtil.isSetupComplete();
        if (!isVpnRuning && flag && listenerFlag && isfirst) {
            DisconnectVpnDialogActivity.show(this, 2);
            LocalVpnService.getInstance().setStopReason(2).stop();
        }
    }

}
