/*
 * Tests the plan set-up screen as it is opened for a result from a caller and from a notification
 * intent. Typed plan, used amount and billing day are validated on save, stored in bytes through
 * FlowSettings, and answered with a result intent and a UI refresh service start. The billing day
 * can also be set with a wheel that can be cancelled or confirmed. services() drains the app's
 * started-service queue, so each test calls it first to ignore earlier starts.
 */
package cn.telmelin.com.telmelin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import cn.telmelin.com.telmelin.service.TestService;
import cn.telmelin.com.telmelin.util.FlowSettings;
import cn.telmelin.com.telmelin.widget.wheelview.WheelView;
import com.cmcm.flowmonitor_cn.R;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

/** The plan set-up screen, opened as the main screen and the notification open it. */
@RunWith(RobolectricTestRunner.class)
public class UsagePlanSetupTest {
    /**
     * Bytes per megabyte, used to pass totals in bytes to open().
     */
    static final long MB = 1024 * 1024;
    Application app = RuntimeEnvironment.getApplication();
    /**
     * A plain activity that only serves as the caller that starts the screen for a result.
     */
    Activity main = Robolectric.buildActivity(Activity.class).setup().get();

    /** The screen FlowSetupActivity.start opens from the calling (main) screen. */
    FlowSetupActivity open(long total, long used) {
        FlowSetupActivity.start(main, total, used, 1000, 2);
        // The screen is built from the intent start() recorded, so it receives exactly the extras
        // start() put on it.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(FlowSetupActivity.class, started).setup().get();
    }

    /** Actions of the services started since the last call. */
    String services() {
        String s = "";
        // Each check of the condition pops one service intent, so the queue is empty afterwards
        // and the next call only sees newer starts.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            s += i.getAction() + " ";
        }
        return s;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void type(Activity a, String plan, String used, String day) {
        ((TextView) a.findViewById(R.id.data_limit_edittext)).setText(plan);
        ((TextView) a.findViewById(R.id.data_used_edittext)).setText(used);
        ((TextView) a.findViewById(R.id.end_day)).setText(day);
        // The save click runs the screen's validation on the three values typed above.
        a.findViewById(R.id.setupt_btn).performClick();
    }

    @Test
    public void savesPlanInBytesReturnsRemainAndRefillsOnReopen() {
        services();
        FlowSetupActivity a = open(-1, -1);
        assertEquals("", text(a, R.id.data_limit_edittext));
        type(a, "500", "1.5", "15");
        // 500 MB × 1048576 = 524288000 bytes, and 1.5 MB × 1048576 = 1572864 bytes.
        assertEquals(524288000L, FlowSettings.getMonthTotal(app));
        assertEquals(1572864L, FlowSettings.getMonthUsed(app));
        assertEquals(15, FlowSettings.getBillingDay(app));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        // The remainder is returned in MB: 500 − 1.5 = 498.5.
        assertEquals(498.5f, result.getFloatExtra("_remain", 0), 0);
        assertEquals(500f, result.getFloatExtra("_total", 0), 0);
        assertTrue(services().contains(TestService.UI_REFRESH));

        // from the notification: the stored plan fills the fields
        FlowSetupActivity b = Robolectric.buildActivity(FlowSetupActivity.class,
                FlowSetupActivity.createIntent(app, 2)).setup().get();
        // Day 15 gets the "th" suffix in the separate day view.
        assertEquals("500|1.5|15|th", text(b, R.id.data_limit_edittext) + "|" + text(b, R.id.data_used_edittext)
                + "|" + text(b, R.id.end_day) + "|" + text(b, R.id.day));
        // totals passed by the main screen win over the stored ones; 3.05 MB shows as 3
        FlowSetupActivity c = open(200 * MB, 305 * MB / 100);
        assertEquals("200|3", text(c, R.id.data_limit_edittext) + "|" + text(c, R.id.data_used_edittext));
    }

    @Test
    public void refusesEmptyOrZeroPlanAndDayOutsideMonth() {
        services();
        FlowSetupActivity a = open(-1, -1);
        // Each row holds the plan text, the day text and the expected toast's string id as text.
        // The used field is always "0".
        String[][] cases = {{"", "1", R.string.data_err + ""}, {"0", "1", R.string.data_err + ""},
                {"100", "0", R.string.billing_date_hint + ""}, {"100", "32", R.string.billing_date_hint + ""},
                {"100", "99999999999", R.string.billing_date_hint + ""}};
        for (String[] c : cases) {
            type(a, c[0], "0", c[1]);
            assertEquals(app.getString(Integer.parseInt(c[2])), ShadowToast.getTextOfLatestToast());
        }
        // The last case typed an eleven-digit day, but the field holds "99". That is still outside
        // 1 to 31, so it was refused too.
        assertEquals("99th", text(a, R.id.end_day) + text(a, R.id.day)); // a day field keeps two digits
        assertFalse(a.isFinishing());
        assertFalse(FlowSettings.isPlanConfigured(app));
        // Nothing was stored, so the billing day keeps its default of 1.
        assertEquals(1, FlowSettings.getBillingDay(app));
        assertFalse(services().contains(TestService.UI_REFRESH));
    }

    /** Drags the wheel by rows (positive: up, to larger days) and lets the handler run. */
    static void drag(WheelView w, float rows) {
        // One wheel row is taken as 36 dp, scaled by screen density. The drag starts at y = 300.
        float row = 36 * w.getResources().getDisplayMetrics().density, y = 300;
        long t = SystemClock.uptimeMillis();
        w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        // Moving the finger up by rows × row height scrolls toward larger days. A negative count
        // moves down.
        w.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, y - rows * row, 0));
        w.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, y - rows * row, 0));
        // Runs what the wheel posted to the main looper, so the day text updates before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void billingDayWheelOkKeepsCancelRestoresSuffixFollows() {
        FlowSettings.setBillingDay(app, 3);
        FlowSetupActivity a = open(-1, -1);
        WheelView wheel = (WheelView) a.findViewById(R.id.day_wheel);
        View layout = a.findViewById(R.id.day_wheel_ly), save = a.findViewById(R.id.setupt_btn);
        assertEquals("3rd", text(a, R.id.end_day) + text(a, R.id.day));

        a.findViewById(R.id.day_set).performClick();
        assertEquals(View.VISIBLE, layout.getVisibility());
        assertEquals(View.GONE, save.getVisibility());
        // The wheel opens at the stored day, 3.
        assertEquals(3, wheel.getCurrentItem());
        drag(wheel, -1.5f);
        assertEquals("2nd", text(a, R.id.end_day) + text(a, R.id.day));
        drag(wheel, -1.5f);
        assertEquals("1st", text(a, R.id.end_day) + text(a, R.id.day));
        // Cancel throws away both wheel moves and shows the stored "3rd" again.
        a.findViewById(R.id.cancel).performClick();
        assertEquals("3rd", text(a, R.id.end_day) + text(a, R.id.day));
        assertNotEquals(View.VISIBLE, layout.getVisibility());

        a.findViewById(R.id.day_set).performClick();
        assertEquals(3, wheel.getCurrentItem());
        // Forty rows goes past the last day, and the wheel stops at 31.
        drag(wheel, 40);
        assertEquals("31st", text(a, R.id.end_day) + text(a, R.id.day));
        a.findViewById(R.id.ok).performClick();
        assertEquals(View.VISIBLE, save.getVisibility());
        assertEquals("31", text(a, R.id.end_day));
        ((TextView) a.findViewById(R.id.data_limit_edittext)).setText("100");
        // A plan amount is typed first so that save passes validation and stores day 31.
        save.performClick();
        assertEquals(31, FlowSettings.getBillingDay(app));
    }
}
