/*
 * Shows one app's data use for a date range, with a switch for the app's mobile-network setting.
 * `loadArguments` reads the uid, names and dates from the intent. A uid of 0 or less is shown as
 * an uninstalled app with the switch hidden. The switch state comes from `NetStatusCache` per uid.
 * A toggle flips it, writes it back to the cache, shows a toast and reloads the data on a new
 * thread. `formatMonth` turns a date into a month name plus a two-digit day.
 */
package cn.telmelin.com.telmelin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.telmelin.com.telmelin.bean.AppInfo;
import cn.telmelin.com.telmelin.service.speedtest.NetStatusCache;
import cn.telmelin.com.telmelin.ui.AppDataAdapter;
import cn.telmelin.com.telmelin.ui.FlowAdapter;
import cn.telmelin.com.telmelin.util.CommonUtil;
import cn.telmelin.com.telmelin.util.DisplayUtil;

import com.cmcm.flowmonitor_cn.R;

import java.util.ArrayList;

public class MonthAppDataActivity extends BaseActivity {

    private ListView listView=null;
    AppDataAdapter adapter=null;

    /**
     * 1 means on and 0 means off; `toggleSwitch` flips it as 1 - state.
     */
    int switchState=1;
    String appName;
    String packageName;
    int uid;
    int startDate;
    int endDate;
    private ImageView iconView;
    private ImageView switchView;
    private TextView hintView;
    private int currentMonth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_month_app_data);
        initViews();
        loadArguments();
    }

    @Override
    public void initViews() {
        super.initViews();
        listView=(ListView) findViewById(R.id.listview);
        findViewById(R.id.back_layout).setOnClickListener(new FinishClickListener(this));//返回键
        this.iconView=(ImageView)findViewById(R.id.icon);
        this.switchView = (ImageView)findViewById(R.id.switch_btn);//流量控制按钮
        this.hintView=(TextView) findViewById(R.id.hint_txt);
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
        return "AppData_View";
    }

    private void loadArguments() {
        Intent intent = this.getIntent();
        if(intent != null) {
            // The keys read here match those written by `start`: "uid", "appname", "packagename",
            // "_startdate" and "_enddate".
            this.uid = intent.getIntExtra("uid", 0);
            this.appName = intent.getStringExtra("appname");
            if( uid <= 0 ) {
                setTitleText(getString(R.string.uninstall_app_txt));
                switchView.setVisibility(View.GONE);
                hintView.setText(getString(R.string.uninstall_app_txt));
            } else {
                setTitleText(appName);
                switchView.setVisibility(View.VISIBLE);
                hintView.setText(getString(R.string.background_data_used_hint));
            }
            currentMonth = intent.getIntExtra("_curmonth", 0);

            startDate = intent.getIntExtra("_startdate", 0);
            endDate = intent.getIntExtra("_enddate", 0);

            packageName = intent.getStringExtra("packagename");

            AppInfo appInfo = new AppInfo();
            appInfo.uid = uid;
            appInfo.pkg = packageName;

            // The icon is looked up from a temporary `AppInfo` holding only the uid and package.
            DisplayUtil.loadAppIcon(this, iconView, null, appInfo);
            // The switch starts from the cached mobile-network setting for this uid.
            switchState = NetStatusCache.getInstance().isMobileNetWork(uid) ? 1 : 0;
            updateSwitchIcon(switchState == 1);

            this.switchView.setOnClickListener(new VpnToggleClickListener(this));
            new LoadAppDataTask(this).execute();
            // The adapter starts with an empty list.
            adapter = new AppDataAdapter(this, new ArrayList());
            listView.setAdapter(adapter);
        }
    }


    @Override
    protected void toggleSwitch(boolean toggle) {
        // Nothing changes unless `toggle` is true.
        if(toggle) {
            // e.g. on (1) becomes 1 - 1 = 0 (off); the icon, cache and toast all read the new
            // value.
            this.switchState = 1 - this.switchState;
            updateSwitchIcon(this.switchState == 1);

            NetStatusCache cache = NetStatusCache.getInstance();
            cache.setMobileNetWork(this.uid, this.switchState == 1);
            CommonUtil.showSwitchToast(this.switchState == 1, this.appName);
            loadDataAsync();
        }
    }

    final void loadDataAsync() {
        // Each toggle starts a separate thread, so repeated taps can run several loads at once.
        Thread thread = new Thread(new LoadAppDataRunnable(this));
        thread.start();
    }

    void updateSwitchIcon(final boolean on) {
        if(on) {
            this.switchView.setImageDrawable(this.getResources().getDrawable(R.drawable.dm_switch_on));
        } else {
            this.switchView.setImageDrawable(this.getResources().getDrawable(R.drawable.dm_switch_off));
        }

    }

    public static String formatMonth(int date) {
        int month = CommonUtil.getMonth(date);
        if( month < 0 && month > 12 )
            return "";
        // The month is shifted down by one before the name lookup, and a space separates it from
        // the day.
        String strMonth = CommonUtil.getMonthName(month-1) + " ";
        int day=CommonUtil.getDay(date);
        // Days below 10 get a leading zero, e.g. day 5 becomes "05".
        if( day < 10)
            strMonth += "0";
        strMonth += day;
        return strMonth;
    }

    public static void start(Context ctx, int uid, String packageName, String appName,
                              FlowAdapter.ViewType viewType, int month, int startDate, int endDate,
                              int source){
        Intent intent=new Intent(ctx, MonthAppDataActivity.class);
        intent.putExtra(":source", source);
        intent.putExtra("uid", uid);//uid
        intent.putExtra("appname", appName);
        intent.putExtra("packagename", packageName);
        intent.putExtra("view_type", viewType);
        intent.putExtra("_startdate", startDate);
        intent.putExtra("_enddate", endDate);
        ctx.startActivity(intent);
    }


}
