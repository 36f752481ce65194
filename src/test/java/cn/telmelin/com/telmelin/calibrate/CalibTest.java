/*
 * Runs the SMS calibration flow under Robolectric against a local HTTP calibration server that
 * @Before starts on a free port, publishing its URL through the "calibration.url" system property.
 * openMain stores a plan and SIM details and opens MainActivity. tap clicks the set-up button and
 * returns the captured query SMS. carrier then acts as the operator: it fires that SMS's sent
 * intent and broadcasts each reply as an SMS_RECEIVED PDU built by pdu. finish waits for the
 * loading view to go and returns the stored result code, 0 on success or a negative failure code.
 * Further tests cover the SIM info screen and phone number location lookup.
 */
package cn.telmelin.com.telmelin.calibrate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.*;
import android.view.View;
import android.widget.*;

import com.cmcm.flowmonitor_cn.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import calibration.CalibrationServer;
import cn.telmelin.com.telmelin.*;
import cn.telmelin.com.telmelin.calibrate.db.CalibrateDao;
import cn.telmelin.com.telmelin.calibrate.location.*;
import cn.telmelin.com.telmelin.calibrate.ui.SIMInfoSettingActivity;
import cn.telmelin.com.telmelin.calibrate.utils.CalibrateDataStore;
import cn.telmelin.com.telmelin.util.*;

/** Calibration by SMS from the main screen, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CalibTest {
    /**
     * One mebibyte, 1048576 bytes. Because it is a long, products such as 1024 * MB are computed
     * in long arithmetic.
     */
    static final long MB = 1 << 20;
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared key-value store. The tests write the SIM details the calibration reads ("area_code",
     * "operator_name", "brand") and read back what it writes ("calibrate_result", "query_number").
     */
    final CalibrateDataStore store = CalibrateDataStore.get(app);
    final TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    HttpServer server;
    MainActivity main;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port; the port actually bound is read back on the
        // next line.
        server = CalibrationServer.start(0);
        // Set before any activity is built, so calibration requests made during the test go to
        // this server's port.
        System.setProperty("calibration.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/?version=5");
        // Makes the device report telephony support and a SIM with country ISO "cn" to the code
        // under test.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(tm).setSimCountryIso("cn");
    }

    @After
    public void stop() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /** A plan is set, so the main screen does not calibrate on its own. */
    void openMain(String operator) {
        FlowSettings.setMonthTotal(app, 500 * MB);
        store.putString("area_code", "020");
        store.putString("operator_name", operator);
        store.putInt("brand", 1);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps the set-up button; returns the query SMS sent, if any. */
    TextSmsParams tap() {
        // Cleared first so that a tap that sends nothing returns null instead of the previous test
        // step's SMS; the assertNull(tap()) checks rely on this.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        main.findViewById(R.id.setup_btn).performClick();
        // Runs everything the click posted to the main looper before the last sent SMS is read.
        idle();
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    String text(Activity a, int id) {
        View v = a.findViewById(id);
        // A Spinner is read through its selected item and any other view as a TextView;
        // String.valueOf turns a null selection into "null".
        return String.valueOf(v instanceof Spinner ? ((Spinner) v).getSelectedItem() : ((TextView) v).getText());
    }

    /** The carrier: the query is sent, each reply comes as SMS_RECEIVED. */
    void carrier(TextSmsParams sms, String... replies) throws Exception {
        // Completing the query's sent PendingIntent with RESULT_OK reports the SMS as sent, as the
        // radio would, before any reply arrives.
        sms.getSentIntent().send(app, Activity.RESULT_OK, null);
        idle();
        for (String body : replies) {
            // The "format" extra names the PDU encoding. Each reply comes from the query's
            // destination address, so the sender matches the number the query went to.
            Intent in = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("format", "3gpp");
            app.sendBroadcast(in.putExtra("pdus", new Object[] {pdu(sms.getDestinationAddress(), body)}));
        }
        // Idled once after all broadcasts, so the replies are queued together before they are
        // handled.
        idle();
    }

    /** Waits for the gauge to leave its loading state; the result the main screen saved. */
    int finish() throws Exception {
        View loading = main.findViewById(R.id.calibrateing_txt);
        // Polls for at most 500 × 20 ms, about 10 s, idling the main looper each round so that
        // results posted from other threads are applied.
        for (int i = 0; i < 500 && loading.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(20);
            idle();
        }
        // Fails here on timeout instead of returning a stale stored result.
        assertEquals(View.GONE, loading.getVisibility());
        return store.getInt("calibrate_result");
    }

    /** A 3GPP deliver PDU in UCS-2. */
    static byte[] pdu(String from, String body) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // The address length byte is from.length(), the digit count; the packed digits follow.
        o.write(new byte[] {0, 4, (byte) from.length(), (byte) 0x81});
        // Digits are packed two per byte with the pair swapped, and "F" pads an odd count. For
        // "10086", "10086F" gives 0x01, 0x80, 0xF6. For an even count, the loop stops before the
        // pad.
        String d = from + "F";
        for (int i = 0; i + 1 < d.length(); i += 2) {
            o.write(Integer.parseInt("" + d.charAt(i + 1) + d.charAt(i), 16));
        }
        // UTF-16BE gives two bytes per character, so the single length byte written next limits a
        // body to 127 characters.
        byte[] b = body.getBytes("UTF-16BE");
        // The last header byte is the body length in bytes, written right before the body itself.
        o.write(new byte[] {0, 8, 0x52, 0x10, 0x51, 0x21, 0x43, 0, 0x23, (byte) b.length});
        o.write(b);
        return o.toByteArray();
    }

    @Test
    public void setupButtonCalibratesBySms() throws Exception {
        openMain("中国移动");
        TextSmsParams sms = tap();
        assertEquals(View.VISIBLE, main.findViewById(R.id.calibrateing_txt).getVisibility());
        assertEquals("10086 CXLL", sms.getDestinationAddress() + " " + sms.getText());
        // The reply gives total 1GB, used 300MB and remaining 724MB.
        carrier(sms, "您本月套餐内流量共1GB，已使用300MB，剩余724MB。");
        assertEquals(0, finish());
        // "1GB" is stored as 1024 × 1048576 = 1073741824 bytes, and the query's destination is
        // saved as the query number.
        assertEquals(1024 * MB + " " + 724 * MB + " 10086", FlowSettings.getMonthTotal(app) + " "
                + FlowSettings.getRemainFlow(app) + " " + store.getString("query_number"));
        assertEquals(CommonUtil.formatSize(1024 * MB), text(main, R.id.month_total));
    }

    @Test
    public void failuresEndWithTheirResult() throws Exception {
        openMain("中国联通");
        tap(); // the carrier never answers
        // Advancing the looper clock 121 s with no reply ends the attempt with -21.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertFailure(-21);
        carrier(tap(), "欢迎使用中国联通"); // no figures: the server's error
        assertFailure(-8);
        store.putString("operator_name", "unknown"); // no query code
        // The remaining failures end before any SMS is sent, so tap returns null.
        assertNull(tap());
        assertFailure(-5);
        store.putString("operator_name", "中国联通");
        // No active network; the result is -1 unless the recent-calibration check below applies.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertNull(tap());
        assertFailure(-1);
        // calibrated less than two minutes ago: wins over no network
        store.putLong("last_calibrate_time", System.currentTimeMillis() - 60000);
        assertNull(tap());
        assertFailure(-2);
    }

    /** The main screen opens plan set-up and shows its not-set-up state. */
    void assertFailure(int result) throws Exception {
        assertEquals(result, finish());
        // getNextStartedActivity removes the intent it returns, so each failure must start
        // FlowSetupActivity again to pass.
        assertEquals(FlowSetupActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(main.getString(R.string.setuping_flow), text(main, R.id.setup_btn));
    }

    @Test
    public void repliesAreJoined() throws Exception {
        openMain("中国移动");
        // the first reply alone is too little (-3), its repeat is dropped, the next joined
        carrier(tap(), "您本月已使用流量300MB", "您本月已使用流量300MB", "套餐流量剩余1.5GB");
        assertEquals(0, finish());
        // Replies that are kept are stored joined by "_|--|_".
        assertEquals("您本月已使用流量300MB_|--|_套餐流量剩余1.5GB", CalibrateDao.getSms(app));
        // Used 300MB plus remaining 1.5GB gives 300 + 1536 = 1836 MB as the month total.
        assertEquals(1836 * MB, FlowSettings.getMonthTotal(app));
    }

    @Test
    public void simInfoScreenSavesKeysThenCalibrates() throws Exception {
        shadowOf(tm).setLine1Number("13812345678");
        shadowOf(tm).setSimOperator("46001");
        // no plan, no SIM info: the main screen opens the SIM info screen, filled from the SIM
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The SIM info screen is built from the exact intent the main screen started, so any
        // extras it carries reach the screen.
        Intent i = shadowOf(app).getNextStartedActivity();
        Activity sim = Robolectric.buildActivity(SIMInfoSettingActivity.class, i).setup().get();
        assertEquals("广东深圳中国联通沃4G", text(sim, R.id.calib_province) + text(sim, R.id.calib_city)
                + text(sim, R.id.calib_operator) + text(sim, R.id.calib_brand));
        sim.findViewById(R.id.calib_save).performClick();
        idle();
        // The area code, city, operator and brand selected on the screen are stored; brand is
        // stored as the int 1.
        assertEquals("0755深圳中国联通1", store.getString("area_code") + store.getString("city")
                + store.getString("operator_name") + store.getInt("brand"));
        assertTrue(sim.isFinishing());
        // Saving also sends the query SMS, here to 10010, while the main screen shows its loading
        // view.
        assertEquals("10010", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(View.VISIBLE, main.findViewById(R.id.calibrateing_txt).getVisibility());
    }

    @Test
    public void numbersAreLocated() {
        String[] cases = {"13812345678 MOBILE 广东 深圳", "+86-158-0012-3456 MOBILE 浙江 杭州",
                "13826000000 MOBILE null null", // past the end of its range
                "02012345678 FIXED_LINE null null", "10658888 UNKNOWN null null"}; // service number
        for (String c : cases) {
            // Splits each case into the number and the expected "TYPE province city" tail; a null
            // province or city concatenates as "null".
            String[] f = c.split(" ", 2);
            PhoneNumberInfo info = new PhoneNumberInfo(app, f[0]);
            CommonLocation loc = LocationResolver.resolveLocation(app, info);
            // The case string is the failure message, so a mismatch names its case.
            assertEquals(c, "CN " + f[1], info.getRegion() + " " + info.getNumberType() + " " + loc.getProvince() + " " + loc.getCity());
        }
        // A number with a non-CN country code resolves to its region, with the country name as the
        // province.
        PhoneNumberInfo us = new PhoneNumberInfo(app, "+1 650 253 0000");
        assertEquals("US 美国", us.getRegion() + " " + LocationResolver.resolveLocation(app, us).getProvince());
        // A lookup by city name returns that city's province.
        assertEquals("广东", LocationDatabase.getInstance(app).findLocationByName("广州").getProvince());
    }
}
