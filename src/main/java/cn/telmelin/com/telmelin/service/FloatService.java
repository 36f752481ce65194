/*
 * Keeps a small draggable overlay that shows the device's total network speed and an icon for the
 * current network type. onCreate inflates the view, adds it to the window manager and slides it
 * in. showFloat and hideFloat reach a running instance through onStartCommand actions.
 * refreshSpeed turns the change in total traffic bytes since its previous call into the displayed
 * speed, and at the rate set by notifyInterval it passes the byte delta to registered TimeCallback
 * listeners. Touch handling, the handler and the snap thread share layoutParams, the screen size
 * and the touch fields, and updateViewPosition pushes new coordinates to the window manager.
 */
package cn.telmelin.com.telmelin.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.telmelin.com.telmelin.GApplication;
import cn.telmelin.com.telmelin.util.CommonUtil;
import cn.telmelin.com.telmelin.util.LogUtil;

import com.cmcm.flowmonitor_cn.R;

import java.util.ArrayList;

public class FloatService extends Service {
	View floatView;
	private WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
	WindowManager windowManager = null;
	boolean isMoving = false;
	float moveX;
	float moveY;
	long downTime;
	float rawX;
	float rawY;
	int screenWidth;
	private int screenHeight;
	float touchOffsetX;
	float touchOffsetY;
	float pressY;
	float releaseY;
	float pressX;
	float releaseX;
	private int touchState = 0;

	RelativeLayout floatContainer;
	TextView speedText;
	TextView speedTextSecondary;

	float snapStep = 3.0f;
	private boolean isShowing = false;
	private long lastTrafficBytes = getTotalTrafficBytes();
	private long trafficBytes = 0;
	private int notifyCounter;
	private boolean wasVisible = false;
	private boolean hasTouchMoved = false;
	private static long lastSpeedBytes = 0;
	static int refreshInterval = 1 * 1000;
	/**
	 * A copy-on-write list shared by all instances. Writers replace it under the class lock, and
	 * readers iterate whichever list they read.
	 */
	private static ArrayList listeners;
	public static final String actionShowFloat = GApplication.packageName
			+ "_ACTION_SHOW_FLOAT";
	public static final String actionHideFloat = GApplication.packageName
			+ "_ACTION_HIDE_FLOAT";
	private static int notifyInterval = 1;

	private ImageView floatImage;

	Handler handler = new FloatHandler(this);

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		floatView = LayoutInflater.from(this).inflate(
				R.layout.floating_window_layout, null);
		this.floatContainer = (RelativeLayout) floatView
				.findViewById(R.id.float_image);
		floatImage = (ImageView) floatView.findViewById(R.id.img);
		this.speedText = (TextView) floatView.findViewById(R.id.speed_txt);
		this.speedTextSecondary = (TextView) floatView
				.findViewById(R.id.speed_txt1);

		addFloatWindow();

		showFloatWindow();
	}

	public static long getTotalTrafficBytes() {
		return TrafficStats.getTotalTxBytes() + TrafficStats.getTotalRxBytes();
	}

	private void addFloatWindow() {
		windowManager = (WindowManager) getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);

		Display display = windowManager.getDefaultDisplay();
		// 获取手机屏幕的宽度
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		// TYPE_PHONE (TYPE_APPLICATION_OVERLAY from Android 8) draws above other apps, so addView
		// requires the overlay permission.
		layoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
				: WindowManager.LayoutParams.TYPE_PHONE;
		// 设置flags
		layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		// 设置窗口初始停靠位置
		layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		// With LEFT|TOP gravity, x and y are pixel offsets from the screen's top-left corner; the
		// window starts halfway down the display.
		layoutParams.x = (floatView.getWidth()) / 2;
		layoutParams.y = display.getHeight() / 2;
		// 设置悬浮窗口长宽数据
		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.format = PixelFormat.RGBA_8888;
		windowManager.addView(floatView, layoutParams);
		floatView.setOnTouchListener(new FloatTouchListener(FloatService.this));
	}

	public static void hideFloat(Context context) {
		LogUtil.log("float", "hideFloat");
		// If the service is not running, starting it runs onCreate first, which already shows the
		// window; the hide action then hides the container.
		Intent intent = new Intent(context, FloatService.class);
		intent.setAction(actionHideFloat);
		context.startService(intent);

	}

	public static void showFloat(Context context) {
		LogUtil.log("float", "showFloat");
		Intent intent = new Intent(context, FloatService.class);
		intent.setAction(actionShowFloat);
		context.startService(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		if (intent == null || TextUtils.isEmpty(intent.getAction())) {
			return super.onStartCommand(intent, flags, startId);
		}

		String action = intent.getAction();

		if (!TextUtils.isEmpty(action)) {
			if (actionShowFloat.equals(action)) {
				// Showing is skipped when the container is already visible, so repeated show
				// requests do not replay the slide-in or send another handler message.
				if (floatContainer.getVisibility() != View.VISIBLE)
					showFloatWindow();
			} else if (actionHideFloat.equals(action)) {
				// Hiding only sets the container to GONE; the window itself stays added to the
				// window manager.
				if (floatContainer != null)
					floatContainer.setVisibility(View.GONE);
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private void showFloatWindow() {
		isShowing = true;

		// Slides in from the nearer edge. With screenWidth 1080 and x 700, the view starts one of
		// its own widths to the right (1); with x 200, it starts one width to the left (-1).
		// Either way it moves to 0 over 300 ms.
		float fromXDelta = layoutParams.x > screenWidth / 2 ? 1 : -1;
		float toXDelta = 0;

		TranslateAnimation moveAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, fromXDelta,
				Animation.RELATIVE_TO_SELF, toXDelta,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);// 从屏幕一侧滑入
		moveAnimation.setDuration(300);
		floatContainer.setAnimation(moveAnimation);
		floatContainer.setVisibility(View.VISIBLE);
		handler.sendEmptyMessage(1);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Keeps the overlay at the same fraction of screen height: y 960 of height 1920 gives 0.5,
		// so after a change to height 1080, y becomes 540.
		float factor = (float) layoutParams.y / (float) screenHeight;
		// 横竖屏切换
		if (newConfig.orientation == Configuration.ORIENTATION_UNDEFINED) {

			screenWidth = windowManager.getDefaultDisplay().getHeight();
			screenHeight = windowManager.getDefaultDisplay().getWidth();

		} else {

			screenWidth = windowManager.getDefaultDisplay().getWidth();
			screenHeight = windowManager.getDefaultDisplay().getHeight();
		}

		layoutParams.y = (int) (screenHeight * factor);
		startSnapThread();

	}

	final void refreshSpeed() {

		if (speedText.getVisibility() != View.VISIBLE) {
			speedText.setVisibility(View.VISIBLE);
		}

		// The icon follows the network type. With neither Wi-Fi nor mobile data the whole overlay
		// is hidden, but the speed is still computed below.
		if (GApplication.isWifiNetwork()) {
			floatView.setVisibility(View.VISIBLE);
			floatImage.setImageResource(R.drawable.dm_wifi);
		}
		
		 else if (GApplication.isMobileNetwork()) {
				floatView.setVisibility(View.VISIBLE);
				floatImage.setImageResource(R.drawable.dm_flow);
		}
		
		else{
			floatView.setVisibility(View.GONE);
		}

		// The delta since the previous call is labelled per second, so it is a rate only when
		// calls are one second apart. On the first call it is the traffic since the service was
		// created.
		trafficBytes = getTotalTrafficBytes();

		if (lastTrafficBytes != trafficBytes) {
			long deltaTraffic = trafficBytes - lastTrafficBytes;
			// The counter advances only on calls where traffic changed. With notifyInterval 1 it
			// goes from 0 to 1 on the first such call and notifies on every later one. With 3 it
			// reaches 3 after three calls, notifies on the fourth, resets to 1, and then notifies
			// on every third call.
			if (notifyCounter == notifyInterval) {

				notifyCounter = 0;
				if (listeners != null && listeners.size() > 0) {
					for (TimeCallback l : (ArrayList<TimeCallback>) listeners) {
						l.onTick(deltaTraffic);
					}
				}
			}
			notifyCounter++;

			lastTrafficBytes = trafficBytes;
			String[] formattedSpeed = CommonUtil.formatSpeed(deltaTraffic,
					false);

			// The first two elements of the formatted result are joined and given a per-second
			// suffix.
			this.speedText.setText(formattedSpeed[0] + formattedSpeed[1] + "/s");

		} else {
			this.speedText.setText("0B/s");
		}

	}

	final void startSnapThread() {
		// Each call starts a new thread, so overlapping calls run several snap runnables on the
		// same service.
		new Thread(new FloatSnapRunnable(this)).start();
	}

	/**
	 * When moving, a change of 20 px or less on both axes between moveX/moveY and the touch
	 * offsets is ignored; for example, moveX 110 with touchOffsetX 100 and moveY 205 with
	 * touchOffsetY 200 returns early. Otherwise the window is placed so the touch point keeps its
	 * offset inside the view, and isMoving records the flag passed in.
	 */
	void updateViewPosition(boolean moving) {
		// 拖动距离太小时不移动悬浮窗
		if (moving && Math.abs(moveX - touchOffsetX) <= 20
				&& Math.abs(moveY - touchOffsetY) <= 20) {
			return;
		}

		layoutParams.x = (int) (rawX - touchOffsetX);
		layoutParams.y = (int) (rawY - touchOffsetY);
		windowManager.updateViewLayout(floatView, layoutParams);

		isMoving = moving;
	}

	public static void addListener(TimeCallback listener) {
		synchronized (FloatService.class) {
			if (listeners == null) {
				listeners = new ArrayList();
			}

			// Copied, added to and swapped like removeListener, so a loop in refreshSpeed is
			// unaffected.
			if (listener != null && !listeners.contains(listener)) {
				ArrayList _listeners = (ArrayList) listeners.clone();
				_listeners.add(listener);
				listeners = _listeners;
			}
		}
	}

	public static void removeListener(TimeCallback listener) {
		synchronized (FloatService.class) {
			if (listeners == null) {
				return;
			}

			// Removing an absent listener just replaces the list with an equal copy.
			ArrayList _listeners = (ArrayList) listeners.clone();
			_listeners.remove(listener);
			listeners = _listeners;
		}
	}

	public static void setNotifyInterval(int interval) {
		notifyInterval = interval;
	}

}
