package cn.telmelin.com.telmelin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import cn.telmelin.com.telmelin.notifications.Notifications;
import cn.telmelin.com.telmelin.notifications.TrafficNotifier;
import cn.telmelin.com.telmelin.service.FloatService;
import cn.telmelin.com.telmelin.util.CommonUtil;
import cn.telmelin.com.telmelin.util.FlowSettings;

import com.cmcm.flowmonitor_cn.R;

/**
 * Settings: one switch per on/off setting the app reads, each applied at once, and the entry to
 * the data plan set-up. The main screen's hint card follows the notification and floating-window
 * switches when it is resumed.
 */
public class SetupActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener,
        View.OnClickListener {

    /** Source given to FlowSetupActivity when the plan is set up from here. */
    static final int SOURCE_SETTINGS = 3;

    Switch notifySwitch;
    Switch floatSwitch;
    Switch flowDialogSwitch;
    Switch remindSwitch;
    Switch monthAnalysisSwitch;

    public static void start(Context context, int source) {
        Intent intent = new Intent(context, SetupActivity.class);
        intent.putExtra(":source", source);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);
        initViews();
        setTitleText(getString(R.string.settings_title));
    }

    @Override
    protected void initViews() {
        super.initViews();
        notifySwitch = bind(R.id.settings_notify_switch, FlowSettings.isNotificationEnabled(this));
        floatSwitch = bind(R.id.settings_float_switch, FlowSettings.isFloatEnabled(this));
        flowDialogSwitch = bind(R.id.settings_flow_dialog_switch, CommonUtil.isFlowDialogEnabled());
        remindSwitch = bind(R.id.settings_remind_switch, FlowSettings.isRemindEnabled(this));
        monthAnalysisSwitch = bind(R.id.settings_month_analysis_switch, FlowSettings.isMonthAnalysisEnabled(this));
        findViewById(R.id.settings_plan).setOnClickListener(this);
    }

    /** The listener is set after the stored state, so showing it changes nothing. */
    private Switch bind(int id, boolean on) {
        Switch view = (Switch) findViewById(id);
        view.setChecked(on);
        view.setOnCheckedChangeListener(this);
        return view;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean on) {
        if (button == notifySwitch) {
            FlowSettings.setNotifyEnabled(this, on);
            CommonUtil.refresh(this);
            if (on) {
                TrafficNotifier.getInstance().updateNotificationForced(true);
            } else {
                Notifications.getInstance(this).clear(Notifications.ID_STATUS);
            }
        } else if (button == floatSwitch) {
            FlowSettings.setFloatEnabled(this, on);
            if (on) {
                FloatService.showFloat(this);
            } else {
                FloatService.hideFloat(this);
            }
        } else if (button == flowDialogSwitch) {
            CommonUtil.setFlowDialogEnabled(on);
        } else if (button == remindSwitch) {
            FlowSettings.setRemindEnabled(this, on);
        } else if (button == monthAnalysisSwitch) {
            FlowSettings.setMonthAnalysisEnabled(this, on);
            if (on) {
                FlowSettings.startMonthAnalysis(this);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // -1 for both amounts: the set-up screen shows the stored plan.
        FlowSetupActivity.start(this, -1, -1, 0, SOURCE_SETTINGS);
    }

    @Override
    protected String getPageName() {
        return "Setup_View";
    }
}
