/*
 * Tests the speed test screen reached through the main screen's speed card. open builds
 * MainActivity, clicks the card, tears that screen down, builds SpeedTestActivity from the
 * captured intent and clears the started services. nextAction then sees only what the speed screen
 * starts. For real runs, serve starts a local HttpServer that streams 64 KB per GET in 1 KB
 * chunks, raising the shadow rx counter for each chunk; system properties point the download and
 * latency URLs at it. LocalService is then built from the start intent the screen queued.
 */
package cn.telmelin.com.telmelin.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cn.telmelin.com.telmelin.GApplication;
import cn.telmelin.com.telmelin.MainActivity;
import cn.telmelin.com.telmelin.bean.NET_STATUS;
import cn.telmelin.com.telmelin.event.SpeedTestEvent;
import cn.telmelin.com.telmelin.service.LocalService;
import cn.telmelin.com.telmelin.service.TestService;
import cn.telmelin.com.telmelin.service.speedtest.SpeedTestManager;
import cn.telmelin.com.telmelin.util.CommonUtil;
import cn.telmelin.com.telmelin.widget.dashboard.SpeedDashboard;
import com.cmcm.flowmonitor_cn.R;
import com.sun.net.httpserver.HttpServer;
import eventbus.core.EventBus;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

/** Speed test screen, opened from the main screen's card. */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<SpeedTestActivity> screen;
    private HttpServer server;
    /**
     * Bytes served over all connections; changed only inside synchronized count.
     */
    private long sent;
    /**
     * GET requests seen, written on server threads and read by the test thread.
     */
    private volatile int downloads;

    @After
    public void tearDown() {
        screen.destroy();
        // Tests that never call serve leave server null.
        if (server != null) server.stop(0);
    }

    private SpeedTestActivity open(NET_STATUS status) {
        GApplication.setNetStatus(status);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.test_speed_layout).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // The main screen is finished before the speed screen is built, so only one of them is
        // alive.
        main.pause().stop().destroy();
        screen = Robolectric.buildActivity(SpeedTestActivity.class, intent).setup();
        // Drops services queued by the main screen, so nextAction sees only those queued by the
        // speed screen.
        shadowOf(app).clearStartedServices();
        return screen.get();
    }

    private void clickGo() {
        screen.get().findViewById(R.id.go_bt).performClick();
    }

    private String text(int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    private String nextAction() {
        Intent i = shadowOf(app).getNextStartedService();
        // Keeps the part after the last dot, e.g. "ACTION_START_SPEED_TEST"; null when nothing was
        // started.
        return i == null ? null : i.getAction().substring(i.getAction().lastIndexOf('.') + 1);
    }

    /** Serves a 64 KB file at about 1 KB/ms per connection; each byte sent raises the total rx counter. */
    private synchronized void count(int n) {
        // Synchronized because the cached pool runs several connections at once. Casting the total
        // to int holds while it stays below 2 GB.
        sent += n;
        ShadowTrafficStats.setTotalRxBytes((int) sent);
    }

    private void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            boolean head = "HEAD".equals(ex.getRequestMethod());
            // HEAD requests get headers only (length -1 means no body) and are not counted as
            // downloads.
            if (!head) downloads++;
            ex.sendResponseHeaders(200, head ? -1 : 64 * 1024);
            try (OutputStream out = ex.getResponseBody()) {
                // 64 chunks of 1 KB, each counted before a 1 ms sleep, which caps each connection
                // at about 1 KB/ms.
                for (int i = 0; !head && i < 64; i++) {
                    out.write(new byte[1024]);
                    count(1024);
                    Thread.sleep(1);
                }
            } catch (Exception e) {
                // the client closed the connection when the test stopped
            }
        });
        // A cached pool so parallel connections are served concurrently.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("speedtest.url", base + "/testspeed.apk");
        System.setProperty("speedtest.latency.host", base + "/");
    }

    @Test
    public void wifiTestEndsWithResultFromBytesMoved() throws Exception {
        serve();
        SpeedTestActivity a = open(NET_STATUS.WIFI);
        SpeedTestEvent[] end = new SpeedTestEvent[1];
        EventBus.getInstance().register(TestService.uiTag, e -> {
            // Only the finished event is kept; the one-element array lets the lambda store it.
            if (e instanceof SpeedTestEvent s && s.isFinished()) end[0] = s;
        });
        clickGo();
        Intent start = shadowOf(app).getNextStartedService();
        assertTrue(start.getAction().endsWith("START_SPEED_TEST"));
        // LocalService receives the exact start intent the screen queued and runs it as startId 1.
        Robolectric.buildService(LocalService.class, start).create().startCommand(0, 1);
        View panel = a.findViewById(R.id.speed_result_ly);
        // Polls up to 800 × 50 ms, about 40 s, for the result panel.
        for (int i = 0; i < 800 && panel.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(View.VISIBLE, panel.getVisibility());
        // every sample is a counter delta over >= 0.2 s, so the average is bounded by the bytes served
        double avg = end[0].avgSpeed;
        assertTrue(avg > 0 && avg <= sent / 0.2);
        int stars = 0;
        for (int id : new int[] {R.id.start_1_light, R.id.start_2_light, R.id.start_3_light,
                R.id.start_4_light, R.id.start_5_light}) {
            if (a.findViewById(id).getVisibility() == View.VISIBLE) stars++;
        }
        // The lit stars equal the size level of the average speed, and at least one is lit.
        assertEquals(SpeedTestManager.getSizeLevel(NET_STATUS.WIFI, (long) avg), stars);
        assertTrue(stars >= 1);
        assertEquals(CommonUtil.formatSpeed((long) avg, false)[0], text(R.id.speed_result_txt));
        assertEquals(CommonUtil.formatSpeed((long) end[0].maxSpeed, false)[0], text(R.id.max_speed));
        // A negative delay is shown as 0.
        assertEquals(String.valueOf(Math.max(0, end[0].delay)), text(R.id.net_lag));
        // Expects a "kinfoc" log line starting with "speed_test".
        assertTrue(ShadowLog.getLogsForTag("kinfoc").stream().anyMatch(l -> l.msg.startsWith("speed_test")));
        assertEquals(a.getString(R.string.do_speed_test), text(R.id.go_bt));
        a.findViewById(R.id.ok_btn).performClick();
        // Advances the clock 2 s after OK before checking that the panel is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void stopBeforeFirstSampleDownloadsNothing() throws Exception {
        serve();
        // the latency host answers after 1 s: the network goes before the first sample
        server.createContext("/slow", ex -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        System.setProperty("speedtest.latency.host", "http://127.0.0.1:" + server.getAddress().getPort() + "/slow");
        open(NET_STATUS.WIFI);
        clickGo();
        var service = Robolectric.buildService(LocalService.class, shadowOf(app).getNextStartedService()).create()
                .startCommand(0, 1);
        Thread.sleep(300); // the downloads wait for the first sample
        GApplication.setNetStatus(NET_STATUS.NO);
        // Losing the network queued a stop request, which is delivered as startId 2 on the same
        // service.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // Waits well past the 1 s latency delay, so any download held back for the first sample
        // would have begun.
        Thread.sleep(2500);
        assertEquals(0, downloads);
    }

    @Test
    public void mobileAsksFirstCancelClosesContinueRuns() {
        SpeedTestActivity a = open(NET_STATUS.MOBILE);
        clickGo();
        Dialog d = ShadowDialog.getLatestDialog();
        // Cancelling the mobile-data warning closes it and starts no service.
        d.findViewById(R.id.cancel_btn).performClick();
        assertFalse(d.isShowing());
        assertNull(nextAction());
        clickGo();
        d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // Confirming starts the test, and the button switches to its running text.
        d.findViewById(R.id.sure_btn).performClick();
        assertFalse(d.isShowing());
        assertEquals("ACTION_START_SPEED_TEST", nextAction());
        assertEquals(a.getString(R.string.testing_speed), text(R.id.go_bt));
    }

    @Test
    public void networkChangeStopsTestAndNoNetworkStartsNothing() {
        SpeedTestActivity a = open(NET_STATUS.WIFI);
        clickGo();
        assertEquals("ACTION_START_SPEED_TEST", nextAction());
        GApplication.setNetStatus(NET_STATUS.NO);
        // Losing the network queues a stop and resets the button.
        assertEquals("ACTION_STOP_SPEED_TEST", nextAction());
        assertEquals(a.getString(R.string.do_speed_test), text(R.id.go_bt));
        assertEquals(a.getString(R.string.result_error_no_network), text(R.id.net_type));
        clickGo();
        // With no network, a click only shows a toast.
        assertEquals(a.getString(R.string.need_network_first), ShadowToast.getTextOfLatestToast());
        assertNull(nextAction());
    }

    @Test
    public void sizeLevelAndDialOnBandEdges() {
        // Band edges in bytes/s. WiFi reaches level i exactly at edges[i], e.g. 51200 → 1. Mobile
        // one byte past each edge is already i + 1, e.g. 51201 → 2.
        long[] edges = {0, 51200, 102400, 204800, 512000};
        assertEquals(0, SpeedTestManager.getSizeLevel(NET_STATUS.WIFI, 0));
        for (int i = 1; i < edges.length; i++) {
            assertEquals(i, SpeedTestManager.getSizeLevel(NET_STATUS.WIFI, edges[i]));
            assertEquals(i + 1, SpeedTestManager.getSizeLevel(NET_STATUS.MOBILE, edges[i] + 1));
        }
        SpeedDashboard dial = open(NET_STATUS.WIFI).findViewById(R.id.speed_dashboard);
        double k = 1024;
        double[] speeds = {0, 64 * k, 128 * k, 128 * k + 1, 256 * k, 512 * k, 1024 * k, 2048 * k, 5120 * k,
                10240 * k, 20480 * k, 20480 * k + 1};
        // Progress rises 12.5 per mark (128K, 256K, 512K, 1M, 2M, 5M, 10M, 20M bytes/s) and is
        // truncated: 64K is halfway to the first mark, 6, and anything past 20M stays at 100.
        int[] progress = {0, 6, 12, 12, 25, 37, 50, 62, 75, 87, 100, 100};
        for (int i = 0; i < speeds.length; i++) {
            SpeedTestEvent e = new SpeedTestEvent(speeds[i], 0, 0, 0);
            e.setTag(TestService.uiTag);
            // The dial is read straight after post without idling the looper, so the event reaches
            // it before post returns.
            EventBus.getInstance().post(e);
            assertEquals("speed " + speeds[i], progress[i], dial.getProgress());
        }
    }
}
