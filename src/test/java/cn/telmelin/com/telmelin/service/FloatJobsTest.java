/*
 * Covers the floating speed window, the status and alert notifications, and the broadcast
 * receivers under Robolectric. Services are created with buildService; started() pulls the intents
 * they queue from the application's started-service list by action, and handle feeds those back
 * through onStartCommand, chaining one step into the next. Traffic is simulated in two ways:
 * ShadowTrafficStats counters advanced together with the main looper clock, and per-uid records
 * saved to LocalStorage. Results are read from posted notifications: their inflated remote views,
 * icons and content intents.
 */
package cn.telmelin.com.telmelin.service;

import static cn.telmelin.com.telmelin.notifications.Notifications.*;
import static cn.telmelin.com.telmelin.service.TestService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.net.*;
import android.os.*;
import android.view.*;
import android.widget.*;
import cn.telmelin.com.telmelin.*;
import cn.telmelin.com.telmelin.bean.*;
import cn.telmelin.com.telmelin.notifications.*;
import cn.telmelin.com.telmelin.service.speedtest.NetStatusCache;
import cn.telmelin.com.telmelin.storage.LocalStorage;
import cn.telmelin.com.telmelin.util.FlowSettings;
import com.cmcm.flowmonitor_cn.R;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/**
 * The floating window's, the notifications' and the receivers' jobs from their start, then the
 * icon bands and alert thresholds.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatJobsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void resetSingletons() throws Exception {
		// They outlive the previous test method's application.
		Object[][] statics = {{Notifications.class, "instance", null}, {TrafficNotifier.class, "instance", null},
				{TrafficNotifier.class, "lastNotifyTime", -1L}, {FloatService.class, "listeners", null}};
		// Each row holds a class, a static field name and the value to put back. setAccessible
		// opens private fields, and the null target works because the fields are static.
		for (Object[] s : statics) {
			Field f = ((Class<?>) s[0]).getDeclaredField((String) s[1]);
			f.setAccessible(true);
			f.set(null, s[2]);
		}
		// The foreground monitor is a singleton too; stopping it keeps work from an earlier test
		// out of this one.
		ForegroundAppMonitor.getInstance().stop();
		ShadowTrafficStats.setTotalTxBytes(0);
	}

	@Test
	public void floatWindowOnHomeScreen() throws Exception {
		FlowSettings.setFloatEnabled(app, true);
		GApplication.homeLaunchers.add("com.home");
		ForegroundAppMonitor.getInstance().onForegroundChanged("com.home");
		GApplication.setNetStatus(NET_STATUS.WIFI);
		FloatService fs = floatService();
		// Moving to a registered home launcher queued a top-task sync carrying the package in
		// ":curr_pn".
		assertEquals("com.home", started(SYNC_ON_TOP_TASK_CHANGED).getStringExtra(":curr_pn"));
		ImageView icon = fs.floatView.findViewById(R.id.img);
		assertEquals(R.drawable.dm_wifi, shadowOf(icon.getDrawable()).getCreatedFromResId());

		// Drags from x 10 to x 200 at a fixed y of 300, then releases.
		touch(fs, MotionEvent.ACTION_DOWN, 10);
		touch(fs, MotionEvent.ACTION_MOVE, 200);
		touch(fs, MotionEvent.ACTION_UP, 200);
		// Waits up to 300 × 10 ms for the slide animation to reset touchOffsetX to 0.
		for (int i = 0; i < 300 && fs.touchOffsetX != 0; i++) {
			Thread.sleep(10); // until the slide to the edge ends
		}
		shadowOf(Looper.getMainLooper()).idle();
		// The window ends snapped to the right edge with half of it past the screen: x =
		// screenWidth − width / 2.
		assertEquals(fs.screenWidth - fs.floatView.getWidth() / 2, ((WindowManager.LayoutParams) fs.floatView.getLayoutParams()).x);
		// A press and release with no movement counts as a tap and opens MainActivity.
		touch(fs, MotionEvent.ACTION_DOWN, 10);
		touch(fs, MotionEvent.ACTION_UP, 10);
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		GApplication.setNetStatus(NET_STATUS.NO);
		// One tick adds 2048 bytes in one second, shown as "2K/s" even while the window is hidden
		// with no network.
		tick(1);
		assertEquals(View.GONE, fs.floatView.getVisibility());
		assertEquals("2K/s", fs.speedText.getText().toString());
		ForegroundAppMonitor.getInstance().onForegroundChanged("com.other");
		// The queued hide request is fed to the service by hand.
		fs.onStartCommand(started(FloatService.actionHideFloat), 0, 2);
		assertEquals(View.GONE, fs.floatContainer.getVisibility());
		// a tick with no process in the top state (screen off): no package, and the monitor goes on
		ForegroundAppMonitor.getInstance().monitorTask.run();
		// The monitor reports an empty package, not null, when no process is on top.
		assertEquals("", ForegroundAppMonitor.getInstance().currentPackage);
	}

	@Test
	public void statusNotification() {
		testService();
		// Before a plan exists, the status notification opens FlowSetupActivity.
		assertTarget(FlowSetupActivity.class, ID_STATUS);
		FlowSettings.setMonthTotal(app, 100 << 20);
		FlowSettings.setMonthUsed(app, 30 << 20);
		// Cleared so the tap target is rebuilt now that a plan exists.
		TrafficNotifier.getInstance().clearPendingIntent();
		GApplication.setNetStatus(NET_STATUS.WIFI);
		FloatService.showFloat(app);
		floatService();
		tick(4);
		assertEquals("2KB/s", text(ID_STATUS, R.id.speed_txt));
		// Remaining = 100 MB − 30 MB = 70.
		assertEquals("70", text(ID_STATUS, R.id.remain_use));
		assertTarget(MainActivity.class, ID_STATUS);
		FlowSettings.setMonthUsed(app, 130 << 20);
		tick(3);
		// Usage past the plan: 130 − 100 = 30 shown as over use.
		assertEquals("30", text(ID_STATUS, R.id.over_use));
	}

	@Test
	public void bigBackgroundUsersAlert() throws Exception {
		// 2 MB and 400 KB, both above the 300 KB that alertThresholdsAndGrowthSteps shows is not
		// enough on its own.
		back(7001, 2 << 20);
		back(7002, 400 << 10);
		TrafficNotifier.getInstance().onTick(2048);
		// The big-usage check is taken from the service queue and run on TestService.
		handle(testService(), CHECK_FOR_BIG_THIEVES);
		await(() -> note(ID_BIG_THIEVES) != null);
		assertEquals(2, alerted());
		Intent tap = assertTarget(BackgroundDataActivity.class, ID_BIG_THIEVES);
		assertEquals(2, ((List<?>) tap.getSerializableExtra("_flows")).size());
	}

	@Test
	public void receiversReachTestService() throws Exception {
		TestService svc = testService();
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		GApplication.setNetStatus(NET_STATUS.MOBILE);
		for (String a : new String[] {ConnectivityManager.CONNECTIVITY_ACTION, Intent.ACTION_SCREEN_OFF,
				Intent.ACTION_USER_PRESENT, Intent.ACTION_SHUTDOWN}) {
			app.sendBroadcast(new Intent(a));
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(NET_STATUS.NO, GApplication.getNetStatus());
		// The previous status, MOBILE, travels in ":net-last", while the receiver itself set the
		// status to NO from the null network.
		assertEquals(NET_STATUS.MOBILE, started(SYNC_ON_NETWORK_CHANGED).getSerializableExtra(":net-last"));
		// started() discards the intents it skips, so these lookups must follow the order in which
		// the services were started.
		for (String a : new String[] {SYNC_ON_DAY_END, SYNC_ON_SCREEN_OFF, SYNC_ON_SCREEN_ON, SYNC_ON_SHUTDOWN}) {
			assertNotNull(a, started(a));
		}
		assertNotNull(note(ID_STATUS));
		requestClearNotify(app);
		handle(svc, CLEAR_NOTIFY);
		// The clear request empties every notification, including the status one.
		await(() -> shadowOf(nm()).size() == 0);
	}

	@Test
	public void vpnReminder() throws Exception {
		TestService svc = testService();
		GApplication.setNetStatus(NET_STATUS.MOBILE);
		// A top-task change while on mobile data posts the VPN reminder.
		requestTopTaskSync(app, "a.prev", "b.curr");
		handle(svc, SYNC_ON_TOP_TASK_CHANGED);
		await(() -> note(ID_REMIND_VPN) != null);
		Intent tap = shadowOf(note(ID_REMIND_VPN).contentIntent).getSavedIntent();
		assertEquals("cn.telmelin.com.telmelin.receiver.startvpn", tap.getAction());
		GApplication.setNetStatus(NET_STATUS.WIFI);
		// Leaving mobile data for WiFi removes the reminder.
		requestNetworkSync(app, NET_STATUS.MOBILE);
		handle(svc, SYNC_ON_NETWORK_CHANGED);
		await(() -> note(ID_REMIND_VPN) == null);
	}

	@Test
	public void speedIconBands() {
		int l = R.drawable.speed_icons_levers, l3 = R.drawable.speed_icons_levers_300;
		int l6 = R.drawable.speed_icons_levers_600, mb = R.drawable.speed_icons_levers_mb;
		// Each row is {speed in bytes/s, icon, level}. Below 300 × 1024 the base icon is used, and
		// the level is KB/s rounded down (299). From 1000 × 1024 the MB icon is used: 1300000
		// bytes/s, about 1.24 MB/s, gives 1200, and 20 MB/s gives 9900.
		long[][] cases = {{-1, l, 0}, {300 * 1024 - 1, l, 299}, {300 * 1024, l3, 300}, {600 * 1024, l6, 600},
				{1000 * 1024 - 1, l6, 999}, {1000 * 1024, mb, 1000}, {1300000, mb, 1200}, {20 << 20, mb, 9900}};
		for (long[] c : cases) {
			TrafficNotifier.getInstance().onTick(c[0]);
			Notification n = note(ID_STATUS);
			assertArrayEquals("speed " + c[0], new long[] {c[1], c[2]}, new long[] {n.icon, n.iconLevel});
		}
	}

	@Test
	public void alertThresholdsAndGrowthSteps() {
		NetStatusCache.getInstance().setWhiteList(8001, true);
		NetStatusCache.getInstance().setMobileNetWork(8002, false);
		back(8001, 5 << 20);
		back(8002, 5 << 20);
		back(8003, 300 << 10);
		back(8004, 301 << 10);
		back(8005, 1501 << 10);
		assertEquals(2, alerts());
		assertEquals(0, alerts());
		back(8004, 800 << 10);
		back(8005, 1500 << 10);
		assertEquals(0, alerts());
		back(8005, 1 << 10);
		assertEquals(1, alerts());
	}

	private TestService testService() {
		// Only onCreate runs; later commands are delivered through handle.
		return Robolectric.buildService(TestService.class).create().get();
	}

	private FloatService floatService() {
		return Robolectric.buildService(FloatService.class, started(FloatService.actionShowFloat)).create().get();
	}

	private void handle(TestService svc, String action) {
		// A fixed startId of 1; the intent comes from the started-service queue and is null if
		// none matches.
		svc.onStartCommand(started(action), 0, 1);
	}

	private Intent started(String action) {
		// Consumes the queue in start order until an intent with the action is found. Intents
		// passed on the way are lost, and null means none matched.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			if (action.equals(i.getAction())) {
				return i;
			}
		}
		return null;
	}

	private NotificationManager nm() {
		return app.getSystemService(NotificationManager.class);
	}

	private Notification note(int id) {
		return shadowOf(nm()).getNotification(id);
	}

	private String text(int id, int viewId) {
		// The RemoteViews are inflated into a throwaway parent so their text can be read.
		TextView v = note(id).contentView.apply(app, new FrameLayout(app)).findViewById(viewId);
		return v.getText().toString();
	}

	private Intent assertTarget(Class<?> activity, int id) {
		Intent i = shadowOf(note(id).contentIntent).getSavedIntent();
		assertEquals(activity.getName(), i.getComponent().getClassName());
		return i;
	}

	/** FloatService's ticks, 2 KB a second. */
	private void tick(int seconds) {
		for (int i = 0; i < seconds; i++) {
			// Raises the rx counter by 2 KB, then advances the looper clock one second, so each
			// FloatService tick sees 2048 bytes per second.
			ShadowTrafficStats.setTotalRxBytes((int) TrafficStats.getTotalRxBytes() + 2048);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
	}

	private static void touch(FloatService fs, int action, float x) {
		long t = SystemClock.uptimeMillis();
		// Uses the current uptime for both down and event time, a y of 300 and no meta state.
		fs.floatView.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 300, 0));
	}

	private void back(int uid, long bytes) {
		UidTrafficData d = new UidTrafficData(uid, bytes, 0, 1000);
		// Tagged as mobile traffic, the kind counted for alerts (uid 8002 in
		// alertThresholdsAndGrowthSteps shows the mobile-network flag matters).
		d.net = NET_STATUS.MOBILE;
		LocalStorage.getInstance().save(Collections.singletonList(d));
	}

	private int alerts() {
		// Cancels everything first, so alerted() counts only what this check posts, or 0.
		nm().cancelAll();
		TrafficNotifier.getInstance().notifyBigThieves();
		return alerted();
	}

	/** Apps counted in the posted alert's title (0: none posted). */
	private int alerted() {
		// The count is the first space-separated word of the alert title.
		return note(ID_BIG_THIEVES) == null ? 0 : Integer.parseInt(text(ID_BIG_THIEVES, R.id.title).split(" ")[0]);
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Advances both the looper clock and real time, up to 500 rounds of 10 ms, for work done
		// on other threads that is posted back to the main looper.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}
}
