package cn.telmelin.com.telmelin.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.cmcm.flowmonitor_cn.R;

/**
 * 通知栏的统一入口：建通知、包装点击意图、显示与清除。
 * 每个通知的点击意图都带上通知id，打开的页面用 handleIntent 处理一次。
 */
public class Notifications {

	/** 常驻状态栏通知 */
	public static final int ID_STATUS = 1;
	/** 后台偷跑流量提醒 */
	public static final int ID_BIG_THIEVES = 2;
	/** 提醒打开流量防火墙(VPN) */
	public static final int ID_REMIND_VPN = 3;
	/** clear 传入它时清除本应用的全部通知 */
	public static final int CLEAR_ACTION = -1;

	static final String EXTRA_NOTIFY_ID = ":notify_id";
	static final String EXTRA_HANDLED = ":notify_handled";

	private static final String CHANNEL_STATUS = "status";
	private static final String CHANNEL_ALERT = "alert";

	public enum PendingFor {
		PendingIntent_For_Activity, PendingIntent_For_Broadcast
	}

	private static Notifications instance;

	private final Context context;
	private final NotificationManager manager;

	public static synchronized Notifications getInstance(Context context) {
		if (instance == null) {
			instance = new Notifications(context.getApplicationContext());
		}
		return instance;
	}

	private Notifications(Context context) {
		this.context = context;
		manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// 常驻通知每秒刷新，用低重要度的渠道，不发声
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_STATUS,
					context.getString(R.string.notify_channel_status), NotificationManager.IMPORTANCE_LOW));
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ALERT,
					context.getString(R.string.notify_channel_alert), NotificationManager.IMPORTANCE_DEFAULT));
		}
	}

	public NotificationCompat.Builder createBuilder(int smallIcon, String title, String text) {
		return new NotificationCompat.Builder(context, CHANNEL_ALERT)
				.setSmallIcon(smallIcon)
				.setContentTitle(title)
				.setContentText(text)
				.setWhen(System.currentTimeMillis());
	}

	/**
	 * The intent carries the notification id; the id is also the request code, so each
	 * notification keeps its own PendingIntent.
	 */
	public PendingIntent createPendingIntent(PendingFor pendingFor, Intent intent, int flags, int id) {
		intent.putExtra(EXTRA_NOTIFY_ID, id);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		if (pendingFor == PendingFor.PendingIntent_For_Broadcast) {
			return PendingIntent.getBroadcast(context, id, intent, flags);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return PendingIntent.getActivity(context, id, intent, flags);
	}

	/**
	 * An ongoing notification stays until cleared and alerts only once; an auto-cancel one goes
	 * away when tapped.
	 */
	public void show(PendingIntent contentIntent, NotificationCompat.Builder builder,
			boolean ongoing, boolean autoCancel, int id) {
		builder.setContentIntent(contentIntent)
				.setOngoing(ongoing)
				.setOnlyAlertOnce(ongoing)
				.setAutoCancel(autoCancel)
				.setChannelId(ongoing ? CHANNEL_STATUS : CHANNEL_ALERT);
		manager.notify(id, builder.build());
	}

	public void clear(int id) {
		if (id == CLEAR_ACTION) {
			manager.cancelAll();
		} else {
			manager.cancel(id);
		}
	}

	/**
	 * Takes in a launch intent once: a tap on one of the alerts clears that alert. Returns false
	 * when this intent was already handled (e.g. the screen resumes again), true otherwise.
	 */
	public boolean handleIntent(Intent intent) {
		if (intent == null || intent.getBooleanExtra(EXTRA_HANDLED, false)) {
			return false;
		}
		intent.putExtra(EXTRA_HANDLED, true);
		int id = intent.getIntExtra(EXTRA_NOTIFY_ID, 0);
		if (id != 0 && id != ID_STATUS) {
			manager.cancel(id);
		}
		return true;
	}
}
