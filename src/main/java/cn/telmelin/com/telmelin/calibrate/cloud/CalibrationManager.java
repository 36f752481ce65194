/*
 * Runs one SMS-based traffic calibration for a SIM slot: startCalibration checks preconditions,
 * resolves an operator query number and code, sends the code by SMS and starts listening; carrier
 * replies that come by broadcast or by inbox query pass through processSms, which stores them and
 * posts them to a server through requestCalibration; onCalibrateResponse then applies the server's
 * figures or retries. Progress is kept in the int state field and mirrored into the calibration
 * state table, and steps report through updateResult or saveCalibrationState. Timeouts are this
 * Runnable posted on the main-looper handler, which also runs the handler's messages.
 */
package cn.telmelin.com.telmelin.calibrate.cloud;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.protobuf.InvalidProtocolBufferException;

import java.net.MalformedURLException;
import java.net.URL;

import cn.telmelin.com.telmelin.calibrate.cloud.FlowCalibrationFinalEx.CalibRequest;
import cn.telmelin.com.telmelin.calibrate.cloud.FlowCalibrationFinalEx.CalibResponse;
import cn.telmelin.com.telmelin.calibrate.db.CalibrateDao;
import cn.telmelin.com.telmelin.calibrate.db.CalibrationStateTable;
import cn.telmelin.com.telmelin.calibrate.db.FlowDataTable;
import cn.telmelin.com.telmelin.calibrate.operator.OperatorCodes;
import cn.telmelin.com.telmelin.calibrate.operator.QueryCodeLookup;
import cn.telmelin.com.telmelin.calibrate.utils.CalibrateDataStore;
import cn.telmelin.com.telmelin.calibrate.utils.CalibrateUtils;
import cn.telmelin.com.telmelin.calibrate.utils.SmsCompat;
import cn.telmelin.com.telmelin.notifications.TrafficNotifier;
import cn.telmelin.com.telmelin.util.FlowPrefs;
import cn.telmelin.com.telmelin.util.FlowSettings;

/**
 * Observes the calibration state table so that a change there asks the handler to start a run,
 * receives the server callbacks, and as a Runnable serves as the single pending timeout.
 */
public class CalibrationManager extends ContentObserver implements CalibrationCallback, Runnable {

    private final String tag = getClass().getSimpleName();

    private int simSlot;
    private String queryNumber;
    private String queryCode;
    /**
     * Set when another reply arrives after a request has gone out, so that a failed response
     * triggers a resend with all stored bodies.
     */
    private boolean smsPending = false;
    /**
     * Set after a server result of -3; the next new reply then re-requests at once instead of
     * waiting.
     */
    private boolean retryPending = false;
    /**
     * Run progress: 1 checking, 2 resolving the query, 3 SMS sent, 4 send confirmed by the
     * handler, 5 reply forwarded to the server; -1 means no run is active. The handler also reads
     * and sets it.
     */
    int state = -1;

    private static CalibrationManager instance;

    Context context;
    private boolean receiversRegistered = false;
    /**
     * Bound to the main looper, so handler messages, the timeout in run() and the state changes
     * they make happen on the main thread.
     */
    Handler handler = new CalibrationHandler(this, Looper.getMainLooper());
    public CalibrateDataStore dataStore;

    private BroadcastReceiver smsReceiver = new SmsReceiver(this);
    private ContentObserver smsObserver = new SmsObserver(this, new Handler(Looper.getMainLooper()));

    private CalibrationManager(Context context) {
        // new Handler() binds onChange delivery to the calling thread's looper, so the constructor
        // must run on a thread that has one. Because the observer watches the state table, this
        // class's own writes there also fire onChange.
        super(new Handler());
        this.context = context.getApplicationContext();
        ContentResolver cr = this.context.getContentResolver();
        cr.registerContentObserver(CalibrationStateTable.CONTENT_URI, true, this);
        dataStore = CalibrateDataStore.get(this.context);
    }

    /**
     * Accepts a reply only in state 4 or 5 and only from an address in the carriers set. The first
     * reply is saved, recorded as result 0 while state is still 4, and then forwarded with state
     * 5. A later reply whose body is not already contained in the saved text is appended, e.g.
     * saved "A" plus "B" becomes "A_|--|_B"; it is sent at once only if a -3 retry is waiting.
     */
    void processSms(SmsRecord sms) {
        if ((state == 4 || state == 5) && CalibrateUtils.carriers.contains(sms.address)) {
            String smsBodys = CalibrateDao.getSms(context);
            if (TextUtils.isEmpty(smsBodys)) {
                saveSms(sms.body);
                updateResult(0);
                state = 5;
                requestCalibration(sms.body);
            } else if (!smsBodys.contains(sms.body)) {
                // Several replies are joined with a separator and sent together
                smsBodys += "_|--|_" + sms.body;
                saveSms(smsBodys);
                smsPending = true;
                if (retryPending) {
                    retryPending = false;
                    requestCalibration(smsBodys);
                }
            }
        }
    }

    /**
     * Has no selection, so every row of the state table receives the reply text.
     */
    private void saveSms(String sms) {
        ContentValues cv = new ContentValues();
        cv.put("sms", sms);
        ContentResolver cr = context.getContentResolver();
        cr.update(CalibrationStateTable.CONTENT_URI, cv, null, null);
    }

    /**
     * Each call builds a new manager and replaces the static instance; earlier managers keep their
     * observer registration on the state table.
     */
    public static CalibrationManager create(Context context) {
        instance = new CalibrationManager(context);
        return instance;
    }

    /**
     * Returns the first failing code or the send result. A negative precondition result goes
     * through updateResult, which resets state to -1, so the run stops there. A missing stored
     * query pair is looked up from the saved area code, operator name and a non-zero brand; if the
     * pair is still missing, the run ends with -5. After a successful send, a two-minute (120000
     * ms) timeout replaces any earlier one and the SMS listeners are registered.
     */
    final int startCalibration() {
        simSlot = CalibrateDao.getSimId(context);
        int result = checkPreconditions();
        state = 1;
        updateResult(result);
        if (result >= 0) {
            state = 2;
            queryNumber = CalibrateUtils.loadQueryNumber(context, simSlot);
            queryCode = CalibrateUtils.loadQueryCode(context, simSlot);
            if (TextUtils.isEmpty(queryNumber) || TextUtils.isEmpty(queryCode)) {
                String areaCode = CalibrateDataStore.get(context).getString(CalibrateUtils.buildKey("area_code", simSlot));
                String operatorName = CalibrateDataStore.get(context).getString(CalibrateUtils.buildKey("operator_name", simSlot));
                int brand = CalibrateDataStore.get(context).getInt(CalibrateUtils.buildKey("brand", simSlot));
                if (!TextUtils.isEmpty(areaCode) && !TextUtils.isEmpty(operatorName) && brand != 0) {
                    Pair<String, String> query = QueryCodeLookup.query(context, areaCode, operatorName, brand);
                    if (query != null) {
                        queryNumber = query.first;
                        queryCode = query.second;
                    }
                }
            }

            if (TextUtils.isEmpty(queryNumber) || TextUtils.isEmpty(queryCode)) {
                result = -5;
            } else {
                result = 0;
            }
            // Saved even when result is -5, and the negative result also ends the run inside
            // saveCalibrationState.
            saveCalibrationState(result, queryNumber, queryCode, getAreaCode(simSlot));
            if (result >= 0) {
                state = 3;
                result = sendCalibrationSms(queryNumber, queryCode);
                if (result >= 0) {
                    // removeCallbacks first so that only one timeout is pending; when it fires,
                    // run() ends the run with -21 if it is still active.
                    handler.removeCallbacks(this);
                    handler.postDelayed(this, 120000);
                    registerListener();
                }
            }
        }
        return result;
    }

    /**
     * Looks only at inbox messages dated within the last 2000 ms, in _id order; at a current time
     * of 10000 ms the selection is date >= 8000 AND date <= 10000. Each row goes through
     * processSms, which applies the state and sender checks. Any exception is swallowed, and the
     * cursor is closed in the finally block.
     */
    @SuppressLint("NewApi")
    final void checkSmsInbox() {
        Cursor cur = null;
        Log.v(tag, "check sms log");
        String smsDateColumn = getSmsDateColumn();
        String[] projection = { "_id", smsDateColumn, "address", "body" };
        try {
            long currentTimeMillis = System.currentTimeMillis();
            String selection = String.format("%1$s >= %2$d AND %1$s <= %3$d", smsDateColumn, currentTimeMillis - 2000L, currentTimeMillis);
            ContentResolver cr = context.getContentResolver();
            cur = cr.query(Telephony.Sms.Inbox.CONTENT_URI, projection, selection, null, "_id");
            Log.v(tag, "query sms");
            if (cur != null) {
                while (cur.moveToNext()) {
                    Log.v(tag, "check sms log");
                    SmsRecord r = new SmsRecord();
                    r.id = (int) cur.getLong(0);
                    r.body = cur.getString(3);
                    r.address = cur.getString(2);
                    processSms(r);
                }
            }
        } catch (Exception e) {
        } finally {
            CalibrateUtils.closeCursor(cur);
        }
    }

    /**
     * Used for both the projection and the date filter; subclasses can override it.
     */
    @SuppressLint("InlinedApi")
    protected String getSmsDateColumn() {
        return "date";
    }

    /**
     * Concatenates the bodies of all PDUs in order and takes the address and service center from
     * the first PDU that yields them. Returns null for a null intent, when no address or no body
     * text was found, or on any error such as a missing pdus extra.
     */
    public SmsRecord parseSmsIntent(Intent intent) {
        SmsRecord smsrecord = null;
        if (intent != null) {
            try {
                String address = null;
                String serviceCenter = null;
                String message = null;

                String format = intent.getStringExtra("format");

                Object[] pdus = (Object[]) intent.getExtras().get("pdus");

                StringBuilder sb = new StringBuilder();
                for (Object pdu : pdus) {
                    SmsMessage sms = null;
                    try {
                        sms = SmsCompat.createFromPdu(pdu, format);
                        if (address == null) {
                            address = sms.getOriginatingAddress();
                        }

                        if (serviceCenter == null) {
                            serviceCenter = sms.getServiceCenterAddress();
                        }

                        message = sms.getMessageBody();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                    // Fall back to the plain PDU parser when the format-aware one failed
                    if (address == null || message == null) {
                        try {
                            sms = SmsMessage.createFromPdu((byte[]) pdu);
                            if (address == null) {
                                address = sms.getOriginatingAddress();
                            }
                            if (serviceCenter == null) {
                                serviceCenter = sms.getServiceCenterAddress();
                            }
                            message = sms.getMessageBody();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }

                    if (message != null) {
                        sb.append(message);
                        // Cleared so that a PDU that fails both parsers does not append the
                        // previous body a second time.
                        message = null;
                    }
                }

                if (address != null && sb.length() > 0 ) {
                    smsrecord = new SmsRecord();
                    // Records built from a broadcast carry no inbox id.
                    smsrecord.id = 0;
                    smsrecord.address = address;
                    smsrecord.serviceCenter = serviceCenter;
                    smsrecord.body = sb.toString();
                }
            } catch (Throwable t) {

            }
        }
        return smsrecord;
    }

    /**
     * Unlike updateResult, this also persists the query pair and the area. state is written before
     * a negative result resets it, so the row shows the step that failed.
     */
    private void saveCalibrationState(int result, String query_number, String query_code, String area) {
        ContentValues values = new ContentValues();
        values.put("state", state);
        values.put("query_number", query_number);
        values.put("query_code", query_code);
        values.put("area", area);
        values.put("result", result);
        if (result < 0) {
            handler.removeCallbacks(this);
            long currentTimeMillis = System.currentTimeMillis();
            values.put("end_time", currentTimeMillis);
            state = -1;
            stopListening();
        }

        ContentResolver cr = context.getContentResolver();
        cr.update(CalibrationStateTable.CONTENT_URI, values, null, null);
    }

    /**
     * Writes the current state and result to every row of the state table. A negative result, or
     * any call made in state 5, ends the run: it cancels the timeout, stamps end_time, resets
     * state to -1 and unregisters the listeners. processSms calls this with 0 before it switches
     * to state 5, so that call leaves the run open.
     */
    void updateResult(int result) {
        ContentValues values = new ContentValues();
        values.put("state", state);
        values.put("result", result);
        if (result < 0 || state == 5) {
            handler.removeCallbacks(this);
            long currentTimeMillis = System.currentTimeMillis();
            values.put("end_time", currentTimeMillis);
            state = -1;
            stopListening();
        }

        ContentResolver cr = context.getContentResolver();
        cr.update(CalibrationStateTable.CONTENT_URI, values, null, null);
    }

    /**
     * The flag keeps repeated calls from registering twice. The filter covers both the send-status
     * broadcast from sendCalibrationSms and incoming SMS, and the observer watches the whole SMS
     * provider tree.
     */
    private void registerListener() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.cm.security.calibrate_send_sms");
        filter.addAction(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.setPriority(Integer.MAX_VALUE);
        if (!receiversRegistered) {
            context.registerReceiver(smsReceiver, filter);
            context.getContentResolver().registerContentObserver(Uri.parse("content://sms"), true, smsObserver);
            receiversRegistered = true;
        }
    }

    private void stopListening() {
        if (receiversRegistered) {
            // With the flag, the call does nothing when nothing is registered, so the many
            // end-of-run paths can call it without a check.
            receiversRegistered = false;
            context.unregisterReceiver(smsReceiver);
            context.getContentResolver().unregisterContentObserver(smsObserver);
        }
    }

    /**
     * Fires for any change under the state table URI, including this class's own writes; the
     * handler starts a run only when the stored state reads 0.
     */
    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        handler.obtainMessage(2).sendToTarget();
    }

    @Override
    public void onQueryError(String number, int code) {
    }

    /**
     * Ignored unless state is 5, so a response that arrives after a timeout or any other end of
     * the run is dropped. Null, empty or unparsable bytes give -7; a server result of 0 applies
     * the figures (0 or 1), -3 stays -3, -4 maps to -11, and anything else gives -8.
     */
    @Override
    public void onCalibrateResponse(boolean success, byte[] response) {
        if (state == 5) {
            int status = -7;
            if (response != null && response.length != 0) {
                try {
                    CalibResponse r = CalibResponse.parseFrom(response);
                    if (r.getResult() == 0) {
                        status = applyResponse(r);
                    } else if (r.getResult() == -3) {
                        status = -3;
                    } else if (r.getResult() == -4) {
                        status = -11;
                    } else {
                        status = -8;
                    }
                } catch (InvalidProtocolBufferException e) {
                }
            }

            // Both 0 and 1 count as success: the time is stamped and the query pair is saved, and
            // when the pair differs from the saved one, the manual overrides for the slot are
            // removed.
            if (status == 0 || status == 1) {
                dataStore.putLong(CalibrateUtils.buildKey("last_calibrate_time", simSlot), System.currentTimeMillis());
                String savedNumber = CalibrateDataStore.get(context).getString(CalibrateUtils.buildKey("query_number", simSlot));
                String savedCode = CalibrateDataStore.get(context).getString(CalibrateUtils.buildKey("query_code", simSlot));
                if (!TextUtils.equals(savedNumber, queryNumber) || !TextUtils.equals(savedCode, queryCode)) {
                    CalibrateDataStore.get(context).remove(CalibrateUtils.buildKey("query_number_manual", simSlot));
                    CalibrateDataStore.get(context).remove(CalibrateUtils.buildKey("query_code_manual", simSlot));
                }
                CalibrateDataStore.get(context).putString(CalibrateUtils.buildKey("query_number", simSlot), queryNumber);
                CalibrateDataStore.get(context).putString(CalibrateUtils.buildKey("query_code", simSlot), queryCode);

                updateResult(status);
            } else if (smsPending) {
                requestCalibration(CalibrateDao.getSms(context));
            } else if (status == -3) {
                retryPending = true;
                handler.removeCallbacks(this);
                handler.postDelayed(this, 120000);
            } else {
                updateResult(status);
            }
        }
    }

    @Override
    public void onCalibrateStatus(int status) {
    }

    @Override
    public void run() {
        if (state > 0) {
            updateResult(-21);
        }
    }

    /**
     * Returns 0 once the message is handed to SmsManager and -4 if that throws. The sent
     * PendingIntent broadcasts the same action that registerListener listens for.
     */
    private int sendCalibrationSms(String num, String code) {
        int result = -4;
        Intent intent = new Intent("com.cm.security.calibrate_send_sms");
        try {
            SmsManager sm = SmsManager.getDefault();
            PendingIntent sentIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            sm.sendTextMessage(num, null, code, sentIntent, null);
            result = 0;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Returns 1 when a run is already active. Otherwise it returns -1 without a network and -2
     * when the slot's last calibration time is within two minutes of now in either direction (abs
     * also covers a clock set back), and 0 in all other cases.
     */
    private int checkPreconditions() {
        int result;
        if (state > 0) {
            result = 1;
        } else {
            result = CalibrateUtils.isNetworkAvailable(context) ? 0 : -1;
            SharedPreferences prefs = context.getApplicationContext().
                    getSharedPreferences(CalibrateUtils.buildKey("calibrate", simSlot), 0);
            long lastCalibrateTime = prefs.getLong("last_calibrate_time", 0);
            if (Math.abs(System.currentTimeMillis() - lastCalibrateTime) < 120000) {
                result = -2;
            }
        }
        return result;
    }

    /**
     * Shortens the timeout to 10 seconds for the server reply, enters state 5 and clears
     * smsPending, since sms holds every stored body. The query number and code are reloaded from
     * storage for the request instead of being taken from the fields. Returns false, and ends the
     * run with -9, only when the URL is malformed.
     */
    public boolean requestCalibration(String sms) {
        handler.removeCallbacks(this);
        handler.postDelayed(this, 10000);

        state = 5;
        smsPending = false;
        boolean result = false;
        CalibRequest.Builder builder = CalibRequest.newBuilder();
        // Stays 0 if the package lookup fails.
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
        }
        builder.setVersion(versionCode);
        builder.setOperator(getOperatorCode(simSlot));
        builder.setBrand(Base10Ex.encode(getBrandCode(simSlot)));
        // getCity and getAreaCode turn null into an empty string, because generated protobuf
        // string setters reject null.
        builder.setCity(getCity(simSlot));
        builder.setAreaCode(getAreaCode(simSlot));
        builder.setQueryNumber(CalibrateUtils.loadQueryNumber(context, simSlot));
        builder.setQueryCode(CalibrateUtils.loadQueryCode(context, simSlot));
        builder.setSms(sms);
        builder.setCountryCode(86);

        try {
            CalibrationRequestTask task  = new CalibrationRequestTask(context,
                    new URL(System.getProperty("calibration.url", "http://calibration.example/?version=5")), this);
            task.addPart("calibration", "calibration", builder.build().toByteArray());
            task.start();
            result = true;
        } catch (MalformedURLException e) {
        }
        if (!result) {
            updateResult(-9);
        }
        return result;
    }

    /**
     * Replaces every row of the flow table with one row for this slot that holds the server's
     * total, used and balance. The month total is updated only when total > 0, and the month used
     * only when used >= 0, both read back through CalibrateUtils. Returns 1 when any of the three
     * values is not positive, e.g. total 1024, used 0 and balance 5 give 1; otherwise it returns
     * 0.
     */
    private synchronized int applyResponse(CalibResponse resp) {
        int result = 0;
        ContentResolver cr = context.getContentResolver();
        cr.delete(FlowDataTable.CONTENT_URI, null, null);
        ContentValues values = new ContentValues();
        values.clear();
        values.put("area_type", 1);
        values.put("combo_id", 0);
        values.put("simId", simSlot);
        values.put("total", resp.getTotal());
        values.put("used", resp.getUsed());
        values.put("balance", resp.getBalance());
        values.put("label", "");
        values.put("pkg_name", "");
        values.put("type", 1);
        cr.insert(FlowDataTable.CONTENT_URI, values);
        if (resp.getTotal() > 0) {
            FlowSettings.setMonthTotal(context, CalibrateUtils.getTotalFlow(context, 1, 0));
        }
        if (resp.getUsed() >= 0) {
            FlowSettings.setMonthUsed(context, CalibrateUtils.getUsedFlow(context, 1, 0));
        }
        FlowPrefs.setBalance(context, resp.getBalance());
        FlowPrefs.setSynced(context, true);
        TrafficNotifier.getInstance().clearPendingIntent();
        if (resp.getTotal() <= 0 || resp.getUsed() <= 0 || resp.getBalance() <= 0) {
            result = 1;
        }
        return result;
    }

    private int getOperatorCode(int simId) {
        String name = dataStore.getString(CalibrateUtils.buildKey("operator_name", simId));
        return OperatorCodes.lookup(name);
    }

    private int getBrandCode(int simId) {
        return dataStore.getInt(CalibrateUtils.buildKey("brand", simId));
    }

    private String getCity(int simId) {
        String city = dataStore.getString(CalibrateUtils.buildKey("city", simId));
        return city == null ? "" : city;
    }

    /**
     * Also stored in the state row by startCalibration.
     */
    private String getAreaCode(int simId) {
        String code = dataStore.getString(CalibrateUtils.buildKey("area_code", simId));
        return code == null ? "" : code;
    }

}
