/*
 * Tests the month, day and per-app usage screens over traffic saved directly through LocalStorage.
 * setUp makes AsyncTasks run inline, resets the NetStatusCache singleton, turns the VPN flag off
 * and installs three apps with uids 10201 to 10203. Each test saves records with traffic(),
 * launches a screen from a plain caller activity, builds it from the recorded intent with
 * opened(), and reads its pages and rows as strings. The mobile switch test also shows how a
 * per-app rule change depends on the VPN flag.
 */
package cn.telmelin.com.telmelin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.pm.*;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.*;
import cn.telmelin.com.telmelin.bean.*;
import cn.telmelin.com.telmelin.service.TestService;
import cn.telmelin.com.telmelin.service.speedtest.NetStatusCache;
import cn.telmelin.com.telmelin.storage.*;
import cn.telmelin.com.telmelin.ui.FlowAdapter;
import cn.telmelin.com.telmelin.util.*;
import cn.telmelin.com.telmelin.vpn.core.LocalVpnService;
import com.cmcm.flowmonitor_cn.R;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** Month, day and one app's usage screens, on usage stored through LocalStorage. */
@RunWith(RobolectricTestRunner.class)
public class UsageScreensTest {
    /**
     * Milliseconds in one hour.
     */
    static final long HOUR = 3600000L;
    static final NET_STATUS M = NET_STATUS.MOBILE, W = NET_STATUS.WIFI;
    Application app = RuntimeEnvironment.getApplication();
    Activity main = Robolectric.buildActivity(Activity.class).setup().get();

    @Before
    public void setUp() {
        // AsyncTasks run on the calling thread, so loads started by a screen finish before control
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Clears the cached singleton so mobile-network rules set in one test do not carry over
        // into the next.
        ReflectionHelpers.setStaticField(NetStatusCache.class, "instance", null);
        LocalVpnService.vpnEnabled = false;
        // Installs apps labelled App10201 to App10203. Rows that compare labels rely on these
        // names.
        for (int uid = 10201; uid <= 10203; uid++) {
            PackageInfo pi = new PackageInfo();
            pi.applicationInfo = new ApplicationInfo();
            pi.packageName = pi.applicationInfo.packageName = "app.u" + uid;
            pi.applicationInfo.uid = uid;
            pi.applicationInfo.nonLocalizedLabel = "App" + uid;
            shadowOf(app.getPackageManager()).installPackage(pi);
            AppInfoStore.getInstance().addPackage(pi.packageName);
        }
    }

    /** mb MB of uid at time on net, with the app on top (fore) or not. */
    static void traffic(int uid, long mb, long time, boolean fore, NET_STATUS net) {
        // mb << 20 turns megabytes into bytes, for example 3 into 3145728.
        UidTrafficData d = new UidTrafficData(uid, mb << 20, 0, 1000);
        // Passing the app's own uid marks the record as foreground traffic, and 0 marks it as
        // background.
        d.buildMark(net, null, fore ? uid : 0);
        d.timetag = time;
        LocalStorage.getInstance().save(Arrays.asList(d));
    }

    static long at(int m, int d) {
        // m is 1-based and converted to Calendar's 0-based month. Each record falls at 10:00 on
        // that day.
        return new GregorianCalendar(2025, m - 1, d, 10, 0).getTimeInMillis();
    }

    static void idle(long ms) {
        // Moves the main looper's clock forward by ms and runs the tasks that become due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The screen the last start opened, set up and settled. */
    <T extends Activity> ActivityController<T> opened(Class<T> c) {
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        ActivityController<T> ac = Robolectric.buildActivity(c, i).setup();
        // A short idle lets work the screen posted during setup finish before assertions.
        idle(10);
        return ac;
    }

    MonthActivity month() {
        MonthActivity.start(main, 1);
        return opened(MonthActivity.class).get();
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /** Rows as "name fore back total;". */
    static String rows(BaseAdapter ad) {
        String s = "";
        for (int i = 0; i < ad.getCount(); i++) {
            for (int id : new int[]{R.id.app_name, R.id.fore_size_txt, R.id.back_size_txt, R.id.app_flow}) {
                // Each call builds a fresh row view, so the text reflects the adapter's current
                // data.
                s += " " + text(ad.getView(i, null, null).findViewById(id));
            }
            s += ";";
        }
        return s;
    }

    /** "range total; " per page, "@" the shown one. */
    static String pages(ViewPager p) {
        String s = "";
        for (int i = 0; i < p.getAdapter().getCount(); i++) {
            // Each page is built into a throwaway parent, so every page can be read, not only
            // those attached to the pager.
            View page = (View) p.getAdapter().instantiateItem(new FrameLayout(p.getContext()), i);
            s += text(page.findViewById(R.id.page_range)) + " " + text(page.findViewById(R.id.page_total)) + "; ";
        }
        return s + "@" + p.getCurrentItem();
    }

    @Test
    public void monthScreenPagesMonthsByBillingDayAndListsEachMonthsAppsMergedPerUid() {
        MonthActivity a = month();
        ViewPager p = (ViewPager) a.findViewById(R.id.month_pager);
        assertEquals(CommonUtil.getCurrentCycle().start, a.pagerAdapter.getStartDate(0));
        // With no traffic there is one page, totalling 0B.
        assertTrue(pages(p).matches("[^;]* 0B; @0"));
        // Apps with no traffic still get rows, showing 0B.
        assertTrue(rows(a.adapter).endsWith(" App10202 0B 0B 0B; App10203 0B 0B 0B;"));

        // Billing day 15 makes each cycle run from the 15th to the 14th.
        FlowSettings.setBillingDay(app, 15);
        traffic(10201, 1, at(1, 10), false, M);
        traffic(10201, 2, at(3, 14), false, M);
        traffic(10203, 3, at(4, 14), false, M);
        traffic(10202, 1, at(4, 15), false, M);
        traffic(10202, 3, at(4, 20), false, W);
        traffic(10201, 3, at(4, 16), true, M);
        traffic(10201, 2, at(4, 16) + HOUR, false, M);
        a = month();
        p = (ViewPager) a.findViewById(R.id.month_pager);
        // Jan 10 falls in Dec 15 – Jan 14, and Mar 14 in Feb 15 – Mar 14. Months without records,
        // such as Jan 15 – Feb 14, get no page. The last page's 6MB matches the mobile records 1 +
        // 3 + 2 and leaves out the 3MB on WiFi. It opens on that latest page, 3.
        assertEquals("Dec 15 - Jan 14 1MB; Feb 15 - Mar 14 2MB; Mar 15 - Apr 14 3MB; Apr 15 - May 14 6MB; @3",
                pages(p));
        // App10201's two April records merge into one row: 3MB foreground plus 2MB background
        // makes 5MB. App10202's row counts 1MB mobile plus 3MB WiFi as 4MB background.
        assertEquals(" App10201 3MB 2MB 5MB; App10202 0B 4MB 4MB;", rows(a.adapter));
        int shown = 0; // the shown page's "previous" arrow
        // Finds the child lying at the pager's scroll position, so the click hits the shown page's
        // arrow and not a neighbour's.
        while (p.getChildAt(shown).getLeft() != p.getScrollX()) {
            shown++;
        }
        p.getChildAt(shown).findViewById(R.id.page_prev).performClick();
        idle(1000);
        // Calling computeScroll twice moves the finished scroll animation to its end.
        p.computeScroll(); // two frames settle the pager
        p.computeScroll();
        idle(10);
        assertTrue(pages(p).endsWith("@2"));
        // Page 2 is Mar 15 – Apr 14, whose only record is App10203's 3MB in background.
        assertEquals(" App10203 0B 3MB 3MB;", rows(a.adapter));
    }

    @Test
    public void dayScreenListsTodaysAppsLargestFirst() {
        traffic(10201, 2, System.currentTimeMillis(), true, M);
        traffic(10202, 5, System.currentTimeMillis(), false, M);
        DayActivity.start(main, 1);
        DayActivity a = opened(DayActivity.class).get();
        assertEquals(app.getString(R.string.today_useds), text(a.findViewById(R.id.title)));
        // App10202's 5MB comes before App10201's 2MB, so rows are ordered by total, largest first.
        assertEquals(" App10202 0B 5MB 5MB; App10201 2MB 0B 2MB;", rows(a.adapter));
    }

    @Test
    public void listRowOpensTheAppsDailyUsageUninstalledHasNoSwitch() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        long today = c.getTimeInMillis(), yesterday = today - 12 * HOUR;
        c.setTimeInMillis(yesterday);
        // Only the hour is cleared, so today keeps the current minutes. Setting the billing day to
        // yesterday's date starts the current cycle yesterday, which puts both days in one month
        // view.
        FlowSettings.setBillingDay(app, c.get(Calendar.DAY_OF_MONTH)); // one cycle from yesterday
        traffic(10201, 1, today + HOUR, true, M);
        traffic(10201, 2, today + 2 * HOUR, false, M);
        traffic(10201, 4, yesterday, true, W);
        traffic(10202, 1, today, true, M);
        // Row 0 is App10201, whose 7MB is more than App10202's 1MB.
        month().adapter.getView(0, null, null).performClick();
        MonthAppDataActivity a = opened(MonthAppDataActivity.class).get();
        assertEquals("App10201", text(a.findViewById(R.id.title)));
        SimpleDateFormat f = new SimpleDateFormat("MMM dd");
        // Today shows 1MB foreground plus 2MB background. Yesterday's 4MB on WiFi is counted as
        // foreground.
        assertEquals(" " + f.format(today) + " 1MB 2MB 3MB; " + f.format(yesterday) + " 4MB 0B 4MB;", rows(a.adapter));
        assertEquals(View.VISIBLE, a.findViewById(R.id.switch_btn).getVisibility());
        ImageView icon = (ImageView) a.findViewById(R.id.icon);
        // Polls at most 200 × 10 ms for the icon to appear.
        for (int i = 0; i < 200 && icon.getDrawable() == null; i++) {
            idle(10); // loads on a thread
        }
        assertNotNull(icon.getDrawable());

        // Uid 0 matches no installed app, so the title and hint show the uninstalled text and the
        // switch is hidden.
        MonthAppDataActivity.start(main, 0, null, null, FlowAdapter.ViewType.DAY, 0, 0, 0, 1);
        a = opened(MonthAppDataActivity.class).get();
        String gone = app.getString(R.string.uninstall_app_txt);
        assertEquals(gone + gone, text(a.findViewById(R.id.title)) + text(a.findViewById(R.id.hint_txt)));
        assertEquals(View.GONE, a.findViewById(R.id.switch_btn).getVisibility());
    }

    @Test
    public void mobileSwitchFlipsRuleWithVpnAndAsksForVpnWithout() {
        long now = System.currentTimeMillis();
        traffic(10201, 1, now, false, M);
        DayActivity.start(main, 1);
        opened(DayActivity.class).get().adapter.getView(0, null, null).performClick(); // today's row
        ActivityController<MonthAppDataActivity> ac = opened(MonthAppDataActivity.class);
        MonthAppDataActivity a = ac.get();
        ImageView sw = (ImageView) a.findViewById(R.id.switch_btn);
        LocalVpnService.vpnEnabled = true;
        // With the VPN on, the first click turns the app's mobile rule off and the second turns it
        // back on.
        for (boolean on : new boolean[]{false, true}) {
            // A fresh record each round gives the reload after the click something new to show, so
            // a changed row list proves a reload happened.
            traffic(10201, 1, now, false, M);
            String before = rows(a.adapter);
            sw.performClick();
            assertEquals(on, NetStatusCache.getInstance().isMobileNetWork(10201));
            assertEquals(on, LocalStorage.getInstance().getAppData(10201).isMobNetWork());
            assertEquals(on ? R.drawable.dm_switch_on : R.drawable.dm_switch_off,
                    shadowOf(sw.getDrawable()).getCreatedFromResId());
            // Waits at most 200 × 10 ms for the reload to change the rows.
            for (int i = 0; i < 200 && rows(a.adapter).equals(before); i++) {
                idle(10); // reloads on a thread
            }
            assertNotEquals(before, rows(a.adapter));
        }
        assertTrue(shadowOf(app).getAllStartedServices().stream()
                .anyMatch(i -> TestService.UI_REFRESH.equals(i.getAction())));

        LocalVpnService.vpnEnabled = false;
        // With the VPN off, the click leaves the rule on and broadcasts a request to start the
        // VPN.
        sw.performClick();
        assertTrue(NetStatusCache.getInstance().isMobileNetWork(10201));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(BaseActivity.ACTION_START_VPN, sent.get(sent.size() - 1).getAction());
        LocalVpnService.vpnEnabled = true; // VPN granted: back on the screen, the switch goes off
        ac.pause().resume();
        // Resuming with the VPN on applies the pending switch, so the rule is now off.
        assertFalse(NetStatusCache.getInstance().isMobileNetWork(10201));
    }
}
