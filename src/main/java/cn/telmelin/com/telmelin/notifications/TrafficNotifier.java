/*
 * Keeps the ongoing status notification up to date and posts two kinds of alerts. As a
 * FloatService listener, each tick redraws the status notification from the tick's byte count,
 * today's stored usage and the monthly plan figures in FlowSettings, then at most once per half
 * hour starts TestService to look for heavy background users. notifyBigThieves reads all stored
 * FlowData, picks apps whose background traffic crossed set thresholds, records those amounts in
 * FlowSettings and posts an alert that opens BackgroundDataActivity. getInstance creates the
 * single instance lazily.
 */
package cn.telmelin.com.telmelin.notifications;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.RemoteViews;

import cn.telmelin.com.telmelin.BaseActivity;
import cn.telmelin.com.telmelin.BackgroundDataActivity;
import cn.telmelin.com.telmelin.FlowSetupActivity;
import cn.telmelin.com.telmelin.GApplication;
import cn.telmelin.com.telmelin.MainActivity;
import cn.telmelin.com.telmelin.bean.FlowData;
import cn.telmelin.com.telmelin.receiver.StartVpnReceiver;
import cn.telmelin.com.telmelin.service.FloatService;
import cn.telmelin.com.telmelin.service.TestService;
import cn.telmelin.com.telmelin.service.TimeCallback;
import cn.telmelin.com.telmelin.service.speedtest.NetStatusCache;
import cn.telmelin.com.telmelin.storage.LocalStorage;
import cn.telmelin.com.telmelin.util.CommonUtil;
import cn.telmelin.com.telmelin.util.DisplayUtil;
import cn.telmelin.com.telmelin.util.FlowSettings;
import cn.telmelin.com.telmelin.util.LogUtil;
import cn.telmelin.com.telmelin.vpn.core.LocalVpnService;

import com.cm.kinfoc.table.NotifyReport;
import com.cmcm.flowmonitor_cn.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class TrafficNotifier implements TimeCallback {
	private static long lastNotifyTime = -1;

	private static TrafficNotifier instance = null;

	/**
	 * Built on the first updateNotification and reused after that, so the tap target chosen then
	 * (setup screen or main screen) stays until clearPendingIntent drops it.
	 */
	private PendingIntent pendingIntent;

	/**
	 * Today's total bytes from LocalStorage; -1 means not yet read. It is read again only on a
	 * forced update, so between forced updates the shown figure stays the same.
	 */
	long todayUsage = -1;

	/**
	 * Handed to FloatService in the constructor as its tick interval.
	 */
	private static int notifyInterval = 3;

	private static final long THIEVES_CHECK_PERIOD = 30 * 60 * 1000;

	/**
	 * Double-checked lock on the class, so concurrent first calls build one instance; that first
	 * build also registers for ticks when notifications are on.
	 */
	public static TrafficNotifier getInstance() {
		if (instance == null) {
			synchronized (TrafficNotifier.class) {
				if (instance == null) {
					instance = new TrafficNotifier();
				}
			}
		}

		return instance;
	}

	private TrafficNotifier() {

		// Without registration no ticks reach onTick until register is called.
		if (FlowSettings.isNotificationEnabled(GApplication.getContext())) {
			register();
		}

		FloatService.setNotifyInterval(notifyInterval);

	}

	public void clearPendingIntent() {
		pendingIntent = null;
	}

	/**
	 * Returns the small icon drawable and its level, the level being whole kilobytes. Above 1000
	 * the level is rounded down to a multiple of 100 and capped at 9900, and the drawable is
	 * picked by range: under 300, 300 to 599, 600 to 999, 1000 and up. Example: 1,234,567 bytes
	 * gives 1205, rounded to 1200, so the mb drawable at level 1200; 400,000 bytes gives 390 and
	 * the 300 drawable; -1 gives level 0.
	 */
	private int[] chooseIconLevels(long speed) {
		int result[] = new int[] { R.drawable.logo, 0 };

		result[1] = (int) (speed / 1024);
		if (result[1] > 1000) {
			result[1] -= result[1] % 100;
		}

		if (result[1] < 300) {
			result[0] = R.drawable.speed_icons_levers;
		} else if (result[1] < 600) {
			result[0] = R.drawable.speed_icons_levers_300;
		} else if (result[1] < 1000) {
			result[0] = R.drawable.speed_icons_levers_600;
		} else {
			result[0] = R.drawable.speed_icons_levers_mb;
			if (result[1] > 9900)
				result[1] = 9900;
		}

		return result;
	}

	/**
	 * Adds this as a FloatService listener; unregister removes it, which stops the updates driven
	 * by onTick.
	 */
	public void register() {
		FloatService.addListener(this);
	}

	public void unregister() {
		FloatService.removeListener(this);
	}

	/**
	 * Rebuilds the whole notification on each call: intervalBytes drives the small icon and the
	 * speed text, and forced rereads today's usage. The RemoteViews is new every time, so each
	 * branch sets the visibility of every view it relies on.
	 */
	public void updateNotification(long intervalBytes, boolean forced) {
		Context context = GApplication.getContext();
		NotificationCompat.Builder b = Notifications.getInstance(GApplication.instance).createBuilder(R.drawable.speed_icons_levers, "", "");

		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.static_notification);
		b.setPriority(NotificationCompat.PRIORITY_MAX);

		int[] icons = chooseIconLevels(intervalBytes);
		b.setSmallIcon(icons[0], icons[1]);
		String title = "";
		Intent it = null;
		// With neither a plan nor a usage figure set, the title and tap target lead to the setup
		// screen; the same test below picks the layout.
		if (!FlowSettings.isPlanConfigured(context) && !FlowSettings.isUsageConfigured(context)) {
			title = context.getString(R.string.set_up_data_pkg);
			it = FlowSetupActivity.createIntent(context, 2);
		} else {
			title = context.getString(R.string.app_name);
			it = MainActivity.createIntent(context, 2);
		}
		rv.setTextViewText(R.id.title, title);

		if (todayUsage < 0 || forced) {
			todayUsage = 0;
			Calendar cal = Calendar.getInstance();
			// Calendar.MONTH is zero-based, hence the +1 when building the date key.
			List<FlowData> flowDatas = LocalStorage.getInstance().queryByDate(CommonUtil.getDateKey(cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH)));
			if (flowDatas != null && flowDatas.size() > 0) {
				for (FlowData flowData : flowDatas) {
					todayUsage += flowData.getTotalBytes();
				}
			}
		}

		String[] today = CommonUtil.formatSizeParts(todayUsage, false);
		rv.setTextViewText(R.id.today_use, today[0]);
		rv.setTextViewText(R.id.today_use_end, today[1]);

		if (!FlowSettings.isPlanConfigured(context) && !FlowSettings.isUsageConfigured(context)) {
			rv.setViewVisibility(R.id.over_ly, View.INVISIBLE);
			rv.setViewVisibility(R.id.normal_ly, View.VISIBLE);
			rv.setViewVisibility(R.id.proc, View.INVISIBLE);
			rv.setViewVisibility(R.id.title_noset, View.VISIBLE);
			rv.setViewVisibility(R.id.remain_txt, View.INVISIBLE);
			rv.setViewVisibility(R.id.remain_use, View.INVISIBLE);
			rv.setViewVisibility(R.id.remain_use_end, View.INVISIBLE);

			rv.setImageViewResource(R.id.icon, R.drawable.logo);

		} else {
			rv.setViewVisibility(R.id.remain_txt, View.VISIBLE);
			rv.setViewVisibility(R.id.remain_use, View.VISIBLE);
			rv.setViewVisibility(R.id.remain_use_end, View.VISIBLE);
			rv.setViewVisibility(R.id.proc, View.VISIBLE);
			rv.setViewVisibility(R.id.title_noset, View.INVISIBLE);

			long flowMonthlyPlan = FlowSettings.getMonthTotal(context);
			// A zero or negative plan falls back to the default plan for the progress bar.
			if (flowMonthlyPlan <= 0) {
				flowMonthlyPlan = FlowSettings.getDefaultPlan(context);
			}

			long flowMonthlyUsage = FlowSettings.getMonthUsed(context);
			long remain = FlowSettings.getRemainFlow(context);

			// Negative remaining means the plan is used up: the full bar replaces the progress bar
			// and the overshoot is shown as a positive size.
			if (remain < 0) {

				rv.setViewVisibility(R.id.proc_max, View.VISIBLE);
				rv.setViewVisibility(R.id.proc, View.INVISIBLE);

				rv.setViewVisibility(R.id.over_ly, View.VISIBLE);
				rv.setViewVisibility(R.id.normal_ly, View.INVISIBLE);
				String[] overs = CommonUtil.formatSizeParts(0 - remain, false);
				rv.setTextViewText(R.id.over_use, overs[0]);
				rv.setTextViewText(R.id.over_end, overs[1]);

			} else {
				rv.setViewVisibility(R.id.over_ly, View.INVISIBLE);
				rv.setViewVisibility(R.id.normal_ly, View.VISIBLE);
				final long maxProgress = 100;
				int curProgress = 0;
				if (flowMonthlyPlan != 0) {
					// Percent used, e.g. 512 MB used of a 1024 MB plan gives 50; the zero check
					// guards the division.
					curProgress = (int) (maxProgress * flowMonthlyUsage / flowMonthlyPlan);
				}
				rv.setViewVisibility(R.id.proc_max, View.INVISIBLE);
				rv.setProgressBar(R.id.proc, (int) maxProgress, curProgress, false);

				String[] res = CommonUtil.formatSizeParts(remain, false);
				rv.setTextViewText(R.id.remain_use, res[0]);
				rv.setTextViewText(R.id.remain_use_end, res[1]);
			}

		}
		// A negative intervalBytes, as sent by updateNotificationForced, is shown as 1 byte.
		String speed = CommonUtil.formatSize(intervalBytes < 0 ? 1 : intervalBytes);
		switch (GApplication.getNetStatus()) {
		case MOBILE:
			rv.setViewVisibility(R.id.no_net, View.GONE);
			rv.setViewVisibility(R.id.speed_icon, View.VISIBLE);
			rv.setViewVisibility(R.id.speed_txt, View.VISIBLE);

			rv.setImageViewResource(R.id.speed_icon, R.drawable.dm_flow);
			rv.setTextViewText(R.id.speed_txt, speed + "/s");
			break;
		case WIFI:
			rv.setViewVisibility(R.id.no_net, View.GONE);
			rv.setViewVisibility(R.id.speed_icon, View.VISIBLE);
			rv.setViewVisibility(R.id.speed_txt, View.VISIBLE);

			rv.setImageViewResource(R.id.speed_icon, R.drawable.dm_wifi);
			rv.setTextViewText(R.id.speed_txt, speed + "/s");
			break;
		case NO:
			rv.setViewVisibility(R.id.speed_icon, View.GONE);
			rv.setViewVisibility(R.id.speed_txt, View.GONE);
			rv.setViewVisibility(R.id.no_net, View.VISIBLE);
			break;
		}

		b.setContent(rv);

		if (pendingIntent == null) {
			pendingIntent = Notifications.getInstance(context.getApplicationContext()).createPendingIntent(
					Notifications.PendingFor.PendingIntent_For_Activity, it,
					PendingIntent.FLAG_UPDATE_CURRENT, Notifications.ID_STATUS);
		}

		// The notification is always built but posted only if notifications are enabled at this
		// moment.
		if (FlowSettings.isNotificationEnabled(GApplication.getContext())) {
			Notifications.getInstance(context.getApplicationContext()).show(pendingIntent, b, true, false, Notifications.ID_STATUS);
		}

	}

	/**
	 * Redraws with no speed sample (-1, giving icon level 0); passing true also rereads today's
	 * usage.
	 */
	public void updateNotificationForced(boolean forced) {
		updateNotification(-1, forced);
	}

	@Override
	public void onTick(long deltaBytes) {
		LogUtil.log("notify", "interval:" + deltaBytes);
		updateNotification(deltaBytes, false);
		requestThievesCheckIfDue();
	}

	/**
	 * Runs on the ticks: at most once per THIEVES_CHECK_PERIOD asks TestService to look for big
	 * background users. lastNotifyTime is -1 until the first check.
	 */
	private void requestThievesCheckIfDue() {
		long now = System.currentTimeMillis();
		if (lastNotifyTime < 0 || now - lastNotifyTime > THIEVES_CHECK_PERIOD) {
			lastNotifyTime = now;
			Context context = GApplication.getContext();
			Intent intent = new Intent(context, TestService.class);
			intent.setAction(TestService.CHECK_FOR_BIG_THIEVES);
			context.startService(intent);
		}
	}

	/**
	 * Called after TestService took in new traffic: once the blocking runs again, or off the
	 * mobile network, the reminder posted by remindToStartVpn is taken away.
	 */
	public void clearVpnReminder() {
		if (LocalVpnService.isRunning() || !GApplication.isMobileNetwork()) {
			Notifications.getInstance(GApplication.getContext()).clear(Notifications.ID_REMIND_VPN);
		}
	}

	/**
	 * The end of TestService.remindIfNeeded's rule (mobile network, blocking off, reminders on):
	 * reminds to turn the blocking on; the tap sends StartVpnReceiver's action.
	 */
	public void remindToStartVpn() {
		Context context = GApplication.getContext();
		NotificationCompat.Builder b = Notifications.getInstance(context).createBuilder(R.drawable.logo,
				context.getString(R.string.remind_vpn_title), context.getString(R.string.remind_vpn_text));
		Intent intent = new Intent(BaseActivity.ACTION_START_VPN);
		intent.setClass(context, StartVpnReceiver.class);
		PendingIntent pi = Notifications.getInstance(context).createPendingIntent(
				Notifications.PendingFor.PendingIntent_For_Broadcast, intent,
				PendingIntent.FLAG_UPDATE_CURRENT, Notifications.ID_REMIND_VPN);
		Notifications.getInstance(context).show(pi, b, false, true, Notifications.ID_REMIND_VPN);
	}

	/**
	 * Sums stored traffic per uid, picks up to five mobile, non-whitelisted apps whose background
	 * bytes crossed a threshold, and, if any were picked, saves the per-uid records and posts one
	 * alert showing their icons.
	 */
	public void notifyBigThieves() {

		// Per-uid records of {1, background bytes at last notice}. They are changed in place below
		// and saved only when an alert is posted.
		final SparseArray<long[]> uidMap = FlowSettings.getThiefNotifyRecords(GApplication.instance);
		List<FlowData> flowDatas = LocalStorage.getInstance().queryAll();

		HashMap<Integer, FlowData> datas = new HashMap<Integer, FlowData>();
		// The first FlowData seen for a uid becomes its running total, so later rows for that uid
		// are added into that same object.
		for (FlowData flowData : flowDatas) {
			FlowData total = datas.get(flowData.uid);
			if (total == null) {
				datas.put(flowData.uid, flowData);
				continue;
			}
			total.setBackgroundBytes(flowData.getBackgroundBytes() + total.getBackgroundBytes());
			total.setTotalBytes(flowData.getTotalBytes() + total.getTotalBytes());
		}
		List<FlowData> flows = null;
		if (datas != null) {
			flows = new ArrayList<FlowData>(datas.values());
		}

		long currentTime = System.currentTimeMillis();

		List<FlowData> ret = new ArrayList<FlowData>();
		if (flows != null) {
			for (FlowData d : flows) {
				// Checked before each app, so at most five are picked; apps come in hash map order
				// and are sorted only afterwards.
				if (ret.size() > 4) {
					break;
				}
				if (NetStatusCache.getInstance().isWhiteList(d.uid)) {
					continue;
				}

				if (!NetStatusCache.getInstance().isMobileNetWork(d.uid)) {
					continue;
				}

				// 1500 << 10 is 1,536,000 bytes. A new uid above it is picked. A known one is
				// picked only if it grew by more than that since its record: recorded 2,000,000
				// and now 3,600,000 gives 1,600,000, so it is picked and its record moves up.
				if (d.getBackgroundBytes() > 1500 << 10) {// 1.5M
					long[] notifyTime = uidMap.get(d.uid);
					if (notifyTime == null) {
						long[] firstTime = { 1, d.getBackgroundBytes() };
						uidMap.put(d.uid, firstTime);
						ret.add(d);
					} else {
						long usageDiff = d.getBackgroundBytes() - notifyTime[1];
						if (usageDiff > 1500 << 10) {
							notifyTime[0] = 1;
							notifyTime[1] = d.getBackgroundBytes();
							ret.add(d);
						}
					}

				} else if (d.getBackgroundBytes() > 300 << 10) {// 300K
					long[] notifyTime = uidMap.get(d.uid);
					if (notifyTime == null) {
						// 第一次
						long[] firstTime = { 1, d.getBackgroundBytes() };
						uidMap.put(d.uid, firstTime);
						ret.add(d);

					} else {
						notifyTime[0] = 1;
						notifyTime[1] = d.getBackgroundBytes();
					}

				}
			}

			// Largest background user first, so the icon row follows that order.
			Collections.sort(ret, new Comparator<FlowData>() {

				@Override
				public int compare(FlowData lhs, FlowData rhs) {
					if (lhs.getBackgroundBytes() == rhs.getBackgroundBytes()) {
						return 0;
					} else if (lhs.getBackgroundBytes() > rhs.getBackgroundBytes()) {
						return -1;
					} else {
						return 1;
					}
				}

			});

			if (ret.size() > 0) {
				String pkgName = GApplication.instance.getPackageName();

				// 更新uidMap
				FlowSettings.saveThiefNotifyRecords(GApplication.instance, uidMap);
				FlowSettings.setLastThiefNotifyTime(GApplication.instance, currentTime);

				NotificationCompat.Builder b = Notifications.getInstance(GApplication.instance)
						.createBuilder(R.drawable.notification_alert, "", "");

				RemoteViews rv = new RemoteViews(pkgName, R.layout.big_traffic_thieves_notification);

				// The count in the title is every picked app.
				rv.setTextViewText(R.id.title, String.format(GApplication.instance
						.getString(R.string.notify_big_thieves), ret.size()));
				rv.setTextViewText(R.id.btn, GApplication.getContext().getResources().getString(R.string.stopnow));
				rv.removeAllViews(R.id.apps);
				PackageManager pm = GApplication.instance.getPackageManager();
				for (FlowData big : ret) {
					try {
						Drawable logo = pm.getApplicationIcon(big.getPackageName());
						RemoteViews icon = new RemoteViews(pkgName, R.layout.thief_icon);
						icon.setImageViewBitmap(R.id.icon, DisplayUtil.drawableToBitmap(logo));
						rv.addView(R.id.apps, icon);
					} catch (PackageManager.NameNotFoundException e) {
						Log.e("notification", Log.getStackTraceString(e));
					}
				}
				b.setContent(rv);
				// The list for BackgroundDataActivity puts the picked apps first, then every other
				// non-whitelisted app by background bytes, largest first. Removing the picked ones
				// from flows keeps them from appearing twice.
				List<FlowData> datasAll = new ArrayList<FlowData>(flows.size());

				for (int i = 0; i < ret.size(); i++) {
					if (flows.remove(ret.get(i))) {
						datasAll.add(ret.get(i));
					}
				}
				List<FlowData> notifyBig = new ArrayList<FlowData>(flows);
				Collections.sort(notifyBig, new Comparator<FlowData>() {

					@Override
					public int compare(FlowData lhs, FlowData rhs) {
						if (lhs.getBackgroundBytes() == rhs.getBackgroundBytes()) {
							return 0;
						} else if (lhs.getBackgroundBytes() > rhs.getBackgroundBytes()) {
							return -1;
						} else {
							return 1;
						}
					}

				});
				if (notifyBig != null && notifyBig.size() > 0) {
					for (FlowData all : notifyBig) {
						if (!NetStatusCache.getInstance().isWhiteList(all.uid)) {
							datasAll.add(all);
						}
					}
				}
				Intent intent = BackgroundDataActivity.createIntent(GApplication.instance, datasAll, 1, 1);
				intent.putExtra("feature", 1);

				// FLAG_CANCEL_CURRENT replaces any earlier intent under this id, so a tap opens
				// this alert's list.
				PendingIntent contentIntent = Notifications.getInstance(GApplication.instance).createPendingIntent(
						Notifications.PendingFor.PendingIntent_For_Activity,
						intent, PendingIntent.FLAG_CANCEL_CURRENT, Notifications.ID_BIG_THIEVES);

				Notifications.getInstance(GApplication.instance).show(contentIntent, b, false, true,
						Notifications.ID_BIG_THIEVES);
				new NotifyReport().setType((byte) 1).setAction((byte) 1).report();
			}
		}

	}

}
