package cn.telmelin.com.telmelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.telmelin.com.telmelin.bean.NET_STATUS;
import cn.telmelin.com.telmelin.event.TrafficEvent;
import cn.telmelin.com.telmelin.service.TestService;
import cn.telmelin.com.telmelin.service.speedtest.NetStatusCache;
import cn.telmelin.com.telmelin.storage.AppInfoStore;
import cn.telmelin.com.telmelin.ui.SpeedTestActivity;
import cn.telmelin.com.telmelin.ui.vendor.HistoryListActivity;
import com.cmcm.flowmonitor_cn.R;
import eventbus.core.EventBus;
import eventbus.core.model.Event;
import eventbus.core.model.EventTag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/** The bus from real senders to open screens, TestService's polling, the base screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BusEventsTest.UidRx.class)
public class BusEventsTest {

    /** Bytes received per uid, as a device counts them; ShadowTrafficStats has no per-uid counts. */
    @Implements(TrafficStats.class)
    public static class UidRx extends ShadowTrafficStats {
        static final Map<Integer, Long> BYTES = new ConcurrentHashMap<>();

        @Implementation
        protected static long getUidRxBytes(int uid) {
            return BYTES.getOrDefault(uid, -1L);
        }
    }

    /** Runs main-thread work until done holds; about 3 s at most. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void inBackground(Runnable r) throws InterruptedException {
        Thread t = new Thread(r);
        t.start();
        t.join();
    }

    private static Event event(String tag) {
        Event e = new Event();
        e.setTag(new EventTag(tag));
        return e;
    }

    private ServiceController<TestService> service;
    private int startId;

    /** Hands the TestService start requests made so far to the service, in order. */
    private void feed(Activity from) {
        for (Intent i; (i = shadowOf(from).getNextStartedService()) != null; ) {
            if (TestService.class.getName().equals(i.getComponent().getClassName())) {
                service.withIntent(i).startCommand(0, ++startId);
            }
        }
    }

    @Test
    public void netStatusFromWorkerReachesOpenScreenOnUiThreadUntilDestroyed() throws Exception {
        ActivityController<SpeedTestActivity> c = Robolectric.buildActivity(SpeedTestActivity.class).setup();
        TextView net = c.get().findViewById(R.id.net_type);
        inBackground(() -> GApplication.setNetStatus(NET_STATUS.WIFI));
        assertNotEquals("WIFI", net.getText().toString()); // queued for the UI thread
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("WIFI", net.getText().toString());
        c.pause().stop().destroy();
        inBackground(() -> GApplication.setNetStatus(NET_STATUS.NO));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("WIFI", net.getText().toString());
    }

    /** Lets TestService's worker, then the main thread, run what they have been handed. */
    private void settle() {
        shadowOf(((Handler) ReflectionHelpers.getField(service.get(), "worker")).getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clears got once what was asked is handled, then counts the polls posted in the next 10 s. */
    private int pollsIn10s(List<Event> got) {
        settle();
        got.clear();
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            settle();
        }
        return got.size();
    }

    @Test
    public void testServiceStartedByMainPollsPostsAndHandlesActionsInOrder() throws Exception {
        int uid = 10123;
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.example.busy";
        pi.applicationInfo = new android.content.pm.ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        pi.applicationInfo.uid = uid;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
        AppInfoStore.getInstance().addPackage(pi.packageName);
        TrafficRepository.getInstance(); // the counts below come after its first read
        UidRx.BYTES.put(uid, 64 * 1024L);

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        View card = main.get().appSpeedCard;
        ListView list = card.findViewById(R.id.listview);
        service = Robolectric.buildService(TestService.class).create();
        Thread.sleep(20); // the first poll's window (wall clock) must not be 0 ms: no speed over 0 ms
        // The app's and the main screen's start requests (hourly, once at once, every 5 s), in order.
        feed(main.get());
        waitFor(() -> card.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 1);
        // No new traffic: the next 5 s poll, once the worker has set it, empties the card.
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> card.getVisibility() == View.GONE);

        // Actions are handled one at a time in order; a poll after them proves they have run.
        TestService.requestRememberMe(main.get(), uid, 0);
        TestService.requestRememberMe(main.get(), uid, 1);
        TestService.startWithPeriod(main.get(), -1);
        List<Event> got = new ArrayList<>();
        EventBus.Subscriber s = e -> {
            if (e instanceof TrafficEvent) got.add(e);
        };
        EventBus.getInstance().register(TestService.uiTag, s);
        feed(main.get());
        waitFor(() -> !got.isEmpty());
        assertTrue(NetStatusCache.getInstance().isRemember(uid));

        // A switch from Wi-Fi to mobile, as the system broadcasts it, leaves the 5 s polling on.
        GApplication.setNetStatus(NET_STATUS.WIFI);
        shadowOf(main.get().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                        0, true, NetworkInfo.State.CONNECTED));
        got.clear();
        main.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        feed(main.get());
        settle();
        assertEquals(1, got.size()); // the receiver's poll at once
        assertEquals(2, pollsIn10s(got));

        // Leaving the main screen stops the polling: new traffic no longer reaches it.
        main.pause();
        feed(main.get());
        UidRx.BYTES.put(uid, 512 * 1024L);
        assertEquals(0, pollsIn10s(got));
        EventBus.getInstance().unregister(s);
        service.destroy();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void baseScreensShowTitleAndBackClosesThem() {
        Object[][] screens = {
                {SetupActivity.class, R.string.settings_title}, {AboutActivity.class, R.string.about_title},
                {FeedbackActivity.class, R.string.feedback_title}, {HistoryListActivity.class, R.string.history_title},
                {WhiteListActivity.class, R.string.fw_white_list_title}, {DayActivity.class, R.string.today_useds}};
        for (Object[] s : screens) {
            Activity a = Robolectric.buildActivity((Class<Activity>) s[0]).setup().get();
            TextView title = a.findViewById(R.id.title);
            assertEquals(a.getString((Integer) s[1]), title.getText().toString());
            assertTrue(title.isShown());
            assertFalse(a.isFinishing());
            a.findViewById(R.id.back_layout).performClick();
            assertTrue(s[0].toString(), a.isFinishing());
        }
    }

    @Test
    public void busDeliversByTagOnTheRightThreadAndNotAfterUnregister() throws Exception {
        List<String> got = new ArrayList<>();
        EventBus bus = EventBus.getInstance();
        EventBus.Subscriber ui = e -> got.add("ui:" + (Looper.myLooper() == Looper.getMainLooper()));
        EventBus.Subscriber other = e -> got.add("other:" + (Looper.myLooper() == Looper.getMainLooper()));
        bus.register(TestService.uiTag, ui);
        bus.register(new EventTag("other"), other);
        inBackground(() -> {
            bus.post(event("ui"));
            bus.post(event("other"));
            bus.post(event("none"));
        });
        // A ui event waits for the main thread; another tag is handed over on the posting thread.
        assertEquals(List.of("other:false"), got);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("other:false", "ui:true"), got);
        // Unregistered before the queued delivery runs: nothing arrives.
        inBackground(() -> bus.post(event("ui")));
        bus.unregister(ui);
        shadowOf(Looper.getMainLooper()).idle();
        bus.post(event("ui"));
        assertEquals(2, got.size());
        bus.unregister(other);
    }
}
