/*
 * Runs the main traffic screen: the month's remaining data in a wave gauge, day and month usage,
 * live per-app speed, a count of restricted apps, the top background-traffic apps, a speed-test
 * card and a settings hint card. onCreate builds the menu and cards, then wires the content,
 * starts TestService and registers with FloatService so that onTick receives the current speed.
 * onResume loads data on the first pass and requests a refresh after that, then chooses the
 * not-set-up view or updateData and may open the calibration or plan setup flow. Results come back
 * through onActivityResult, handleCalibrateResult, onEvent and the static updateMonthText and
 * updateDayText, which share the static text views and counters.
 */
package cn.telmelin.com.telmelin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.kinfoc.report.CardShowReport;
import com.cm.kinfoc.report.MainPageReport;
import com.cmcm.flowmonitor_cn.R;

import cn.telmelin.com.telmelin.bean.AppTraffic;
import cn.telmelin.com.telmelin.bean.CycleRange;
import cn.telmelin.com.telmelin.bean.FlowData;
import cn.telmelin.com.telmelin.bean.UidTrafficData;
import cn.telmelin.com.telmelin.calibrate.cloud.CalibrateListener;
import cn.telmelin.com.telmelin.calibrate.cloud.CloudCalibrateManager;
import cn.telmelin.com.telmelin.calibrate.ui.SIMInfoSettingActivity;
import cn.telmelin.com.telmelin.calibrate.utils.CalibrateUtils;
import cn.telmelin.com.telmelin.event.NetStatusChangedEvent;
import cn.telmelin.com.telmelin.event.TrafficEvent;
import cn.telmelin.com.telmelin.loadicon.LoadApkImageView;
import cn.telmelin.com.telmelin.notifications.Notifications;
import cn.telmelin.com.telmelin.service.FloatService;
import cn.telmelin.com.telmelin.service.TestService;
import cn.telmelin.com.telmelin.service.TimeCallback;
import cn.telmelin.com.telmelin.service.speedtest.NetStatusCache;
import cn.telmelin.com.telmelin.storage.AppInfoStore;
import cn.telmelin.com.telmelin.storage.Main_DbHelper;
import cn.telmelin.com.telmelin.ui.AppSpeedAdapter;
import cn.telmelin.com.telmelin.ui.SpeedTestActivity;
import cn.telmelin.com.telmelin.ui.vendor.HistoryListActivity;
import cn.telmelin.com.telmelin.util.AppConstants;
import cn.telmelin.com.telmelin.util.CommonUtil;
import cn.telmelin.com.telmelin.util.DisplayUtil;
import cn.telmelin.com.telmelin.util.FlowSettings;
import cn.telmelin.com.telmelin.util.LogUtil;
import cn.telmelin.com.telmelin.util.TrafficPermissionChecker;
import cn.telmelin.com.telmelin.widget.ArcProgress;
import cn.telmelin.com.telmelin.widget.ArcProgress.ShowType;
import cn.telmelin.com.telmelin.widget.WaveView;

import eventbus.core.model.Event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends EventBaseFragmentActivity implements
		View.OnClickListener, TimeCallback {

	/**
	 * These are static so the static updateMonthText and updateDayText can write them without an
	 * instance. initMonthDayViews reassigns them each time an activity builds its views.
	 */
	private static TextView monthValueView;
	private static TextView monthUnitView;
	private static TextView dayValueView;
	private static TextView dayUnitView;

	/**
	 * These are not assigned in this class. updateDayText and updateMonthText format whatever
	 * values they hold at the time of the call.
	 */
	static long dayFlow;
	static long monthFlow;

	/**
	 * launch sets this before the activity starts, and initView reads it to choose the card order.
	 * It is static so the value outlives the launch call, and onDestroy resets it so the next
	 * ordinary start uses the default choice again.
	 */
	private static boolean fromNotification = false;
	private View cycleLayout;
	private View progressLayout;
	private View calibratingText;
	private ArcProgress arcProgress;
	WaveView waveView;
	TextView remainText;
	private TextView setupButton;
	private TextView remainLabel;
	private View totalLayout;
	private TextView monthTotalText;
	/**
	 * This is the fraction of the month's plan still left. updateData and onActivityResult write
	 * it, and showNormalView logs it.
	 */
	float ratio;
	/**
	 * remainFlow and remainUnit hold the number and unit shown in remainText. In updateData they
	 * come from formatSizeParts; onActivityResult sets them directly in MB.
	 */
	private float remainFlow;
	private String remainUnit;
	View consumeCard;
	private TextView firewallCountText;
	View firewallCard;
	TextView remainSuffixText; // 剩余文字

	private ImageView appIcon1;
	private ImageView appIcon2;
	private TextView appName1;
	private TextView appName2;
	private TextView appFlow1;
	private TextView appFlow2;
	private TextView appFlowUnit1;
	private TextView appFlowUnit2;
	private View bottomLayout;
	private View noVpnLayout;
	private View stealLayout;
	private View stealApp2Layout;
	View stealCard;
	View appSpeedCard;
	private ListView speedListView;
	private View blankView;
	AppSpeedAdapter speedAdapter;
	private TextView currentSpeedText;
	View hintCard;
	View testSpeedCard;
	View guideLayout;
	
	private TextView hintText1;
	private TextView hintText2;

	private TextView contentText1;
	private TextView contentText2;
	private ImageView signalImage;

	private View rightNowButton;

	/**
	 * allFlows is the whole sorted list from updateFlowList and is passed to FireWallActivity from
	 * the menu; it stays null until updateFlowList first runs. visibleFlows is either the filtered
	 * list or, after showOfflineApps, the offline list.
	 */
	ArrayList visibleFlows;
	ArrayList allFlows;

	PopupWindow menuPopup;
	private ImageView menuButton;
	LinearLayout parentLayout;
	private ScrollView scrollView;

	/**
	 * This is true between onResume and onStop.
	 */
	boolean isVisible = false;

    /**
     * This is true between onResume and onPause, and onTick ignores every tick while it is false.
     */
    private boolean isResumed = false;

	/**
	 * showOfflineApps sets this to true, and the next updateFlowList sets it back to false.
	 */
	boolean offlineMode = false;

	/**
	 * initViews runs before anything else because setupContent uses the list, scroll and guide
	 * views that initView finds. TestService starts here with period -1; onResume restarts it with
	 * 5000 and onPause calls TestService.start.
	 */
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_main);
		initViews();
		TestService.startWithPeriod(this, -1);
		new Thread(new GlobalStatsLoadTask(this)).start();
		// Registering here is what makes FloatService deliver onTick calls to this activity.
		FloatService.addListener(this);
		simSetupPending = false;
	}

	/**
	 * Updates the speed line and the speed-test card on each tick. For example, 2048 bytes per
	 * second on Wi-Fi shows the network type name followed by the formatted size and "/s".
	 */
	@Override
	public void onTick(long speed) {
		if(!isResumed) {
			return;
		}
        if(GApplication.isNoNetwork()) {
            currentSpeedText.setText(getString(R.string.app_speed));
        } else {
            currentSpeedText.setText(CommonUtil.getNetworkTypeName(this) + "  "
                    + CommonUtil.formatSize(speed) + "/s");
        }
		
        // Any exception from these lookups is logged and swallowed, so a failed lookup never stops
        // later ticks.
        try {
            if(GApplication.isNoNetwork()) {
                contentText1.setText(getResources().getString(R.string.main_card_test_speed_no_network_txt));
                contentText2.setText(getString(R.string.main_card_test_speed_connect_network_hint_txt));
                signalImage.setVisibility(View.GONE);

            } else if(GApplication.isWifiNetwork()) {
                contentText1.setText(getResources().getString(R.string.main_card_test_speed_wifi_txt) + ' ' + CommonUtil.getWifiName(this));
                contentText2.setText(getString(R.string.main_card_test_speed_hint_txt));
                signalImage.setVisibility(View.VISIBLE);
                
            } else if(GApplication.isMobileNetwork()){
                contentText1.setText(CommonUtil.getOperatorName(this));
                contentText2.setText(getString(R.string.main_card_test_speed_hint_txt));
                signalImage.setVisibility(View.VISIBLE);
            }
        } catch(Exception e) {
            LogUtil.log("main", "event error:" +  Log.getStackTraceString(e));
        }
        
        // The Wi-Fi icon follows the measured level on each tick. The cellular icon is set only by
        // onEvent.
        if(GApplication.isWifiNetwork()) {
            setSignalIcon(CommonUtil.getSignalLevel(this), true);
        }
        
	}

	/**
	 * This stays 0 until a click in onClick sets it to 2. It is stored as the setup source and
	 * passed on to FlowSetupActivity.
	 */
	int setupType = 0; // 标记是从哪里触发的校准流程

	/**
	 * initView must run first, because setupContent reads scrollView, speedListView and
	 * guideLayout, which initView assigns.
	 */
	private void initViews() {
		this.initView();
		this.setupContent();
	}

	/**
	 * The menu popup is built first. setupCards must run before the init*Card methods, because
	 * they call findViewById on the cards it inflates.
	 */
	@Override
	protected void initView() {
		super.initView();
		
        LogUtil.log("main", "initView");
		initMenu();
 
		menuButton = (ImageView) findViewById(R.id.menu);
		View menuLayout = findViewById(R.id.layout_menu);
		menuLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleMenu();
			}
		});

		parentLayout = (LinearLayout) findViewById(R.id.parent_layout);
		this.scrollView = (ScrollView) findViewById(R.id.srcollview);

		// The alternate order is the default. Coming from a notification forces CardOrderDefault,
		// and having neither a plan nor a SIM configured selects CardOrderThird.
		this.cardLoader = new CardOrderAlternate(this);
		if (fromNotification) {
			this.cardLoader = new CardOrderDefault(this);
		} else if (!FlowSettings.isPlanConfigured(this)
						&& !FlowSettings.isSimSet(this)) {
			this.cardLoader = new CardOrderThird(this);
		}
		
		setupCards();

		initCycleViews();

		initMonthDayViews();

		initAppSpeedCard();

		initFirewallCard();

		initAppCards();

		initTestSpeedCard();
		
		initHintCard();
		
		initGuideCard();
	}

	/**
	 * The cycle layout, the progress layout and the setup button all route their clicks to this
	 * activity's onClick.
	 */
	private void initCycleViews() {
		cycleLayout = findViewById(R.id.cycle_layout);
		cycleLayout.setOnClickListener(this);
		progressLayout = findViewById(R.id.progress_layout);
		progressLayout.setOnClickListener(this);
		calibratingText = findViewById(R.id.calibrateing_txt);
		arcProgress = (ArcProgress) findViewById(R.id.wave_progress);
		arcProgress.setShowType(ShowType.Wave);
		waveView = (WaveView) findViewById(R.id.wave_view);
		remainText = (TextView) findViewById(R.id.remain_text);
		remainSuffixText = (TextView) findViewById(R.id.remain_text_endfix);
		remainLabel = (TextView) findViewById(R.id.remain_txt);
		totalLayout = findViewById(R.id.total_layout);
		setupButton = (TextView) findViewById(R.id.setup_btn);
		setupButton.setOnClickListener(this);
		monthTotalText = (TextView) findViewById(R.id.month_total);
	}

	/**
	 * The value and unit views are looked up inside consumeCard. The two click targets are looked
	 * up through the activity instead.
	 */
	private void initMonthDayViews() {
		monthValueView = (TextView) consumeCard.findViewById(R.id.month_value);
		monthUnitView = (TextView) consumeCard.findViewById(R.id.month_dal);
		dayValueView = (TextView) consumeCard.findViewById(R.id.day_value);
		dayUnitView = (TextView) consumeCard.findViewById(R.id.day_dal);
		findViewById(R.id.month_layout).setOnClickListener(
				new MonthCardClickListener(this));
		findViewById(R.id.day_layout).setOnClickListener(new DayCardClickListener(this));
	}

	/**
	 * Every view is looked up inside stealCard. The bottom strip and the no-VPN layout each get
	 * their own click listener.
	 */
	private void initAppCards() {
		this.appIcon1 = (ImageView) stealCard.findViewById(R.id.icon1);
		this.appIcon2 = (ImageView) stealCard.findViewById(R.id.icon2);
		this.appName1 = (TextView) stealCard.findViewById(R.id.app_name1);
		this.appName2 = (TextView) stealCard.findViewById(R.id.app_name2);
		this.appFlow1 = (TextView) stealCard.findViewById(R.id.app_flow1);
		this.appFlow2 = (TextView) stealCard.findViewById(R.id.app_flow2);
		this.appFlowUnit1 = (TextView) stealCard
				.findViewById(R.id.app_flow1_unit);
		this.appFlowUnit2 = (TextView) stealCard
				.findViewById(R.id.app_flow2_unit);
		this.stealLayout = stealCard.findViewById(R.id.steall_layout);
		this.stealApp2Layout = stealCard.findViewById(R.id.steall_app2_layout);
		this.bottomLayout = stealCard.findViewById(R.id.bottom_layout);
		this.noVpnLayout = stealCard.findViewById(R.id.no_startvpn);
		this.bottomLayout.setOnClickListener(new BackgroundDataCardClickListener(this));
		this.noVpnLayout.setOnClickListener(new BackgroundDataDetailClickListener(this));
	}

	private void initFirewallCard() {
		this.firewallCountText = (TextView) firewallCard
				.findViewById(R.id.firewall_count);
		findViewById(R.id.network_layout).setOnClickListener(
				new FireWallCardClickListener(this));
	}

	private void initAppSpeedCard() {
		this.speedListView = (ListView) this.appSpeedCard
				.findViewById(R.id.listview);
		this.blankView = this.appSpeedCard.findViewById(R.id.blank_view);
		this.currentSpeedText = (TextView) this.appSpeedCard
				.findViewById(R.id.cur_network_speed);
	}
	
    /**
     * Sets the card's first text once. onTick and onEvent later replace these texts as the network
     * changes.
     */
    private void initTestSpeedCard() {
        this.findViewById(R.id.test_speed_layout).setOnClickListener(new SpeedTestCardClickListener(this));
        
        this.contentText1 = (TextView) testSpeedCard
                .findViewById(R.id.content_txt1);
        this.contentText2 = (TextView) testSpeedCard
                .findViewById(R.id.content_txt2);
        this.signalImage = (ImageView) testSpeedCard.findViewById(R.id.signal_img);
        
        // The operator name is shown whatever the network. onTick replaces it with the Wi-Fi name
        // or the no-network text.
        contentText1.setText(CommonUtil.getOperatorName(this));
        
        if(GApplication.isNoNetwork()) {
            this.contentText2.setText(getString(R.string.main_card_test_speed_connect_network_hint_txt));
            this.signalImage.setVisibility(View.GONE);
            
        } else {
            this.contentText2.setText(getString(R.string.main_card_test_speed_hint_txt));
        }

        if(GApplication.isWifiNetwork()) {
            setSignalIcon(CommonUtil.getSignalLevel(this), true);
        }
    }
	
	private void initHintCard() {
	    hintCard.setOnClickListener(new SettingCardClickListener(this));
	}
	
	private void initGuideCard() {
	    this.guideLayout = this.findViewById(R.id.guide_layout);
	    
	    this.rightNowButton = this.findViewById(R.id.right_now);
	    this.rightNowButton.setOnClickListener(new SlideOutClickListener(this));
	}

	/**
	 * The cards must be inflated before arrange places them and before updateHintCard reads
	 * hintCard.
	 */
	private void setupCards() {
		inflateCards();
		cardLoader.arrange();
		updateHintCard();
	}

	/**
	 * Each card is inflated with a null parent, so none is attached to the screen here.
	 */
	private void inflateCards() {
		consumeCard = LayoutInflater.from(this).inflate(R.layout.main_card_consume_layout, null);
		firewallCard = LayoutInflater.from(this).inflate(R.layout.main_card_firewall_layout, null);
		stealCard = LayoutInflater.from(this).inflate(R.layout.main_card_steall_layout, null);
		appSpeedCard = LayoutInflater.from(this).inflate(R.layout.main_card_appspeed_layout, null);
		hintCard = LayoutInflater.from(this)
				.inflate(R.layout.main_card_hint_user_setting_layout, null);
		testSpeedCard = LayoutInflater.from(this).inflate(R.layout.main_card_test_speed_layout, null);
	}

	@Override
	protected void onViewsReady() {
	}

	@Override
	protected boolean shouldShowActionBar() {
		return true;
	}

	/**
	 * This listener is added in onResume and removed in onDestroy.
	 */
	private CalibrateListener cloudListener = new MainCalibrateCallback(this);

	/**
	 * The handler is created on the thread that builds the activity. onStart uses it to run
	 * SourceReporter one second later.
	 */
	Handler handler = new Handler();

	private CardLayoutArranger cardLoader;

	/**
	 * With SIM info set for index 0, a non-zero pending cloud result is saved as it is, and 0
	 * starts a new calibration with startCalibrate(0, 1). Without SIM info, the SIM setting screen
	 * opens and simSetupPending blocks onResume from starting this flow a second time.
	 */
	private void checkCalibrateAndSetup() {
		if (CalibrateUtils.isSimInfoSet(this, 0)) {
			int resultCode = CloudCalibrateManager.getInstance(this)
					.getPendingResult();
			if (resultCode != 0) {
				CalibrateUtils.saveResult(this, 0, resultCode);
			} else {
				CloudCalibrateManager.getInstance(this).startCalibrate(0, 1);
			}
		} else {
			simSetupPending = true;
			SIMInfoSettingActivity.start(this, 0, true, 1);
		}
	}

	/**
	 * Passes the current total and used values to the setup screen. The 1000 here is the same
	 * value that onActivityResult checks as its request code.
	 */
	private void openFlowSetup() {
		long total = FlowSettings.getMonthTotal(this);
		long used = FlowSettings.getMonthUsed(this);
		FlowSetupActivity.start(this, total, used, 1000, setupType);
	}

	@Override
	protected String getPageName() {
		return "Main_View";
	}

	/**
	 * Registers the refresh receiver, attaches the speed adapter and scroll listener, and shows
	 * the guide only if it has not been shown before.
	 */
	private void setupContent() {
		setTitleText(getString(R.string.app_name));
		CommonUtil.init(this);

		registerFlowReceiver();

		this.scrollView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);

		this.speedAdapter = new AppSpeedAdapter(this);
		LoadApkImageView.loadingDisabled = false;

		this.speedListView.setAdapter(this.speedAdapter);
		this.speedListView.setOnScrollListener(this.scrollListener);
		
		if(!FlowSettings.isGuideShown(this)) {
		    if(this.guideLayout != null) {
	            this.guideLayout.setVisibility(View.VISIBLE);
	        }
		} else {
		    this.guideLayout.setVisibility(View.GONE);
		}
		
		// The checker is created with a callback, and the instance is not kept.
		new TrafficPermissionChecker(this, new MainTrafficCallback(this));
	}

	private AbsListView.OnScrollListener scrollListener = new MainListScrollListener(this);

	/**
	 * The receiver listens for TestService.UI_REFRESH_DATA on the application-context
	 * LocalBroadcastManager. unregisterFlowReceiver must use that same manager to remove it.
	 */
	private void registerFlowReceiver() {

		flowReceiver = new PollingReceiver(this);
		IntentFilter localIntentFilter = new IntentFilter();
		localIntentFilter.addAction(TestService.UI_REFRESH_DATA);
		LocalBroadcastManager.getInstance(GApplication.getContext())
				.registerReceiver(flowReceiver, localIntentFilter);
	}

	private void unregisterFlowReceiver() {
		LocalBroadcastManager.getInstance(GApplication.getContext()).unregisterReceiver(flowReceiver);
	}

	/**
	 * The report is posted with a one-second delay and is not cancelled in onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		handler.postDelayed(new SourceReporter(this), 1000);

	}

	@Override
	protected void onStop() {
		super.onStop();
		isVisible = false;
	}

	BroadcastReceiver flowReceiver = null;

	/**
	 * The first resume starts the three async loads. Later resumes only ask TestService to push
	 * fresh UI data.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		LogUtil.log("main", "onResume");
		isVisible = true;

        isResumed = true;
		
		if (firstResume) {
			loadAllData();

		} else {
			TestService.requestUiRefresh(GApplication.getContext());
		}

		TestService.requestDayEnd(GApplication.getContext());
		TestService.startWithPeriod(this, 5000);

		// Counts installed uids that are neither whitelisted nor reported true by isMobileNetWork,
		// the same filter that updateFlowList applies. For example, with uids A, B and C, where A
		// is whitelisted and B is reported true, the count is 1.
		int totalCount = 0;
		for (Integer uid : AppInfoStore.getInstance().getAllUids()) {
			if (!NetStatusCache.getInstance().isWhiteList(uid)) {
				if (!NetStatusCache.getInstance().isMobileNetWork(uid)) {
					totalCount++;
				}
			}
		}
		this.firewallCountText.setText(totalCount + "");

		LogUtil.log("main", "is_set_GPRS:" + FlowSettings.isPlanConfigured(this));

		// Without a plan or a SIM setting there is no remaining-data figure, so the not-set-up
		// view is shown.
		if (!FlowSettings.isPlanConfigured(this)
				&& !FlowSettings.isSimSet(this)) {
			LogUtil.log("main", "is_set_GPRS");
			showNotSetupView();
		} else {
			updateData();
		}

		CloudCalibrateManager.getInstance(this).addListener(cloudListener, true);

		// A new reporter is made on each resume, so onClick reports through the one from the
		// latest resume.
		reporter = new MainPageReport();

		// This is cleared only after the first-resume branch above has run.
		firstResume = false;
		
		updateHintCard();

		// The setup flow opens automatically only when no SIM setup is pending, no plan is set,
		// the notification handler accepts the intent and calibration is supported. Because &&
		// short-circuits, handleIntent runs only when the first two checks pass.
		if (!simSetupPending
				&& !FlowSettings.isPlanConfigured(getApplication())
				&& Notifications.getInstance(getApplicationContext()).handleIntent(getIntent())
				&& AppConstants.isCalibrateSupported()) {
			boolean isSimPassword = FlowSettings.isSimSet(this);
			LogUtil.log("main", "flag:" + isSimPassword);

			if (!isSimPassword) {
				checkCalibrateAndSetup();
			} else {
				openFlowSetup();
			}
		}
	}
	
	/**
	 * Hides the hint card when both the notification and the float window are enabled. Otherwise
	 * it words the hint for whichever is off: notify off with float on, float off with notify on,
	 * or both off for the generic text.
	 */
	private void updateHintCard() {
	    boolean isOpenNotify = FlowSettings.isNotificationEnabled(this);
	    boolean isOpenFloat = FlowSettings.isFloatEnabled(this);
	    if(isOpenNotify && isOpenFloat) {
	        hintCard.setVisibility(View.GONE);
	    } else {
            // The text views are looked up the first time they are needed and then reused.
            if(this.hintText1 == null) {
                this.hintText1 = (TextView) hintCard.findViewById(R.id.hint_txt1);
            }
            
            if(this.hintText2 == null) {
                this.hintText2 = (TextView) hintCard.findViewById(R.id.hint_txt2);
            }
            
	        hintCard.setVisibility(View.VISIBLE);
	        if(!isOpenNotify && isOpenFloat) {
	            hintText1.setText(getString(R.string.main_card_hint_user_setting_txt1_no_notify));
	            hintText2.setText(getString(R.string.main_card_hint_user_setting_txt2_no_notify));
	            
	        } else if(!isOpenFloat && isOpenNotify) {
	            hintText1.setText(getString(R.string.main_card_hint_user_setting_txt1_no_float));
                hintText2.setText(getString(R.string.main_card_hint_user_setting_txt2_no_float));
	            
	        } else {
	            hintText1.setText(getString(R.string.main_card_hint_user_setting_txt1));
	            hintText2.setText(
                        getString(R.string.main_card_hint_user_setting_txt2));
	        }
	    }
	}

	/**
	 * Computes ratio as remain / total in double. For example, total 1000 and remain 250 give
	 * 0.25. When total is 0, the division gives Infinity or NaN instead of throwing, and 0/0
	 * becomes 1.0 through the equality check.
	 */
	final void updateData() {

		LogUtil.log("main", "updateData");

		long total = FlowSettings.getMonthTotal(this);
		FlowSettings.getMonthUsed(this);
		long remain = FlowSettings.getRemainFlow(this);

		monthTotalText.setText(CommonUtil.formatSize(total));

		ratio = (float) ((double) remain / total);
		if (remain == total) {
			ratio = 1.0f;
		}

		// A negative remain means the plan is overrun, and that chooses showOutFlowView.
		boolean outOfRemain = remain < 0;

		try {

			// The absolute value is formatted, so an overrun of 300 MB shows as 300 and the red
			// color in showOutFlowView marks it.
			String size[] = CommonUtil.formatSizeParts(Math.abs(remain), true); // 显示剩余流量

			// If parsing fails, the error is logged and remainFlow and remainUnit keep their
			// previous values.
			remainFlow = Float.valueOf(size[0]);
			remainUnit = size[1];

		} catch (Exception e) {
			LogUtil.log("main", "format size:" + e.getMessage());
		}

		if (outOfRemain) {
			showOutFlowView();
		} else {
			showNormalView();
		}
	}

	/**
	 * TestService.start runs on pause. Clearing isResumed stops onTick from touching the views.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		TestService.start(this);
        isResumed = false;
	}

	boolean firstResume = true;
	/**
	 * onClick reads this to refuse a second calibration. It is not assigned in this class.
	 */
	boolean calibrating = false;

	/**
	 * Starts the list, total and month loads as three separate async tasks, in that order.
	 */
	final void loadAllData() {

		LogUtil.log("main", "startLoadData...");

		new FlowListLoadTask(this).execute();
		new TotalFlowTask(this).execute();
		new MonthFlowTask(this).execute();

	}

	/**
	 * Shows the remaining figure with the wave and total layouts. The setup button is hidden when
	 * calibration is unsupported, and ProgressUpdater is posted on waveView 100 ms later.
	 */
	private void showNormalView() {

		LogUtil.log("main", "showNormalView," + "remainFlow:" + remainFlow
				+ ",ratio:" + ratio);

		setupButton.setText(getString(R.string.calibration_flow));
		remainLabel.setText(getString(R.string.this_month_remain));
		remainText.setTextColor(Color.WHITE);
		remainText.setText(remainFlow + "");
		remainSuffixText.setText(remainUnit);
		setupButton.setVisibility(View.VISIBLE);

		if (!AppConstants.isCalibrateSupported()) {
			setupButton.setVisibility(View.GONE);
		}

		arcProgress.setShowType(ShowType.Wave);
		calibratingText.setVisibility(View.GONE);
		progressLayout.setVisibility(View.VISIBLE);
		waveView.setVisibility(View.VISIBLE);

		waveView.postDelayed(new ProgressUpdater(this), 100);
		
		totalLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Switches the arc to its loading style and replaces the wave and progress layouts with the
	 * calibrating text.
	 */
	final void showLoadingView() {

		LogUtil.log("main", "showLoadingView");

		setupButton.setText(getString(R.string.calibration_flow));
		arcProgress.setShowType(ShowType.Loading);
		waveView.setVisibility(View.GONE);
		progressLayout.setVisibility(View.GONE);
		calibratingText.setVisibility(View.VISIBLE);

	}

	/**
	 * Relabels the gauge as today's usage and hides the wave and the total. The text in remainText
	 * itself is not changed here.
	 */
	private void showNotSetupView() {

		LogUtil.log("main", "showNotSetupView");

		setupButton.setText(getString(R.string.setuping_flow));
		remainLabel.setText(getString(R.string.today_used_flow));
		remainText.setTextColor(Color.WHITE);
		
		waveView.setVisibility(View.GONE);
		arcProgress.setShowType(ShowType.Wave);
		calibratingText.setVisibility(View.GONE);
		progressLayout.setVisibility(View.VISIBLE);
		totalLayout.setVisibility(View.GONE);
	}

	/**
	 * Shows the overrun amount in orange-red (0xFFFC7453) without the wave. The number comes from
	 * the absolute value stored in remainFlow.
	 */
	private void showOutFlowView() {

		LogUtil.log("main", "showOutFlowView");

		setupButton.setText(getString(R.string.calibration_flow));
		arcProgress.setShowType(ShowType.Wave);

		remainLabel.setText(getString(R.string.month_out_flow));
		remainText.setText(remainFlow + "");
		remainSuffixText.setText(remainUnit);
		remainText.setTextColor(0xFFFC7453);
		waveView.setVisibility(View.GONE);
		progressLayout.setVisibility(View.VISIBLE);
		calibratingText.setVisibility(View.GONE);
		totalLayout.setVisibility(View.VISIBLE);
	}

	MainPageReport reporter = null;
	/**
	 * Set when the SIM setting screen is opened, and reset only in onCreate.
	 */
	boolean simSetupPending = false;

	/**
	 * A tap on the gauge or the setup button sets setupType to 2 and stores it as the setup
	 * source. A tap on the gauge calibrates only when neither a SIM nor a plan is set, while the
	 * setup button calibrates unless calibrating is already true. Menu items dismiss the popup and
	 * then open their screen.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.progress_layout:
			reporter.setAction(5).report();
			setupType = 2;
			FlowSettings.getInstance().setSetupSource((byte) setupType);
			if (AppConstants.isCalibrateSupported()) {
				boolean isSimSetted = FlowSettings.isSimSet(this);
				boolean setted = FlowSettings.isPlanConfigured(this);
				if (!isSimSetted && !setted) {
					checkCalibrateAndSetup();
				} else {
					openFlowSetup();
				}
			} else {
				openFlowSetup();
			}
			reportClick("Click_Setup_Cicle");
			break;
		case R.id.setup_btn:
			reporter.setAction(1).report();
			setupType = 2;
			FlowSettings.getInstance().setSetupSource((byte) setupType);
			if (AppConstants.isCalibrateSupported()) {
				if (!calibrating) {
					checkCalibrateAndSetup();
				} else {
					Toast.makeText(this, "正在校准中...", Toast.LENGTH_SHORT).show();
				}
			} else {
				openFlowSetup();
			}
			reportClick("Click_Setup_Btn");
			break;
		case R.id.combo_setting_layout:
			if (menuPopup != null) {
				menuPopup.dismiss();
				SetupActivity.start(MainActivity.this, 3);
			}
			break;
		case R.id.white_list_layout:
			if (menuPopup != null) {
				menuPopup.dismiss();
				WhiteListActivity.start(MainActivity.this);
			}
			break;
		case R.id.menuCalibrate:
			if (menuPopup != null) {
				menuPopup.dismiss();
				// Passes allFlows, which is null if no flow list has loaded yet.
				FireWallActivity.start(MainActivity.this, allFlows, 1);
			}
			break;
		case R.id.menuFeedback:
			if (menuPopup != null) {
				menuPopup.dismiss();
				FeedbackActivity.start(MainActivity.this, 1);
			}
			break;
		case R.id.menuAbout:
			if (menuPopup != null) {
				menuPopup.dismiss();
				AboutActivity.start(MainActivity.this, 1);
			}
			break;

		case R.id.runtime:

			HistoryListActivity.start(MainActivity.this);
			menuPopup.dismiss();

			break;

		case R.id.speed_test:
			SpeedTestActivity.start(MainActivity.this);
			menuPopup.dismiss();
			break;

		default:
			break;
		}
	}

	/**
	 * A result of 0 or more refreshes the gauge and marks the plan calibrated. Any negative result
	 * opens plan setup and shows the not-set-up view; only -11 prefills it with the calibrated
	 * total and used values, and every other negative code passes -1 for both. Every result is
	 * saved for simIndex.
	 */
	void handleCalibrateResult(int simIndex, int result) {

		if (result >= 0) {

			updateData();
			FlowSettings.markCalibrated(MainActivity.this);

		} else {

			long total = -1;
			long used = -1;
			if (result == -11) {
				total = CalibrateUtils.getTotalFlow(this, 1, 0);
				used = CalibrateUtils.getUsedFlow(this, 1, 0);
			}
			FlowSetupActivity.start(this, total, used, 1000, setupType);
			showNotSetupView();
		}

		CalibrateUtils.saveResult(this, simIndex, result);
	}

	/**
	 * Removes the calibrate listener, releases FlowSettings and unregisters the receiver, so each
	 * must have been set up in onCreate or onResume.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		CloudCalibrateManager.getInstance(this).removeListener(cloudListener);
		FlowSettings.release(this);
		this.unregisterFlowReceiver();
		fromNotification = false;
	}

	/**
	 * The popup wraps its content and is focusable. Its content view takes the touch and key
	 * listeners, and five menu ids send their clicks to onClick.
	 */
	private void initMenu() {
		LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = vi.inflate(R.layout.main_menu_activity_cn_layout, null);
		this.menuPopup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		this.menuPopup.setBackgroundDrawable(null);
		this.menuPopup.setAnimationStyle(R.style.menushow);
		this.menuPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		this.menuPopup.setTouchable(true);
		this.menuPopup.setOutsideTouchable(true);
		view.setFocusableInTouchMode(true);
		view.setOnTouchListener(new DismissOnTouchListener(this));
		view.setOnKeyListener(new MenuKeyListener(this));
		this.menuPopup.update();

		view.findViewById(R.id.menuAbout).setOnClickListener(this);
		view.findViewById(R.id.menuFeedback).setOnClickListener(this);
		view.findViewById(R.id.menuCalibrate).setOnClickListener(this);
		view.findViewById(R.id.white_list_layout).setOnClickListener(this);
		view.findViewById(R.id.combo_setting_layout).setOnClickListener(this);
	}

	/**
	 * Shows the popup at the top-right of the window, 10 dp from the side and 36 dp from the top.
	 */
	final void toggleMenu() {
		if (this.menuPopup.isShowing()) {
			this.menuPopup.dismiss();
		} else {
			this.menuPopup.showAtLocation(menuButton, Gravity.TOP | Gravity.RIGHT,
					DisplayUtil.dip2px(this, 10f), DisplayUtil.dip2px(this, 36f));
		}
	}

	/**
	 * Sums the mobile and Wi-Fi counters of all rows sharing a uid into the first FlowData seen
	 * for that uid, so that object is changed in place. For example, two rows for uid 1000 with
	 * mobileRx 5 and 7 become one row with 12.
	 */
	ArrayList mergeByUid(ArrayList flows) {
		ArrayList uidFlowList = new ArrayList();
		// Linked, so the rows keep the order storage gave them (largest first).
		Map<Integer, FlowData> flowsByUid = new LinkedHashMap<Integer, FlowData>();
		for (FlowData flowData : (ArrayList<FlowData>) flows) {
			if (flowsByUid.containsKey(flowData.uid)) {
				FlowData existFlowData = flowsByUid.get(flowData.uid);
				existFlowData.setMobileRx(existFlowData.getMobileRx() + flowData.getMobileRx());
				existFlowData.setMobileTx(existFlowData.getMobileTx() + flowData.getMobileTx());
				existFlowData.setWifiRx(existFlowData.getWifiRx() + flowData.getWifiRx());
				existFlowData.setWifiTx(existFlowData.getWifiTx() + flowData.getWifiTx());
				// Putting an existing key again leaves its position in the LinkedHashMap
				// unchanged.
				flowsByUid.put(flowData.uid, existFlowData);
			} else {
				flowsByUid.put(flowData.uid, flowData);
			}
		}

		uidFlowList.addAll(flowsByUid.values());
		return uidFlowList;
	}

	/**
	 * Sorts the list and keeps the rows that are neither whitelisted nor reported true by
	 * isMobileNetWork. It then copies live counters onto the monitored apps and chooses one of
	 * three outcomes: the top-app rows, the offline-app rows or hidden cards.
	 */
	void updateFlowList(ArrayList flowList) {

		offlineMode = false;
		allFlows = flowList;
		Collections.sort(flowList, new FlowDataDateComparator());

		ArrayList<FlowData> visibleFlowList = new ArrayList<FlowData>();
		for (FlowData flowData : (ArrayList<FlowData>) flowList) {
			if (!NetStatusCache.getInstance().isWhiteList(flowData.uid)) {
				if (!NetStatusCache.getInstance().isMobileNetWork(flowData.uid)) {
					visibleFlowList.add(flowData);
				}
			}
		}

		visibleFlows = visibleFlowList;

		boolean hasBigFlow = false;

		for (FlowData flowData : (ArrayList<FlowData>) flowList) {
			// 819200 bytes is 800 × 1024. hasBigFlow checks the full list, including filtered-out
			// rows.
			if (flowData.getTotalBytes() >= 819200L) {
				hasBigFlow = true;
				break;
			}
		}

		// Counters are copied only for uids in the filtered list. Monitored apps with no visible
		// row keep zero counters.
		HashMap<Integer, FlowData> 	usedMap = new HashMap<Integer, FlowData>();
		for (int i = 0; i < visibleFlowList.size(); i++) {
			usedMap.put(visibleFlowList.get(i).uid, visibleFlowList.get(i));
		}

		List offlineFlows = this.collectMonitoredFlows();   

		// 这里是把当前的流量统计实时数据同步到离线应用列表
		ArrayList showOfflineFlows = new ArrayList();// 断网列表

		for (FlowData flowData : (List<FlowData>) offlineFlows) {
			if (!NetStatusCache.getInstance().isWhiteList(flowData.uid)) {
				if (!NetStatusCache.getInstance().isMobileNetWork(flowData.uid)) {
					showOfflineFlows.add(flowData); // 将所有断网应用添加进来
				}
			}

			// 将实时刷新的流量更新到离线应用
			if (usedMap.containsKey(flowData.uid)) {
				flowData.setWifiRx(usedMap.get(flowData.uid).getWifiRx());
				flowData.setWifiTx(usedMap.get(flowData.uid).getWifiTx());
				flowData.setMobileRx(usedMap.get(flowData.uid).getMobileRx());
				flowData.setMobileTx(usedMap.get(flowData.uid).getMobileTx());
			}
		}

		boolean hasOfflineApps = showOfflineFlows.size() > 0;

		// With a big flow anywhere, or with no offline apps, the top-app rows show only if a
		// filtered row is also at least 819200 bytes; otherwise the cards are hidden. For example,
		// a 1 MB whitelisted app alone sets hasBigFlow but not bigFlowExist, so hideCards runs.
		if (hasBigFlow || !hasOfflineApps) {
            
            boolean bigFlowExist = false;
            
            for (FlowData flowData : visibleFlowList) { 
                if(flowData.getTotalBytes() >= 819200L) {
                    bigFlowExist  = true;
                    break;
                }
            }
            
            if(hasBigFlow && bigFlowExist) {
                this.showAppCards(this.visibleFlows);
            } else {
                this.hideCards();
            }
		} else {
			this.showOfflineApps(showOfflineFlows);
		}
	}

	/**
	 * An empty list leaves the card unchanged. The first row is always filled. The second row is
	 * shown first and then hidden again when its app used under 819200 bytes.
	 */
	private void showAppCards(List flowData) {
	    if(flowData.size() < 1) {
	        return;
	    }
	    
		FlowData flow1 = (FlowData) flowData.get(0);
		this.showFirstCard();
		// Offline mode hides this number; the top-app card shows it again.
		this.appFlow1.setVisibility(View.VISIBLE);
		DisplayUtil.loadAppInfo(this, appIcon1, appName1,
				flow1);
		String[] size = CommonUtil.formatSizeParts(flow1.getTotalBytes(), true);
		this.appFlow1.setText(size[0]);
		this.appFlowUnit1.setText(size[1]);
		
		if(flowData.size() < 2) {
			return;
		}
		
		this.showSecondApp();
		
		FlowData flow2 = (FlowData) flowData.get(1);
        long flow2Usage = flow2.getTotalBytes();
		
		
        if(flow2Usage < 819200L) {
            this.hideSecondApp();
            return;
        }
		
		DisplayUtil.loadAppInfo(this, appIcon2, appName2,
				flow2);
		size = CommonUtil.formatSizeParts(flow2Usage, true);
		this.appFlow2.setText(size[0]);
		this.appFlowUnit2.setText(size[1]);
	}

	/**
	 * Each row shows the app icon and name with the offline label instead of a number.
	 * visibleFlows becomes this list, and the method always returns true.
	 */
	private boolean showOfflineApps(ArrayList showOfflineFlows) {

		offlineMode = true;

		showFirstCard();

		if (showOfflineFlows.size() > 0) {
			FlowData flowData1 = (FlowData) showOfflineFlows.get(0);// 断网列表中的第0个
			DisplayUtil.loadAppInfo(this, appIcon1, appName1,
					flowData1);
			appFlow1.setVisibility(View.GONE);
			appFlowUnit1.setText(getString(R.string.offline_game));
			hideSecondApp();
		}

		if (showOfflineFlows.size() > 1) {
			showSecondApp();
			FlowData flowData2 = (FlowData) showOfflineFlows.get(1);
			DisplayUtil.loadAppInfo(this, appIcon2, appName2,
					flowData2);
			appFlow2.setVisibility(View.GONE);
			appFlowUnit2.setText(getString(R.string.offline_game));
		}

		this.visibleFlows = showOfflineFlows;

		return true;
	}

	/**
	 * Builds one new FlowData per installed package in CommonUtil.monitoredPackages, with only uid
	 * and pkg set, so its counters start at their defaults.
	 */
	private List collectMonitoredFlows() {
		List recommendedList = new ArrayList();
		for (String pkgName : CommonUtil.monitoredPackages) {
			if (AppInfoStore.getInstance().isInstalled(pkgName)) {

				FlowData flowData = new FlowData();
				flowData.uid = AppInfoStore.getInstance().getUid(pkgName);
				flowData.pkg = pkgName;
				recommendedList.add(flowData);
			}
		}
		return recommendedList;
	}

	/**
	 * Restores the second row's layout and the three views that hideSecondApp made INVISIBLE.
	 */
	private void showSecondApp() {
		stealApp2Layout.setVisibility(View.VISIBLE);
		appIcon2.setVisibility(View.VISIBLE);
		appName2.setVisibility(View.VISIBLE);
		appFlow2.setVisibility(View.VISIBLE);
	}

	/**
	 * The row layout is GONE, and its children are set INVISIBLE, so showSecondApp must reset
	 * both.
	 */
	private void hideSecondApp() {
		stealApp2Layout.setVisibility(View.GONE);
		appIcon2.setVisibility(View.INVISIBLE);
		appName2.setVisibility(View.INVISIBLE);
		appFlow2.setVisibility(View.INVISIBLE);
	}

	/**
	 * Each call sends a show report for card 4 with action 1, so every refresh that shows the card
	 * reports again.
	 */
	private void showFirstCard() {
		stealLayout.setVisibility(View.VISIBLE);
		bottomLayout.setVisibility(View.VISIBLE);
		noVpnLayout.setVisibility(View.GONE);
		new CardShowReport().setCard((byte) 4).setAction((byte) 1).report();
	}
	
	private void hideCards() {
        stealLayout.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.GONE);
        noVpnLayout.setVisibility(View.GONE);
	}

	/**
	 * The size is formatted before the null check. Until initMonthDayViews has run, nothing is
	 * written.
	 */
	static void updateMonthText() {
		String monthSize[] = CommonUtil.formatSizeParts(monthFlow, true);
		if (monthValueView != null && monthUnitView != null) {
			monthValueView.setText(monthSize[0]);
			monthUnitView.setText(monthSize[1]);
		}
	}

	static void updateDayText() {
		String daySize[] = CommonUtil.formatSizeParts(dayFlow, true);
		if (dayValueView != null && dayUnitView != null) {
			dayValueView.setText(daySize[0]);
			dayUnitView.setText(daySize[1]);
		}
	}

	/**
	 * Starts from a cycle built from the month and the billing day, then replaces it with the
	 * first cycle that getCyclesInRange returns for today's date key. The fallback is kept only
	 * when that list is empty.
	 */
	final CycleRange computeCycle() {
		int month = Main_DbHelper.getCurrentMonth() + 1;
		int payDay = FlowSettings.getBillingDay(this);

		int startMonth = CommonUtil.getStartMonth(month);

		int cycleStart = CommonUtil.getDateKey(month, payDay);
		int cycleEnd = CommonUtil.getCycleEnd(CommonUtil.getDateKey(startMonth, payDay));

		int current = CommonUtil.getDateKey(month, Main_DbHelper.getCurrentDate());

		List<CycleRange> list = CommonUtil.getCyclesInRange(current, current, payDay);
		if (list.size() > 0) {
			CycleRange currentCycle = list.get(0);
			cycleStart = currentCycle.start;
			cycleEnd = currentCycle.end;
		}

		CycleRange range = new CycleRange();
		range.start = cycleStart;
		range.end = cycleEnd;
		return range;
	}

	/**
	 * Handles only request 1000 with RESULT_OK. If no plan is configured after setup, the
	 * not-set-up view is shown.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1000 && resultCode == RESULT_OK) {

			boolean isSet = FlowSettings.isPlanConfigured(this);
			if (isSet) {

				Float remain = data.getFloatExtra("_remain", Float.MIN_VALUE);

				Float total = data.getFloatExtra("_total", Float.MIN_VALUE);

				if (total != Float.MAX_VALUE && remain != Float.MAX_VALUE) {
					// A negative remain is shown as its absolute value truncated to whole MB, so
					// -12.7 displays as 12.
					if (remain < 0) {
						remainFlow = Float.valueOf(Math.abs(remain)).intValue();
						remainUnit = "MB";
						showOutFlowView();
					} else {
						// For example, remain 512.7 and total 1024 show 512 MB and a ratio of
						// about 0.50.
						remainFlow = remain.intValue();
						remainUnit = "MB";
						ratio = remain / total;
						if (remain == total) {
							ratio = 0;
						}
						showNormalView();
					}
				}
			} else {
				showNotSetupView();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns -1, 0 or 1 like Long.compare. For example, compare(3, 5) is -1.
	 */
	static int compare(long x, long y) {
		return (x < y) ? -1 : ((x == y) ? 0 : 1);
	}

	/**
	 * Sets the static fromNotification flag before starting, so initView in the new activity sees
	 * it. FLAG_ACTIVITY_NEW_TASK lets callers that are not activities start this screen.
	 */
	public static void launch(Context context, int source,
			boolean fromNotification) {
		MainActivity.fromNotification = fromNotification;
		Intent intent = new Intent(GApplication.instance, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		putSource(intent, source);
		context.startActivity(intent);
	}

	/**
	 * Stores the source under ":source" and leaves fromNotification untouched.
	 */
	public static Intent createIntent(Context context, int source) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra(":source", source);
		return intent;
	}

	/**
	 * A TrafficEvent fills the speed list with up to five top apps and hides the card when there
	 * are none. A NetStatusChangedEvent rewrites the speed-test card the same way onTick does.
	 */
	@Override
	protected void onEvent(Event event) {
		if (event instanceof TrafficEvent) {
			List list = ((TrafficEvent) event)
					.getTopApps(5);// 设置返回前五个应用
			if (list != null && list.size() != 0) {
				showTopApps(list);
			} else {
				this.appSpeedCard.setVisibility(View.GONE);
			}
		} else if (event instanceof NetStatusChangedEvent) {
            try {
                if(GApplication.isNoNetwork()) {
                    contentText1.setText(getResources().getString(R.string.main_card_test_speed_no_network_txt));
                    contentText2.setText(getString(R.string.main_card_test_speed_connect_network_hint_txt));
                    signalImage.setVisibility(View.GONE);
                    
                } else if(GApplication.isWifiNetwork()) {
                    contentText1.setText(
                            getResources().getString(R.string.main_card_test_speed_wifi_txt) 
                            + ' ' + CommonUtil.getWifiName(this));
                    contentText2.setText(getString(R.string.main_card_test_speed_hint_txt));
                    signalImage.setVisibility(View.VISIBLE);
                    // Level 5 is at or above the threshold of 4 in setSignalIcon, so a network
                    // change always shows the strong icon.
                    setSignalIcon(5, true);
                    
                } else if(GApplication.isMobileNetwork()){
                    contentText1.setText(CommonUtil.getOperatorName(this));
                    contentText2.setText(getString(R.string.main_card_test_speed_hint_txt));
                    setSignalIcon(5, false);
                    signalImage.setVisibility(View.VISIBLE);
                }
            } catch(Exception e) {
                LogUtil.log("main", "event error:" +  Log.getStackTraceString(e));
            }
        }
	}
	
	/**
	 * Levels 4 and up get the strong icon and lower levels the weak one, with separate Wi-Fi and
	 * cellular drawables. For example, Wi-Fi at level 3 shows the weak Wi-Fi icon.
	 */
	void setSignalIcon(int signalStrength, boolean isWifi) {
	    if(isWifi) {
	        if(signalStrength >= 4) {
	            signalImage.setImageResource(R.drawable.dm_wifi_qiang);
	        } else {
	            signalImage.setImageResource(R.drawable.dm_wifi_ruo);
	        }
	    } else {
	        if(signalStrength >= 4) {
                signalImage.setImageResource(R.drawable.dm_xinhao_qiang);
            } else {
                signalImage.setImageResource(R.drawable.dm_xinhao_ruo);
            }
	    }
	}

	/**
	 * Each UidTrafficData becomes an AppTraffic: the package is found from the uid, the name from
	 * the package, and the speed is split into value and unit by formatSizeParts. The adapter gets
	 * the new list, and the card and list are shown with the blank view hidden.
	 */
	private void showTopApps(List list) {

		final ArrayList<AppTraffic> appTrafficList = new ArrayList<AppTraffic>();
		for (UidTrafficData uidTrafficData : (List<UidTrafficData>) list) {
			AppTraffic appTraffic = new AppTraffic();
			appTraffic.uid = uidTrafficData.uid;
			appTraffic.pkg = AppInfoStore.getInstance().getPackageName(appTraffic.uid);
			appTraffic.appName = AppInfoStore.getInstance().getAppName(appTraffic.pkg);
			String[] sizeAry = CommonUtil.formatSizeParts(uidTrafficData.getSpeed()
					.longValue(), true);
			appTraffic.speedValue = sizeAry[0];
			appTraffic.speedUnit = sizeAry[1];
			appTrafficList.add(appTraffic);
		}

		speedAdapter.setData(appTrafficList);
		this.appSpeedCard.setVisibility(View.VISIBLE);
		this.blankView.setVisibility(View.GONE);
		this.speedListView
				.setVisibility(View.VISIBLE);

	}

}
