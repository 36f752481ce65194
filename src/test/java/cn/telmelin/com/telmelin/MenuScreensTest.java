/*
 * Drives the main screen's menu and hint card under Robolectric and checks what each screen they
 * open does: the settings switches, the about text, the feedback report and the list of recent
 * foreground apps. Each test starts from a fresh MainActivity built by openMain, whose own
 * launches are drained first, so later checks only see what the test's clicks started. fromMenu
 * opens the popup, clicks an entry and builds the target activity from the intent that click
 * recorded. Results are read back through FlowSettings, CommonUtil, the shadow
 * NotificationManager, started services and log output.
 */
package cn.telmelin.com.telmelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.telmelin.com.telmelin.notifications.Notifications;
import cn.telmelin.com.telmelin.service.FloatService;
import cn.telmelin.com.telmelin.service.ForegroundAppMonitor;
import cn.telmelin.com.telmelin.storage.AppInfoStore;
import cn.telmelin.com.telmelin.ui.vendor.HistoryListActivity;
import cn.telmelin.com.telmelin.util.CommonUtil;
import cn.telmelin.com.telmelin.util.FlowSettings;
import com.cmcm.flowmonitor_cn.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** Each menu screen opened from the main screen's menu (or hint card) does its job. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void openMain() {
        // setup() runs create, start and resume, so the layout and the menu popup exist before any
        // click.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Without this, the first started() call in a test would pop an intent MainActivity queued
        // on its own, and its class-name check would fail.
        dropStarted(main);
    }

    /** Drops the activities and services started so far (the main screen starts some by itself). */
    private static void dropStarted(Activity a) {
        // The body is empty because each condition check pops one queued intent. With ||, the
        // service queue is polled only once the activity queue is empty, so the loop ends only
        // when both are empty.
        while (shadowOf(a).getNextStartedActivity() != null || shadowOf(a).getNextStartedService() != null) {
            // next
        }
    }

    /** Opens the menu by its button and clicks the entry; launches the screen that was started. */
    private <T extends Activity> T fromMenu(int entry, Class<T> cls) {
        main.findViewById(R.id.layout_menu).performClick();
        // The entry views live in the popup's content view, so the popup must be showing before
        // the entry can be found.
        assertTrue(main.menuPopup.isShowing());
        main.menuPopup.getContentView().findViewById(entry).performClick();
        // Clicking an entry must also dismiss the popup, or the next fromMenu call would start
        // from an open menu.
        assertFalse(main.menuPopup.isShowing());
        // The activity is built from the recorded intent, so it gets whatever extras the menu put
        // on it.
        return Robolectric.buildActivity(cls, started(main, cls)).setup().get();
    }

    private static Intent started(Activity from, Class<?> cls) {
        // Pops the oldest started activity. If nothing was started this is null and the next line
        // throws instead of failing an assertion.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String text(Activity a, int id) {
        // The view must be a TextView, or the cast throws ClassCastException.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsSwitchesTakeEffectAtOnceAndHintCardFollows() {
        // Notification on, floating window off by default: the hint card asks for the window.
        assertEquals(View.VISIBLE, main.hintCard.getVisibility());
        // The float variant of the hint text means the card checks the floating window, which
        // starts off while the notification starts on.
        assertEquals(main.getString(R.string.main_card_hint_user_setting_txt1_no_float),
                text(main, R.id.hint_txt1));
        main.hintCard.performClick();
        // Consuming the card's launch here keeps it from being taken for the menu's launch inside
        // fromMenu.
        started(main, SetupActivity.class);

        SetupActivity s = fromMenu(R.id.combo_setting_layout, SetupActivity.class);
        NotificationManager nm = (NotificationManager) s.getSystemService(Context.NOTIFICATION_SERVICE);
        View notify = s.findViewById(R.id.settings_notify_switch);
        // The notification starts on, so this click turns it off and the status notification is
        // cancelled. The next two clicks check that it is posted again and then cancelled again,
        // on every change and not just the first.
        notify.performClick();
        assertFalse(FlowSettings.isNotificationEnabled(s));
        assertNull(shadowOf(nm).getNotification(Notifications.ID_STATUS));
        notify.performClick();
        assertNotNull(shadowOf(nm).getNotification(Notifications.ID_STATUS));
        notify.performClick();
        assertNull(shadowOf(nm).getNotification(Notifications.ID_STATUS));

        // Clears launches made earlier by the settings screen, so the next started service is the
        // one the float switch starts.
        dropStarted(s);
        s.findViewById(R.id.settings_float_switch).performClick();
        assertTrue(FlowSettings.isFloatEnabled(s));
        Intent floatStart = shadowOf(s).getNextStartedService();
        assertEquals(FloatService.class.getName(), floatStart.getComponent().getClassName());
        // The float service is started with the show action, not just started.
        assertEquals(FloatService.actionShowFloat, floatStart.getAction());

        s.findViewById(R.id.settings_flow_dialog_switch).performClick();
        // After one click each, these three switches read off.
        assertFalse(CommonUtil.isFlowDialogEnabled());
        s.findViewById(R.id.settings_remind_switch).performClick();
        assertFalse(FlowSettings.isRemindEnabled(s));
        s.findViewById(R.id.settings_month_analysis_switch).performClick();
        assertFalse(FlowSettings.isMonthAnalysisEnabled(s));

        s.findViewById(R.id.settings_plan).performClick();
        started(s, FlowSetupActivity.class);

        // Back on the main screen the hint card now asks for the notification.
        controller.pause().resume();
        // After pause and resume the card reads the settings again. The notification was left off
        // by the third click and the float window is now on, so the card switches to the
        // notification text.
        assertEquals(main.getString(R.string.main_card_hint_user_setting_txt1_no_notify),
                text(main, R.id.hint_txt1));
    }

    @Test
    public void aboutShowsNameAndVersionOfThePackage() throws Exception {
        AboutActivity a = fromMenu(R.id.menuAbout, AboutActivity.class);
        assertEquals(main.getString(R.string.app_name), text(a, R.id.about_name));
        String version = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName;
        assertEquals(a.getString(R.string.about_version, version), text(a, R.id.about_version));
        assertTrue(text(a, R.id.about_version).contains("1.0"));
    }

    @Test
    public void feedbackSendsTheTextToTheReportAndCloses() {
        FeedbackActivity f = fromMenu(R.id.menuFeedback, FeedbackActivity.class);
        f.findViewById(R.id.feedback_send).performClick();
        // An empty field leaves the screen open.
        assertFalse(f.isFinishing()); // nothing written: nothing sent
        ((EditText) f.findViewById(R.id.feedback_text)).setText("  wrong total  ");
        // The text typed above has spaces at both ends, and the log line below expects them
        // trimmed.
        f.findViewById(R.id.feedback_send).performClick();
        assertTrue(f.isFinishing());
        // Exactly one matching log line must appear under that tag, so one click sends one report.
        assertEquals(List.of("feedback {content=wrong total}"), ShadowLog.getLogsForTag("kinfoc").stream()
                .map(l -> l.msg).filter(m -> m.startsWith("feedback")).toList());
    }

    @Test
    public void historyListsTheAppsLastInTheForegroundMostRecentFirst() throws Exception {
        String[] pkgs = {"com.example.maps", "com.example.chat"};
        ActivityManager am = (ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE);
        for (int i = 0; i < pkgs.length; i++) {
            PackageInfo pi = new PackageInfo();
            pi.packageName = pkgs[i];
            pi.applicationInfo = new ApplicationInfo();
            pi.applicationInfo.packageName = pkgs[i];
            // Uids 10201 and 10202 are what the polling loop below looks for in the monitor's
            // cache.
            pi.applicationInfo.uid = 10201 + i;
            pi.applicationInfo.nonLocalizedLabel = "App" + i;
            shadowOf(main.getPackageManager()).installPackage(pi);
            // The package is registered with the app store as well as with the shadow package
            // manager, so the history can find it.
            AppInfoStore.getInstance().addPackage(pkgs[i]);
            // The app comes to the front; the monitor's one-second tick caches it.
            RunningAppProcessInfo top = new RunningAppProcessInfo(pkgs[i], 1, null);
            top.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            top.processState = 2;
            // The shadow process list makes only this package the foreground process.
            shadowOf(am).setProcesses(List.of(top));
            // Waits at most 50 × 100 ms = 5 s for the monitor to cache this uid, and stops early
            // once it is there. Without the wait, the second app could replace the first before
            // the first was ever recorded.
            for (int t = 0; t < 50 && !ForegroundAppMonitor.getInstance().getCachedUsage().contains(10201 + i); t++) {
                Thread.sleep(100);
            }
        }
        // Runs whatever the monitor posted to the main looper before the history screen reads it.
        shadowOf(Looper.getMainLooper()).idle();
        dropStarted(main);
        HistoryListActivity h = fromMenu(R.id.runtime, HistoryListActivity.class);
        ListView list = h.findViewById(R.id.history_list);
        shadowOf(list).populateItems();
        assertEquals(2, list.getChildCount());
        // App1 came to the front last, so it is row 0 and App0 is row 1.
        assertEquals("App1", ((TextView) list.getChildAt(0).findViewById(R.id.history_name)).getText());
        assertEquals("App0", ((TextView) list.getChildAt(1).findViewById(R.id.history_name)).getText());
        assertNotNull(list.getChildAt(0).findViewById(R.id.history_icon));
        // The empty view is hidden because the list has rows.
        assertEquals(View.GONE, h.findViewById(R.id.history_empty).getVisibility());
    }
}
