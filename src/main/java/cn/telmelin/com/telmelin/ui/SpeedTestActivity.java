/*
 * Runs a network speed test screen. onClickStartTest checks the network, asks for confirmation on
 * mobile data, then starts the test in LocalService and animates the dashboard and the wave.
 * Progress arrives as bus events in onEventMessage: each SpeedTestEvent updates the max, average
 * and delay readings and moves the dial through toProgress. The finishing event rates the network,
 * shows the result panel with stars, stops the test UI and sends a SpeedTestReport. A network
 * change stops any running test, and the testing flag blocks a second start and tells onDestroy
 * and refreshNetType whether anything needs stopping.
 */
package cn.telmelin.com.telmelin.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import eventbus.core.model.Event;

import cn.telmelin.com.telmelin.EventBaseFragmentActivity;
import cn.telmelin.com.telmelin.GApplication;
import cn.telmelin.com.telmelin.event.NetStatusChangedEvent;
import cn.telmelin.com.telmelin.event.SpeedTestEvent;
import cn.telmelin.com.telmelin.event.TrafficListener;
import cn.telmelin.com.telmelin.bean.NET_STATUS;
import cn.telmelin.com.telmelin.service.LocalService;
import cn.telmelin.com.telmelin.service.speedtest.SpeedTestManager;
import cn.telmelin.com.telmelin.util.CommonUtil;
import cn.telmelin.com.telmelin.widget.CommonDialog;
import cn.telmelin.com.telmelin.widget.dashboard.SpeedDashboard;
import cn.telmelin.com.telmelin.widget.dashboard.WaveLineView;

import com.cm.kinfoc.report.SpeedTestReport;
import com.cmcm.flowmonitor_cn.R;

public class SpeedTestActivity extends EventBaseFragmentActivity implements View.OnClickListener {

    SpeedDashboard dashboard = null;
    TextView maxSpeedTxt = null;
    TextView avgSpeedTxt = null;
    TextView netLagTxt = null;
    TextView maxSpeedEndTxt = null;
    TextView avgSpeedEndTxt = null;
    TextView netTypeTxt = null;
    Button goButton = null;
    WaveLineView waveView = null;

    /**
     * Network type code set by updateNetLevel when a test finishes and sent with the
     * SpeedTestReport.
     */
    byte netLevel = 0;
    /**
     * True from startWifiTest until stopTest; it blocks a second start and decides whether leaving
     * or a network change must stop the test.
     */
    boolean testing = false;
    /**
     * Set by hideResult so that a repeated call does not start the slide-out again.
     */
    boolean resultShown = false;

    public static Intent createIntent(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, SpeedTestActivity.class);
        return intent;
    }

    public static void start(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, SpeedTestActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarTranslucent(true);
        setContentView(R.layout.activity_speedtestactivity);
        initViews();
        refreshNetType();
    }

    /**
     * Only ok_btn is wired to onClick here, and that click hides the result panel.
     */
    protected void initViews() {
        super.initView();
        dashboard = (SpeedDashboard) findViewById(R.id.speed_dashboard);
        maxSpeedTxt = (TextView) findViewById(R.id.max_speed);
        avgSpeedTxt = (TextView) findViewById(R.id.avg_speed);
        maxSpeedEndTxt = (TextView) findViewById(R.id.max_speed_end);
        avgSpeedEndTxt = (TextView) findViewById(R.id.avg_speed_end);
        netLagTxt = (TextView) findViewById(R.id.net_lag);
        goButton = (Button) findViewById(R.id.go_bt);
        netTypeTxt = (TextView) findViewById(R.id.net_type);
        waveView = (WaveLineView) findViewById(R.id.wave_view);
        setTitleText(getString(R.string.speed_test));
        
        View ok = findViewById(R.id.ok_btn);
        ok.setOnClickListener(this);
    }
    
    /**
     * Stops a running test in both the UI and LocalService, then labels the network type. A mobile
     * network with any other sub-type shows the generic data label, and a status outside the three
     * cases leaves the label unchanged.
     */
    void refreshNetType() {
        NET_STATUS type = GApplication.getNetStatus();
        if (testing) {
            stopTest();
            LocalService.stopSpeedTest(GApplication.getContext());
        }
        switch (type) {
            case WIFI -> netTypeTxt.setText("WIFI");
            case MOBILE -> {
                switch (type.getSupType()) {
                    case _2G -> netTypeTxt.setText("2G");
                    case _3G -> netTypeTxt.setText("3G");
                    case _4G -> netTypeTxt.setText("4G");
                    default -> netTypeTxt.setText(R.string.data_net);
                }
            }
            case NO -> netTypeTxt.setText(R.string.result_error_no_network);
        }
    }

    @Override
    protected boolean hasMenuButton() {
        return false;
    }

    @Override
    protected void onDestroy() {
        if (testing) {
            LocalService.stopSpeedTest(GApplication.getContext());
            stopTest();
        }
        super.onDestroy();
    }

    @Override
    protected void onBack() {
        finish();
    }

    public void onClickStartTest(View view) {
        if (testing) {
            return;
        }
        // Only mobile data asks first, through a warning dialog about data use; with no network a
        // toast shows and nothing starts.
        switch (GApplication.getNetStatus()) {
            case MOBILE -> showWarningDialog();
            case WIFI -> startWifiTest();
            case NO -> Toast.makeText(this, R.string.need_network_first, Toast.LENGTH_LONG).show();

        }
    }
    
    /**
     * The dialog cannot be closed by touching outside it, so the user has to choose cancel or
     * continue.
     */
    private void showWarningDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_miui_intro, null);
        TextView title=(TextView) view.findViewById(R.id.title);
        title.setText(R.string.speed_test_warning);
        TextView des=(TextView) view.findViewById(R.id.des);
        des.setText(R.string.speed_comsume_data);
        TextView sureBtn=(TextView) view.findViewById(R.id.sure_btn);
        sureBtn.setText(R.string.speed_test_continue);
        
        final CommonDialog dialog=new CommonDialog(SpeedTestActivity.this, R.layout.dialog_miui_intro, view);
        dialog.setCanceledOnTouchOutside(false);
        
        view.findViewById(R.id.cancel_btn).setOnClickListener(new CancelClickListener(this,dialog));
        view.findViewById(R.id.sure_btn).setOnClickListener(new SureClickListener(this, dialog));
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // While the result panel is visible, back hides it instead of leaving the screen.
        View view=findViewById(R.id.speed_result_ly);
        if(view.getVisibility()==View.VISIBLE){
            hideResult();
        }else{
            super.onBackPressed();
        }
    }
    
    /**
     * The outer choice uses the event's status, while the mobile sub-type is read from
     * GApplication's current status. WiFi gives 4, 2G gives 1, 3G gives 2, 4G gives 3, any other
     * mobile sub-type gives 5, and no network gives 0.
     */
    private void updateNetLevel(NET_STATUS networkState) {       
        switch (networkState) {
            case WIFI -> netLevel = 4;
            case MOBILE -> {
                switch (GApplication.getNetStatus().getSupType()) {
                    case _2G -> netLevel = 1;
                    case _3G -> netLevel = 2;
                    case _4G -> netLevel = 3;
                    case UNKNOW, NO -> netLevel = 5;
                    default -> netLevel = 5;
                }
            }
            case NO -> netLevel = 0;
            default -> netLevel = 0;
        }
    }
    
    /**
     * Disables the button so a second tap cannot restart, then starts the service test and both
     * animations.
     */
    final void startWifiTest() {
        testing = true;
        goButton.setText(R.string.testing_speed);
        goButton.setClickable(false);
        LocalService.startSpeedTest(GApplication.getContext());
        dashboard.start();
        waveView.start();
    }
    
    @Override
    protected void onEventMessage(Event event) {
        // A TrafficListener event with status -1 stops only the service test and leaves testing
        // and the UI as they are.
        if (event instanceof SpeedTestEvent speedEvent) {
            updateProgress(speedEvent);
        } else if (event instanceof NetStatusChangedEvent) {
        	refreshNetType();
        } else if (event instanceof TrafficListener listener
                && listener.getStatus() == -1) {
            LocalService.stopSpeedTest(GApplication.getContext());
        }
    }

    /**
     * Resets the button and puts the dial back to zero; it does not stop LocalService, so callers
     * ending a running test also call LocalService.stopSpeedTest.
     */
    private void stopTest() {
        testing = false;
        goButton.setText(R.string.do_speed_test);
        goButton.setClickable(true);
        dashboard.stop();
        dashboard.setProgress(0);
        waveView.stop();
    }
    
    /**
     * Hides all five lights, then falls through from the case for count down to case 1, so exactly
     * count lights show; a count outside 1 to 5 leaves them all hidden.
     */
    private void showStarLights(int count) {
        View v5 = findViewById(R.id.start_5_light);
        v5.setVisibility(View.GONE);
        View v4 = findViewById(R.id.start_4_light);
        v4.setVisibility(View.GONE);
        View v3 = findViewById(R.id.start_3_light);
        v3.setVisibility(View.GONE);
        View v2 = findViewById(R.id.start_2_light);
        v2.setVisibility(View.GONE);
        View v1 = findViewById(R.id.start_1_light);
        v1.setVisibility(View.GONE);
        // Start offsets step down by 100 ms. For count 3, duration is 900, so light 3 starts at
        // 800, light 2 at 700 and light 1 at 600; light 1 always starts at 600.
        long duration = 300 * 2 + 100 * count;
        switch (count) {
            case 5:
                v5.setVisibility(View.VISIBLE);
                Animation anim = AnimationUtils.loadAnimation(this, R.anim.startscale);
                anim.setAnimationListener(new AnimationEndListener(this, v5));
                anim.setStartOffset(duration - 100);
                v5.startAnimation(anim);
                duration -= 100;
            case 4:
                v4.setVisibility(View.VISIBLE);
                anim = AnimationUtils.loadAnimation(this, R.anim.startscale);
                anim.setAnimationListener(new AnimationEndListener(this, v4));
                anim.setStartOffset(duration - 100);
                v4.startAnimation(anim);
                duration -= 100;
            case 3:
                v3.setVisibility(View.VISIBLE);
                anim = AnimationUtils.loadAnimation(this, R.anim.startscale);
                anim.setAnimationListener(new AnimationEndListener(this, v3));
                anim.setStartOffset(duration - 100);
                v3.startAnimation(anim);
                duration -= 100;
            case 2:
                v2.setVisibility(View.VISIBLE);
                anim = AnimationUtils.loadAnimation(this, R.anim.startscale);
                anim.setAnimationListener(new AnimationEndListener(this, v2));
                anim.setStartOffset(duration - 100);
                v2.startAnimation(anim);
                duration -= 100;
            case 1:
                v1.setVisibility(View.VISIBLE);
                anim = AnimationUtils.loadAnimation(this, R.anim.startscale);
                anim.setAnimationListener(new AnimationEndListener(this, v1));
                anim.setStartOffset(duration - 100);
                v1.startAnimation(anim);
                break;
            default:
        }
    }

    /**
     * Hides the shadow and stops the test UI before the panel slides out; HideAnimationListener
     * receives the panel for the end of the slide.
     */
    private void hideResult() {
        if(!resultShown){
            resultShown = true;
            View view = findViewById(R.id.speed_result_ly);
            findViewById(R.id.shadow_bg).setVisibility(View.GONE);
            stopTest();
            TranslateAnimation translate = (TranslateAnimation) AnimationUtils.loadAnimation(this, R.anim.bottom_out);
            translate.setAnimationListener(new HideAnimationListener(this, view));
            view.startAnimation(translate);
        }
    }
    
    private void showResult(SpeedTestEvent event) {
        View view = findViewById(R.id.speed_result_ly);
        view.setVisibility(View.VISIBLE);
        View shadow = findViewById(R.id.shadow_bg);
        shadow.setVisibility(View.VISIBLE);
        
        // The level from SpeedTestManager drives both the number of stars and the number in the
        // caption.
        int level = SpeedTestManager.getSizeLevel(event.netStatus, (long) event.avgSpeed);
        showStarLights(level);
        Animation alpha = AnimationUtils.loadAnimation(this, R.anim.alpha_show);
        alpha.setFillAfter(false);
        alpha.setAnimationListener(new ShadowAnimationListener(this, shadow));
        shadow.startAnimation(alpha);
        
        StringBuilder info=new StringBuilder(String.format(getString(R.string.speed_test_stars), level));
        // Pads the first occurrence of the level digit with a space on each side. Inserting after
        // the digit first keeps index on it for the second insert. The 40 dp yellow span then
        // covers the leading space and the digit: in "ab3cd" with level 3 the text becomes "ab 3
        // cd" and the span covers positions 2 to 4. A digit at index 0, or one not found, leaves
        // the caption plain.
        int index=info.indexOf(String.valueOf(level));
        if(index>0){
            info.insert(index+1, " ");
            info.insert(index, " ");
            SpannableString spanString=new SpannableString(info);
            spanString.setSpan(new AbsoluteSizeSpan(40, true), index, index+2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanString.setSpan(new ForegroundColorSpan(0xFFF8E71C), index, index+2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            
            TextView mText=(TextView) view.findViewById(R.id.start_txt);
            mText.setText(spanString);
        }else{
            TextView mText=(TextView) view.findViewById(R.id.start_txt);
            mText.setText(info);
        }
        
        // formatSpeed returns the number and its unit separately, so the unit goes into its own
        // view followed by "/s".
        String[] speeds = CommonUtil.formatSpeed((long) event.avgSpeed, false);
        TextView split = (TextView) view.findViewById(R.id.speed_result_txt);
        split.setText(speeds[0]);
        split = (TextView) view.findViewById(R.id.speed_result_txt_end);
        split.setText(speeds[1] + "/s");
        TranslateAnimation translate = (TranslateAnimation) AnimationUtils.loadAnimation(this, R.anim.totop);
        translate.setAnimationListener(new ResultAnimationListener(this, view));
        view.startAnimation(translate);
    }
    
    private void updateProgress(SpeedTestEvent sEvent) {
        if (sEvent.isPreparing()) {
            // While preparing, the dial rests at 12 × 128 × 1024 = 1,572,864, which toProgress
            // maps to 56.
            dashboard.setProgress(toProgress(12 * 128 * 1024.0));
        } else {
            String[] speeds = CommonUtil.formatSpeed((long) sEvent.maxSpeed, false);
            maxSpeedTxt.setText(speeds[0]);
            maxSpeedEndTxt.setText(speeds[1] + "/s");
            speeds = CommonUtil.formatSpeed((long) sEvent.avgSpeed, false);
            avgSpeedTxt.setText(speeds[0]);
            avgSpeedEndTxt.setText(speeds[1] + "/s");
            // A delay of zero or below shows as 0.
            netLagTxt.setText(String.valueOf(sEvent.delay > 0 ? sEvent.delay : 0));

            if (sEvent.isFinished()) {
                // Rates the network before the report below is built, because the report reads
                // netLevel.
                updateNetLevel(sEvent.netStatus);        
                showResult(sEvent);
                stopTest();
                
                // The speeds and the total size are divided by 1024 for the report. The speeds are
                // cast to int before dividing, so an average of 1,500,000 gives 1464.
                new SpeedTestReport().setNetType(netLevel).setAvgSpeed((int) sEvent.avgSpeed / 1024).setDelay((short) sEvent.delay).setMaxSpeed((int) sEvent.maxSpeed / 1024).
                setTotalSize((int) (sEvent.totalSize / 1024)).setTestTime((int) sEvent.testTime).report();
            } else {
                dashboard.setProgress(toProgress(sEvent.currentSpeed));
            }
        }
    }    

    /**
     * Eight bands of 12.5 each span the dial's range of 0 to 100.
     */
    double factor = 12.5;
    double[] speedSteps = new double[] { 0, 128 * 1024, 256 * 1024, 512 * 1024, 1024 * 1024, 2048 * 1024,
            5120 * 1024, 10240 * 1024, 20480 * 1024d };
    private int toProgress(double speed) {
        double progress = 0;
        // Up to the first step the scale is linear: 64×1024 gives 6.25, which becomes 6.
        if (speed <= speedSteps[1]) {
            progress = speed * factor / speedSteps[1];
        } else {
            // Each band reached adds 12.5, then the band holding the speed adds its linear share.
            // For 1,572,864, i = 1 to 4 give 50, and the band from 1,048,576 to 2,097,152 adds
            // 524,288 × 12.5 / 1,048,576 = 6.25, giving 56.
            for (int i = 1; i < speedSteps.length - 1; i++) {
                progress += factor;
                if (speed > speedSteps[i] && speed <= speedSteps[i + 1]) {
                    progress += (speed - speedSteps[i]) * factor / (speedSteps[i + 1] - speedSteps[i]);
                    break;
                }
            }
        }
        // Above the last step no band matches: the dial stands at its end.
        if (speed > speedSteps[speedSteps.length - 1]) progress = 100;
        return (int) progress;
    }

    @Override
    public void onClick(View v) {
        // Only ok_btn is handled; it hides the result panel.
        switch (v.getId()) {
        case R.id.ok_btn:
            hideResult();
            break;
        }
    }

}
