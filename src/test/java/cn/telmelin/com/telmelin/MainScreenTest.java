/*
 * Launches MainActivity as the launcher or a notification would, then checks its cards against
 * traffic saved directly into LocalStorage and against settings held in FlowSettings and
 * NetStatusCache. The cards cover the remaining-data gauge, month and day totals, the firewall and
 * background cards, per-app speeds, the speed test card, hints, the first-run guide, the menu and
 * the plan setup round trip. setUp resets the NetStatusCache singleton and installs six apps, uids
 * 10101 to 10106, the last one under a game's package name. AsyncTasks run inline and the main
 * looper is idled after each start, so a screen has loaded its data before the asserts; opens
 * reports which screen a click started.
 */
package cn.telmelin.com.telmelin;

import static android.view.View.*;
import static com.cmcm.flowmonitor_cn.R.id.*;
import static com.cmcm.flowmonitor_cn.R.string.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.net.*;
import android.net.wifi.*;
import android.os.*;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.*;
import android.widget.*;
import cn.telmelin.com.telmelin.bean.*;
import cn.telmelin.com.telmelin.event.TrafficEvent;
import cn.telmelin.com.telmelin.service.TestService;
import cn.telmelin.com.telmelin.service.speedtest.NetStatusCache;
import cn.telmelin.com.telmelin.storage.*;
import cn.telmelin.com.telmelin.util.*;
import com.cmcm.flowmonitor_cn.R;
import eventbus.core.EventBus;
import java.time.Duration;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** The main screen's jobs from the launcher start, on data in the app's own storage. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * Byte units: KB = 1024, MB = 1024 × 1024.
	 */
	static final long KB = 1024, MB = KB * KB;
	/**
	 * Static so the static helpers can reach it; set again in each setUp.
	 */
	static Application app;
	NetStatusCache cache;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Clears the singleton by reflection, so blocks and whitelists from an earlier test are
		// gone.
		ReflectionHelpers.setStaticField(NetStatusCache.class, "instance", null);
		cache = NetStatusCache.getInstance();
		for (int uid = 10101; uid <= 10106; uid++) { // 10106: an offline game
			PackageInfo pi = new PackageInfo();
			pi.applicationInfo = new ApplicationInfo();
			// 10106 gets a game's package name, which the offline-game branch of updateFlowList
			// finds; the others are app.u plus the uid.
			pi.packageName = pi.applicationInfo.packageName = uid == 10106 ? "com.kiloo.subwaysurf" : "app.u" + uid;
			pi.applicationInfo.uid = uid;
			// Labels App10101 to App10106 are the names the cards show.
			pi.applicationInfo.nonLocalizedLabel = "App" + uid;
			shadowOf(app.getPackageManager()).installPackage(pi);
			AppInfoStore.getInstance().addPackage(pi.packageName);
		}
	}

	/** Mobile traffic of uid, daysAgo days back, saved as TestService saves it. */
	static void traffic(int uid, long bytes, int daysAgo) {
		UidTrafficData d = new UidTrafficData(uid, bytes, 0, 1000);
		d.buildMark(NET_STATUS.MOBILE, null, 0);
		// daysAgo × 86400000 ms back, so 40 puts the traffic in an earlier billing cycle.
		d.timetag = System.currentTimeMillis() - daysAgo * 86400000L;
		LocalStorage.getInstance().save(Arrays.asList(d));
	}

	static void idle(long ms) {
		// Advances the main looper's clock by ms and runs what falls due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static ActivityController<MainActivity> start(Intent intent) {
		var c = Robolectric.buildActivity(MainActivity.class, intent).setup();
		// Runs what onCreate and onResume posted.
		idle(0);
		return c;
	}

	static MainActivity launch() {
		return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
	}

	/** The texts of views ids in root (a view or an activity), joined. */
	static String text(Object root, int... ids) {
		String s = "";
		for (int id : ids) {
			// For an Activity the search starts at its decor view; an id not found under root
			// throws.
			s += ((TextView) (root instanceof View ? (View) root : ((Activity) root).getWindow().getDecorView())
					.findViewById(id)).getText();
		}
		return s;
	}

	static int vis(View root, int id) {
		return root.findViewById(id).getVisibility();
	}

	/** The screen a click on v opens. */
	static String opens(View v) {
		shadowOf(app).clearNextStartedActivities();
		v.performClick();
		idle(0);
		// Throws if the click started no activity; otherwise returns the simple class name.
		String name = shadowOf(app).getNextStartedActivity().getComponent().getClassName();
		return name.substring(name.lastIndexOf('.') + 1);
	}

	static void assertGauge(MainActivity a, int label, String amount, float wave) {
		// The label plus the amount, read from the gauge's three texts.
		assertEquals(app.getString(label) + amount, text(a, remain_txt, remain_text, remain_text_endfix));
		// The wave is read after 150 ms; its progress is what remains over the plan, as the 1/3, 1
		// and 0.8 cases below show, and 0 with no plan or when over it.
		idle(150);
		assertEquals(wave, (float) ReflectionHelpers.getField(a.waveView, "progress"), 0.001);
	}

	@Test
	public void gaugeStatesAndCardOrder() { // the calibrating state: CalibTest
		traffic(10101, 3 * MB, 0);
		MainActivity a = launch();
		// 3 MB today and no plan: the gauge shows today's use with an empty wave.
		assertGauge(a, today_used_flow, "3MB", 0);
		assertEquals(app.getString(setuping_flow), text(a, setup_btn));
		assertSame(a.testSpeedCard, a.parentLayout.getChildAt(0)); // order: neither plan nor SIM
		FlowSettings.setMonthTotal(app, 9 * MB / 2); // 4.5 MB plan, 3 MB used
		a = launch();
		// Remaining 4.5 − 3 = 1.5 MB, wave 1.5 / 4.5 = 1/3.
		assertGauge(a, this_month_remain, "1.5MB", 1f / 3);
		assertSame(a.consumeCard, a.parentLayout.getChildAt(0)); // else alternate
		assertSame(a.appSpeedCard, a.parentLayout.getChildAt(4));
		FlowSettings.setMonthTotal(app, 3 * MB / 2); // 1.5 MB over
		a = launch();
		// Over by 3 − 1.5 = 1.5 MB, shown under month_out_flow with wave 0 and the remaining text
		// in 0xFFFC7453.
		assertGauge(a, month_out_flow, "1.5MB", 0);
		assertEquals(0xFFFC7453, ((TextView) a.findViewById(remain_text)).getCurrentTextColor());

	}

	@Test
	public void monthDayFirewallAndBackgroundCards() {
		for (int uid = 10101; uid <= 10103; uid++) {
			cache.setMobileNetWork(uid, false);
		}
		// 10101 and 10102 are blocked; 10103 is blocked but also whitelisted.
		cache.setWhiteList(10103, true);
		traffic(10104, 5 * MB, 40); // an earlier cycle
		traffic(10101, 900 * KB, 0);
		// Clears today's figures after 10101's 900 KB, so the day shows only what follows while
		// the month keeps both.
		LocalStorage.getInstance().resetDaily();
		traffic(10102, 2 * MB, 0);
		MainActivity a = launch();
		// Month 900 KB + 2 MB ≈ 2.88 MB, shown as 2.9MB; day 2MB from 10102 only; 10104's traffic
		// lies outside the cycle.
		assertEquals("2.9MB2MB", text(a.consumeCard, month_value, month_dal, day_value, day_dal));
		assertEquals("MonthActivity", opens(a.findViewById(month_layout)));
		assertEquals("DayActivity", opens(a.findViewById(day_layout)));
		// Two blocked apps; the whitelisted 10103 is not counted.
		assertEquals("2", text(a.firewallCard, firewall_count));
		assertEquals("FireWallActivity", opens(a.firewallCard));
		// the blocked apps over 800 KB, largest first
		assertEquals("App101022MBApp10101", text(a.stealCard, app_name1, app_flow1, app_flow1_unit, app_name2));
		assertEquals("BackgroundDataActivity", opens(a.stealCard.findViewById(bottom_layout)));
	}

	@Test
	public void updateFlowListBranches() {
		MainActivity a = launch();
		View card = a.stealCard;
		cache.setMobileNetWork(10101, false);
		cache.setMobileNetWork(10102, false);
		// a blocked app from 800 KB: top apps; a second under 800 KB is left out
		a.updateFlowList(flows(800 * KB, 799 * KB));
		assertEquals("800KB", text(card, app_flow1, app_flow1_unit));
		assertEquals(GONE, vis(card, steall_app2_layout));
		// a big app not blocked (whitelisted) hides the card, even with a blocked game
		cache.setMobileNetWork(10106, false);
		cache.setWhiteList(10101, true);
		a.updateFlowList(flows(5 * MB, KB));
		// GONE & GONE is GONE (8), while VISIBLE (0) or INVISIBLE (4) with GONE gives 0, so this
		// holds only when both views are gone.
		assertEquals(GONE, vis(card, steall_layout) & vis(card, bottom_layout));
		// no big app: the blocked offline games
		a.updateFlowList(flows(KB, KB));
		assertTrue(a.offlineMode);
		assertEquals(VISIBLE, vis(card, steall_layout));
		// The game shows with the offline_game text in place of its number, and it is the one flow
		// kept.
		assertEquals("App10106" + app.getString(offline_game), text(card, app_name1, app_flow1_unit));
		assertEquals(1, a.visibleFlows.size());
		// a big blocked app again: the top-app card shows its number, hidden while offline
		cache.setWhiteList(10101, false);
		a.updateFlowList(flows(MB, KB));
		assertEquals(VISIBLE, vis(card, app_flow1));
		// 1 MB shows as 1MB once the screen leaves offline mode.
		assertEquals("1MB", text(card, app_flow1, app_flow1_unit));
		// no big app and no blocked game: nothing
		cache.setMobileNetWork(10106, true);
		a.updateFlowList(flows(KB, KB));
		assertEquals(GONE, vis(card, steall_layout));
	}

	static ArrayList<FlowData> flows(long... bytes) {
		var list = new ArrayList<FlowData>();
		for (long b : bytes) {
			// Uids run 10101, 10102, … by position, with no package name; the bytes go to mobile
			// rx.
			FlowData f = new FlowData(10101 + list.size(), null);
			f.setMobileRx(b);
			list.add(f);
		}
		return list;
	}

	@Test
	public void appSpeedAndSpeedTestCards() {
		// The SIM operator name the speed test card shows on mobile.
		shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperatorName("CMCC");
		MainActivity a = launch();
		var list = new ArrayList<UidTrafficData>();
		for (int uid = 10101; uid <= 10106; uid++) {
			// Uids 10101 to 10106 with (uid − 10100) KB each, except 10103 with none.
			list.add(new UidTrafficData(uid, uid == 10103 ? 0 : (uid - 10100) * KB, 0, 1000));
		}
		post(list);
		assertEquals(VISIBLE, a.appSpeedCard.getVisibility());
		// Five rows, since the uid with 0 bytes is left out; row 0 is the largest, 10106 with 6
		// KB, shown as 6KB/s.
		assertEquals(5, a.speedAdapter.getCount());
		View row = a.speedAdapter.getView(0, null, null);
		assertEquals("App101066KB/s", text(row, R.id.app_name, speed_txt));
		// The icon is looked up by package name.
		assertEquals("com.kiloo.subwaysurf", ReflectionHelpers.getField(row.findViewById(app_icon), "imageUrl"));
		post(new ArrayList<UidTrafficData>());
		// An empty event hides the card.
		assertEquals(GONE, a.appSpeedCard.getVisibility());

		View card = a.testSpeedCard;
		// The card reads GApplication's network status, set here by hand.
		GApplication.setNetStatus(NET_STATUS.MOBILE);
		assertEquals("CMCC" + app.getString(main_card_test_speed_hint_txt), text(card, content_txt1, content_txt2));
		assertEquals(R.drawable.dm_xinhao_qiang, icon(card));
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("home");
		ShadowWifiManager wifi = shadowOf(app.getSystemService(WifiManager.class));
		wifi.setConnectionInfo(info);
		GApplication.setNetStatus(NET_STATUS.WIFI);
		assertEquals(app.getString(main_card_test_speed_wifi_txt) + " home", text(card, content_txt1));
		assertEquals(R.drawable.dm_wifi_qiang, icon(card));
		wifi.setSignalLevelInPercent(0.25f);
		a.onTick(2 * KB); // FloatService's tick: the Wi-Fi level is read again
		assertEquals(R.drawable.dm_wifi_ruo, icon(card));
		// onTick's argument, 2 KB, is the current speed, shown with the network name as "WiFi
		// 2KB/s".
		assertEquals("WiFi  2KB/s", text(a.appSpeedCard, cur_network_speed));
		assertEquals("SpeedTestActivity", opens(card));
	}

	static void post(ArrayList<UidTrafficData> list) {
		TrafficEvent e = new TrafficEvent(NET_STATUS.WIFI, list, 1000);
		e.setTag(TestService.uiTag);
		// Tagged as TestService tags events for the screen, so MainActivity's listener receives
		// it.
		EventBus.getInstance().post(e);
	}

	static int icon(View card) {
		// The drawable resource the signal image was created from.
		return shadowOf(((ImageView) card.findViewById(signal_img)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void hintGuideAndNotificationOrder() {
		FlowSettings.setNotifyEnabled(app, false);
		FlowSettings.setFloatEnabled(app, true);
		MainActivity.launch(app, 2, true); // from the notification: the default card order
		// The launch intent waits in the started-activity queue and is started from there.
		var c = start(shadowOf(app).getNextStartedActivity());
		MainActivity a = c.get();
		assertSame(a.appSpeedCard, a.parentLayout.getChildAt(0));
		// With notifications off, the hint's first text names that.
		assertEquals(app.getString(main_card_hint_user_setting_txt1_no_notify), text(a.hintCard, hint_txt1));
		FlowSettings.setNotifyEnabled(app, true);
		FlowSettings.setFloatEnabled(app, false);
		// pause and resume make the screen read the settings again.
		c.pause().resume();
		assertEquals(app.getString(main_card_hint_user_setting_txt2_no_float), text(a.hintCard, hint_txt2));
		assertEquals("SetupActivity", opens(a.hintCard));
		FlowSettings.setFloatEnabled(app, true);
		c.pause().resume();
		// With both enabled, there is no hint.
		assertEquals(GONE, a.hintCard.getVisibility());

		assertEquals(VISIBLE, a.guideLayout.getVisibility());
		a.findViewById(right_now).performClick();
		idle(600);
		// The guide hides after a delay; advancing the clock 600 ms runs it.
		assertEquals(GONE, a.guideLayout.getVisibility());
		c.pause().stop().destroy();
		// Once dismissed, the guide stays hidden on a later launch.
		assertEquals(GONE, launch().guideLayout.getVisibility());
	}

	@Test
	public void menuOpensClosesAndOpensScreens() {
		MainActivity a = launch();
		PopupWindow popup = a.menuPopup;
		View menu = a.findViewById(layout_menu);
		View content = popup.getContentView();
		// The menu key on the open popup is handled and closes it.
		assertTrue(key(menu, content, KeyEvent.KEYCODE_MENU));
		assertFalse(popup.isShowing());
		menu.performClick();
		assertTrue(popup.isShowing());
		// The button toggles the popup.
		menu.performClick();
		assertFalse(popup.isShowing());
		// Back is not reported as handled, yet the popup closes.
		assertFalse(key(menu, content, KeyEvent.KEYCODE_BACK));
		assertFalse(popup.isShowing());
		key(menu, content, 0);
		long t = SystemClock.uptimeMillis();
		// A touch outside the content, at (-5, -5), closes it.
		content.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, -5, -5, 0));
		assertFalse(popup.isShowing());
		String opened = "";
		for (int id : new int[] {combo_setting_layout, white_list_layout, menuCalibrate, menuFeedback, menuAbout,
				runtime, R.id.speed_test}) {
			menu.performClick();
			// Each item is clicked with the menu freshly opened; the string records the screen it
			// opened and whether the popup still shows.
			opened += opens(content.findViewById(id)) + popup.isShowing() + " ";
		}
		assertEquals("SetupActivityfalse WhiteListActivityfalse FireWallActivityfalse FeedbackActivityfalse "
				+ "AboutActivityfalse HistoryListActivityfalse SpeedTestActivityfalse ", opened);
	}

	/** Opens the menu with its button and presses key on it. */
	static boolean key(View menu, View content, int code) {
		menu.performClick();
		idle(0);
		// Key events go to the focused view, so this fails if the content cannot take focus.
		assertTrue(content.requestFocus());
		return content.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	@Test
	public void planRoundTripAndRefresh() {
		traffic(10101, MB, 0);
		MainActivity a = launch();
		a.findViewById(setup_btn).performClick();
		// The setup button starts FlowSetupActivity for a result; the test builds that screen from
		// the same intent.
		Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
		Activity setup = Robolectric.buildActivity(FlowSetupActivity.class, started).setup().get();
		((EditText) setup.findViewById(data_limit_edittext)).setText("500");
		((EditText) setup.findViewById(data_used_edittext)).setText("0");
		// A 500 MB plan with 0 used at this moment: the 1 MB already stored today does not count,
		// so all 500 remain and the wave is full.
		setup.findViewById(setupt_btn).performClick();
		// Hands the setup screen's result code and intent back to MainActivity.
		shadowOf(a).receiveResult(started, shadowOf(setup).getResultCode(), shadowOf(setup).getResultIntent());
		assertGauge(a, this_month_remain, "500.0MB", 1);

		traffic(10102, 100 * MB, 0);
		// The broadcast TestService sends to make the screen reload.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(TestService.UI_REFRESH_DATA));
		idle(0);
		// Day: 1 MB + 100 MB = 101MB.
		assertEquals("101MB", text(a.consumeCard, day_value, day_dal));
		// Remaining 500 − 100 = 400 MB, wave 400 / 500 = 0.8; the 1 MB from before calibration is
		// still left out.
		assertGauge(a, this_month_remain, "400.0MB", 0.8f);

		// with calibration supported and nothing set, the gauge opens the SIM screen
		FlowSettings.setMonthTotal(app, 0);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		assertEquals("SIMInfoSettingActivity", opens(launch().findViewById(progress_layout)));
	}
}
