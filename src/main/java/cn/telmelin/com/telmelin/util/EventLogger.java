package cn.telmelin.com.telmelin.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Records named lifecycle events: each is logged and counted in the "events" preferences.
 */
public class EventLogger {

    public static void log(Context context, String event) {
        LogUtil.log("event", event);
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences("events", Context.MODE_PRIVATE);
        sp.edit().putInt(event, sp.getInt(event, 0) + 1).apply();
    }
}
