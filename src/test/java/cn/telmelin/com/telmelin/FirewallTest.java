/*
 * Checks the mobile-data firewall from the user's side. FirewallManager and NetStatusCache hold
 * which uids are blocked, whitelisted or remembered; TestService watches the top app and stores
 * choices; LocalVpnService tunnels the blocked packages; and the firewall, background-data,
 * whitelist and prompt screens change these settings. Nothing is started by the system here: next
 * takes the intents the app started, open builds the activity from one, and deliver hands a
 * TestService intent to the test's own service instance. A change made on a screen shows in the
 * cache at once and reaches storage once deliver has run the TestService request it started.
 */
package cn.telmelin.com.telmelin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import cn.telmelin.com.telmelin.bean.*;
import cn.telmelin.com.telmelin.service.TestService;
import cn.telmelin.com.telmelin.service.firewall.FirewallManager;
import cn.telmelin.com.telmelin.service.speedtest.NetStatusCache;
import cn.telmelin.com.telmelin.storage.*;
import cn.telmelin.com.telmelin.util.FlowSettings;
import cn.telmelin.com.telmelin.vpn.core.LocalVpnService;

import com.cmcm.flowmonitor_cn.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class FirewallTest {

    Application app;
    TestService service;
    NetStatusCache cache;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // VPN off, and prepare returning null, so the VPN counts as already approved unless a test
        // sets a consent intent.
        LocalVpnService.vpnEnabled = false;
        ShadowVpnService.setPrepareResult(null);
        FlowSettings.setMonthTotal(app, 1 << 30);
        service = Robolectric.buildService(TestService.class).create().get();
        cache = NetStatusCache.getInstance();
        // Drops what creating the service started, so next sees only what the test itself causes.
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() {
        // A destroyed TestService stops listening, as blockAppFromMobileData shows, so this one
        // cannot answer the next test's events.
        service.onDestroy();
    }

    private void install(String pkg, int uid, boolean allowed) {
        PackageInfo info = new PackageInfo();
        info.applicationInfo = new ApplicationInfo();
        info.packageName = info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        shadowOf(app.getPackageManager()).installPackage(info);
        // AppInfoStore gets only the name, so the package goes into PackageManager first;
        // FirewallManager then sets its mobile permission by name.
        AppInfoStore.getInstance().addPackage(pkg);
        FirewallManager.getInstance().setMobileNetWork(pkg, allowed);
    }

    private static void idle() {
        // Every looper, worker threads included, runs what it has queued.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        // What the worker threads posted to the main thread meanwhile.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next started service or activity of cls, or null. */
    private Intent next(Class<?> cls) {
        idle();
        // Started services are checked before activities; intents for other classes are taken off
        // the queue and dropped. The loop ends on an empty queue or after 20 intents, returning
        // null in both cases.
        for (int i = 0; i < 20; i++) {
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) intent = shadowOf(app).getNextStartedActivity();
            if (intent == null || intent.getComponent().getClassName().equals(cls.getName())) return intent;
        }
        return null;
    }

    private void deliver() {
        // Called on the test's own instance; if no TestService intent was started, it gets null.
        service.onStartCommand(next(TestService.class), 0, 1);
        idle();
    }

    private <T extends Activity> ActivityController<T> open(Class<T> cls) {
        Intent intent = next(cls);
        // Fails, naming the class, when nothing started it.
        assertNotNull(cls.getName(), intent);
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** The screen with the cards and menu. */
    private static Activity host() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void topApp(String pkg) {
        // As if the launcher gave way to pkg on top; deliver runs TestService's handling of the
        // new top app.
        TestService.requestTopTaskSync(app, "com.launcher", pkg);
        deliver();
    }

    private VPNDialogActivity startVpn() {
        // setPackage limits the broadcast to the app's own receivers; what they start is
        // VPNDialogActivity.
        app.sendBroadcast(new Intent(BaseActivity.ACTION_START_VPN).setPackage(app.getPackageName()));
        return open(VPNDialogActivity.class).get();
    }

    private static View row(ListView list, int i) {
        // A fresh row view from the adapter, not one shown on screen, so it reflects the data as
        // it is now.
        return list.getAdapter().getView(i, null, list);
    }

    private static String flow(ListView list, int i) {
        return ((TextView) row(list, i).findViewById(R.id.flow)).getText().toString();
    }

    private static AppNetWorkData stored(int uid) {
        return LocalStorage.getInstance().getAppData(uid);
    }

    @Test
    public void blockAppFromMobileData() {
        install("com.a", 10101, false);
        // A non-null prepare result means consent is needed, so VPNDialogActivity starts that
        // intent for a result.
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        VPNDialogActivity consent = startVpn();
        // The consent screen answers OK, and the dialog finishes.
        shadowOf(consent).receiveResult(shadowOf(consent).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, null);
        assertTrue(consent.isFinishing());
        // The VPN service that consent started, created and started by hand.
        LocalVpnService vpn = Robolectric.buildService(LocalVpnService.class, next(LocalVpnService.class))
                .create().startCommand(0, 1).get();
        // Only the blocked package is routed through the VPN.
        assertEquals(Collections.singleton("com.a"), LocalVpnService.getTunneledPackages());
        FirewallManager.getInstance().setMobileNetWork("com.a", true);
        // Allowing it takes it out at once.
        assertTrue(LocalVpnService.getTunneledPackages().isEmpty());
        // A TestService created and destroyed meanwhile no longer listens.
        Robolectric.buildService(TestService.class).create().destroy();
        // Revoked by the system: TestService stops it and tells the user, once.
        vpn.onRevoke();
        assertFalse(LocalVpnService.isRunning());
        // open fails if no disconnect dialog was started; the loop drains the other started
        // activities and fails on a second disconnect dialog.
        open(DisconnectVpnDialogActivity.class);
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertNotEquals(DisconnectVpnDialogActivity.class.getName(),
                    i.getComponent() == null ? null : i.getComponent().getClassName());
        }
    }

    @Test
    public void fireWallScreen() {
        install("com.d", 10104, true);
        install("com.e", 10105, false);
        FlowData d = new FlowData(10104, "com.d");
        // 2048 background bytes show as 2KB in row 0.
        d.setBackgroundBytes(2048);
        FireWallActivity.start(host(), Arrays.asList(d, new FlowData(10105, "com.e")), 1);
        ActivityController<FireWallActivity> screen = open(FireWallActivity.class);
        ListView list = screen.get().findViewById(R.id.listview);
        assertEquals(app.getString(R.string.monthly_stole) + " 2KB", flow(list, 0));
        // Switch tap: VPN consent first, then the switch turns.
        row(list, 0).findViewById(R.id.switch_btn).performClick();
        // The VPN start the switch waits for; with prepare returning null, no consent screen is
        // needed.
        startVpn();
        // Pausing and resuming makes the screen rebuild its list, so row 0 now reads as denied.
        screen.pause().resume();
        assertEquals(app.getString(R.string.is_deny), flow(list, 0));
        assertFalse(cache.isMobileNetWork(10104));
        // The tap also started a TestService request; deliver stores the block as mob_switch 0.
        deliver();
        assertEquals(0, stored(10104).mob_switch);
        // Row tap: whitelist dialog, trust.
        row(list, 1).findViewById(R.id.left_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.trust_view).performClick();
        // A trusted app leaves the list, so only com.d is left.
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(cache.isWhiteList(10105));
        deliver();
        // Stored as white_list 1.
        assertEquals(1, stored(10105).white_list);
    }

    @Test
    public void backgroundDataScreenFromNotification() {
        install("com.f", 10106, true);
        FlowData f = new FlowData(10106, "com.f");
        f.setBackgroundBytes(3072);
        host().startActivity(BackgroundDataActivity.createIntent(app, Arrays.asList(f), 1, 1));
        ListView list = open(BackgroundDataActivity.class).get().findViewById(R.id.listview);
        // 3072 background bytes show as 3KB.
        assertEquals(app.getString(R.string.today_bg_used_data) + " 3KB", flow(list, 0));
    }

    @Test
    public void whiteListScreenRemovesApp() {
        install("com.g", 10107, true);
        // Stores 10107 as whitelisted through TestService, then marks it in the cache, so the
        // screen lists it.
        TestService.startWhitelistUpdate(app, true, true, true, 10107);
        deliver();
        cache.setWhiteList(10107, true);
        WhiteListActivity.start(host());
        ListView list = open(WhiteListActivity.class).get().findViewById(R.id.listview);
        // Removing the app takes it off the list and out of the cache; the request delivered next
        // stores white_list 0.
        row(list, 0).findViewById(R.id.fw_remove).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(cache.isWhiteList(10107));
        deliver();
        assertEquals(0, stored(10107).white_list);
    }

    /** The prompt for a blocked app in front; "remember" + allow / deny. */
    private FlowDialogActivity prompt(String pkg, int button) {
        topApp(pkg);
        FlowDialogActivity prompt = open(FlowDialogActivity.class).get();
        // switch_btn is the remember choice, turned on before allow or deny.
        prompt.findViewById(R.id.switch_btn).performClick();
        prompt.findViewById(button).performClick();
        // Runs the TestService request the choice started, which stores it.
        deliver();
        return prompt;
    }

    @Test
    public void blockedAppPromptFromTestService() {
        install("com.b", 10102, false);
        install("com.c", 10103, false);
        // With the VPN marked as on, a blocked app on top makes TestService open the prompt.
        LocalVpnService.vpnEnabled = true;
        assertTrue(prompt("com.b", R.id.allow_btn).isFinishing());
        assertTrue(cache.isMobileNetWork(10102));
        // Allowing sets the cache and stores mob_switch 1.
        assertEquals(1, stored(10102).mob_switch);
        prompt("com.c", R.id.deny_btn);
        // Deny with remember: the app stays blocked and is not asked about again.
        assertTrue(cache.isRemember(10103));
        // Remembered or allowed: no prompt again.
        topApp("com.c");
        topApp("com.b");
        // Neither top-app change opened a prompt, which next would have found in the queue.
        assertNull(next(FlowDialogActivity.class));
    }

    @Test
    public void promptIgnoresBackAndClosesAfterFiveSeconds() throws InterruptedException {
        // Opened for an app "x" with uid 10108; the prompt then closes itself on a timer.
        FlowDialogActivity.start(app, "x", 10108, 2);
        long start = System.currentTimeMillis();
        FlowDialogActivity prompt = open(FlowDialogActivity.class).get();
        // true: the back key is consumed, so the prompt stays open.
        assertTrue(prompt.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        // Waits on the wall clock, 100 ms at a time with the loopers idled, for up to 9 s; the
        // assertion then needs the prompt closed and at least 5 s gone.
        while (!prompt.isFinishing() && System.currentTimeMillis() - start < 9000) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(prompt.isFinishing() && System.currentTimeMillis() - start >= 5000);
    }

    @Test
    public void vpnDialogsCloseWhenSystemDialogGoesAway() {
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        VPNDialogActivity consent = startVpn();
        // The system's VPN dialogs package on top keeps VPNDialogActivity open; any other app on
        // top closes it.
        topApp("com.android.vpndialogs");
        assertFalse(consent.isFinishing());
        topApp("com.other");
        assertTrue(consent.isFinishing());
    }

    @Test
    public void netStatusCacheRules() {
        // Unknown uids and uid 0: allowed, not whitelisted, remembered or blocked.
        assertTrue(cache.isMobileNetWork(20001) && cache.isMobileNetWork(0));
        assertFalse(cache.isWhiteList(20001) || cache.isRemember(20001) || cache.isBlocked(20001));
        cache.setMobileNetWork(20002, false);
        // A blocked uid is listed by getBlockedUids.
        assertTrue(cache.getBlockedUids().contains(20002));
        // Whitelist wins over the block.
        cache.setWhiteList(20002, true);
        assertFalse(cache.isBlocked(20002) || cache.getBlockedUids().contains(20002));
    }
}
