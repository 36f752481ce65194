/*
 * Edits the monthly data plan: the plan size and the used amount in MB, and the billing day of the
 * month. `initViews` fills the fields from the launching intent's byte totals, or from stored
 * settings when those are absent. The billing-day field is edited through a wheel panel that the
 * day_set, cancel and ok buttons open and close. `saveSettings` validates the input and stores
 * byte values through `FlowSettings`. It then returns the remaining and total MB to the caller and
 * asks `TestService` to refresh its UI. The soft keyboard is shown shortly after resume and hidden
 * on stop.
 */
package cn.telmelin.com.telmelin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.telmelin.com.telmelin.notifications.TrafficNotifier;
import cn.telmelin.com.telmelin.service.TestService;
import cn.telmelin.com.telmelin.util.FlowSettings;
import cn.telmelin.com.telmelin.util.LogUtil;
import cn.telmelin.com.telmelin.widget.wheelview.DaysSelectorWheelView;

import com.cm.kinfoc.report.FlowSetupReport;
import com.cmcm.flowmonitor_cn.R;

import java.text.DecimalFormat;

public class FlowSetupActivity extends BaseActivity implements View.OnClickListener {
    EditText dataLimitEdit;
    private EditText dataUsedEdit;
    DaysSelectorWheelView dayWheel;
    TextView dayText;
    TextView endDayText;
    private View dayWheelLayout;

    /**
     * Built in a field initializer, so it binds to the main thread's looper; the `postDelayed` in
     * `onResume` therefore runs on the UI thread.
     */
    Handler handler=new FlowSetupHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_flow_setup);
        initViews();
        initTitle();
    }

    @Override
    public void initViews() {
        super.initViews();
        long monthTotal, monthUsed;
        // -1 marks "not passed"; `getLongExtra` also returns -1 when an extra is absent, which
        // lets the stored settings fill the gap below.
        monthTotal = monthUsed = -1;
        Intent _intent = getIntent();
        if( _intent != null )
        {
            monthTotal = _intent.getLongExtra("_month_total", -1);
            monthUsed = _intent.getLongExtra("_month_used", -1);
        }
        dataLimitEdit = (EditText) findViewById(R.id.data_limit_edittext);
        dataUsedEdit = (EditText) findViewById(R.id.data_used_edittext);
        endDayText = (TextView) findViewById(R.id.end_day);
        dayText = (TextView) findViewById(R.id.day);
        dayWheelLayout = findViewById(R.id.day_wheel_ly);
        dayWheel = (DaysSelectorWheelView) findViewById(R.id.day_wheel);
        dayWheel.setOnDaySelectedListener(new WheelChangeListener(this));
        endDayText.addTextChangedListener(new OrdinalSuffixWatcher(this));

        dataLimitEdit.setFocusable(true);
        dataLimitEdit.setFocusableInTouchMode(true);
        dataLimitEdit.requestFocus();

        // Without a configured plan, both edit texts keep whatever the layout gives them; only the
        // billing day is filled below.
        if (FlowSettings.isPlanConfigured(this)) {
            if( monthTotal < 0 )
                monthTotal = FlowSettings.getMonthTotal(this);
            if(monthUsed < 0 )
                monthUsed = FlowSettings.getMonthUsed(this);
            // Bytes to whole MB by integer division, e.g. 1610612736 / 1024 / 1024 = 1536; any
            // fractional MB is dropped.
            dataLimitEdit.setText(String.valueOf(monthTotal / 1024 / 1024));
            if( monthUsed > 0 )
            {
                float used = (float)monthUsed;
                used /= (1024.0f*1024.0f);
                // One decimal place is shown only when the fraction exceeds 0.1 MB: 1.5 MB shows
                // "1.5", while 2.05 MB (fraction 0.05) shows "2".
                if( Math.abs(used - (int)used) > 0.1f )
                {
                    DecimalFormat df = new DecimalFormat("#0.0");
                    dataUsedEdit.setText(df.format(used));
                }
                else
                    dataUsedEdit.setText(String.valueOf((int)used));
            }
            else
                dataUsedEdit.setText("0");
        }

        // The billing day is shown even when no plan is configured.
        endDayText.setText(FlowSettings.getBillingDay(this) + "");

        findViewById(R.id.setupt_btn).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);
        findViewById(R.id.day_set).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The keyboard is shown 200 ms after resume rather than immediately; the handler is passed
        // this activity so the task can reach its views.
        handler.postDelayed(new SoftKeyboardShower(this), 200);
    }

    @Override
    protected void onStop() {
        super.onStop();
        hideKeyboard();
    }
    private void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // 隐藏弹出键盘
        imm.hideSoftInputFromWindow(dataLimitEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        imm.hideSoftInputFromWindow(dataUsedEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
    @Override
    protected void finishActivity() {
        finish();
    }

    @Override
    protected boolean shouldShowTitle() {
        return false;
    }

    @Override
    protected String getPageName() {
        return "FlowSetup_View";
    }

    private void initTitle(){
        setTitleText(getResources().getString(R.string.setup_flows));
    }

    /**
     * 设置
     * @param activity
     * @param requestCode
     * @param source 来源
     */
    public static void start(Activity activity, long total, long used,int requestCode, int source){
        Intent intent = new Intent(activity, FlowSetupActivity.class);
        intent.putExtra(":source", source);

        LogUtil.debug("setup","total:"+total);
        intent.putExtra("_month_total", total);
        intent.putExtra("_month_used", used);

        activity.startActivityForResult(intent, requestCode);
        // The report is sent after the start request, whether or not the activity later saves.
        new FlowSetupReport().setSource(source).report();

    }



    /**
     * This intent carries no month totals, so `initViews` falls back to the stored settings.
     */
    public static Intent createIntent(Context context, int source) {
        Intent intent = new Intent(context, FlowSetupActivity.class);
        intent.putExtra(":source", source);
        return intent;
    }



    /**
     * Any failure, including null, empty or non-numeric text, yields 0 instead of throwing. An
     * empty plan field therefore ends in the data_err toast below.
     */
    private float parseFloat(String value) {
        float d = 0;
        try {
            d = Float.valueOf(value);
        } catch (Exception ex) {
        }
        return d;
    }
    private void saveSettings(){
        String planSize = dataLimitEdit.getEditableText().toString();
        String monthUsed = dataUsedEdit.getEditableText().toString();
        String endDateStr = endDayText.getEditableText().toString();

        float planSizeValue = parseFloat(planSize);
        float usedValue = parseFloat(monthUsed);
        float endDateValue = parseFloat(endDateStr);

        // A zero plan size stops here without saving anything.
        if( planSizeValue == 0 )
        {
            Toast.makeText(this, R.string.data_err, Toast.LENGTH_LONG).show();
            return;
        }
        // The remainder is in MB, e.g. a plan of 1024 with 300.5 used gives 723.5.
        float remainValue = planSizeValue - usedValue;

        if (usedValue == Float.MAX_VALUE) // Bad user input
        {
            remainValue = planSizeValue;
        }

        // Both checks must pass before anything is stored: a day outside 1–31, or text that parsed
        // to 0, shows the hint and returns.
        if (endDateValue < 1 || endDateValue > 31) {
            Toast.makeText(this, getResources().getString(R.string.billing_date_hint), Toast.LENGTH_LONG).show();
            return;
        }

        // The day is truncated to an int, e.g. 15.7 is stored as 15.
        FlowSettings.setBillingDay(this, (int) endDateValue);
        // MB is converted back to bytes, the inverse of the division in `initViews`, e.g. 1.5
        // becomes 1572864.
        FlowSettings.setMonthTotal(this, (long) (planSizeValue * 1024 * 1024));
        FlowSettings.setMonthUsed(this, (long) (usedValue * 1024 * 1024));
        // Stored values are written before the pending notification intent is cleared and the
        // refresh is requested, so both see the new plan.
        TrafficNotifier.getInstance().clearPendingIntent();

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("_remain", remainValue);
        intent.putExtra("_total", planSizeValue);
        // The result carries `_remain` and `_total` as float MB for the `startActivityForResult`
        // caller; `MainActivity` only names the intent's component.
        setResult(RESULT_OK, intent);
        TestService.requestUiRefresh(GApplication.getContext());
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.setupt_btn:
                saveSettings();
                break;
            case R.id.day_set://设置时间按钮
                hideKeyboard();
                // Opening the wheel seeds it with the field's current day and hides the save
                // button, so saving is possible only after ok or cancel.
                if (dayWheelLayout.getVisibility() != View.VISIBLE) {
                    dayWheelLayout.setVisibility(View.VISIBLE);
                    dayWheel.setCurrentDay(endDayText.getText().toString());
                    findViewById(R.id.setupt_btn).setVisibility(View.GONE);
                }
                break;
            case R.id.cancel:
                // Cancel writes the stored billing day back into the field; ok leaves the field's
                // current text for `saveSettings` to parse.
                endDayText.setText(FlowSettings.getBillingDay(GApplication.getContext()) + "");
                dayWheelLayout.setVisibility(View.INVISIBLE);
                findViewById(R.id.setupt_btn).setVisibility(View.VISIBLE);
                break;
            case R.id.ok:
                dayWheelLayout.setVisibility(View.INVISIBLE);
                findViewById(R.id.setupt_btn).setVisibility(View.VISIBLE);
                break;
        }
    }
}
