package cn.telmelin.com.telmelin.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import cn.telmelin.com.telmelin.bean.NET_STATUS;

import eventbus.core.EventBus;
import eventbus.core.model.Event;
import eventbus.core.model.EventTag;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Network state as the system reports it, event posting on the project's bus, and latency.
 */
public class NetworkUtil {

    /** WIFI or MOBILE for a connected network of that kind (other kinds count as WIFI), else NO. */
    public static NET_STATUS getNetStatus(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected()) {
            return NET_STATUS.NO;
        }
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? NET_STATUS.MOBILE : NET_STATUS.WIFI;
    }

    private static NetworkInfo activeNetwork(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** TelephonyManager.NETWORK_TYPE_* of the active mobile network; UNKNOWN otherwise. */
    public static int getMobileNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return info.getSubtype();
        }
        return TelephonyManager.NETWORK_TYPE_UNKNOWN;
    }

    /** Posts on the bus; an event without a tag goes on the ui tag. */
    public static void postEvent(Event event) {
        if (event == null) {
            return;
        }
        if (event.getTag() == null) {
            event.setTag(new EventTag(EventTag.UI));
        }
        EventBus.getInstance().post(event);
    }

    /**
     * Mean time in ms for an HTTP HEAD request to answer, over the urls that answer; -1 when none
     * does.
     */
    public static long measureLatency(String[] urls) {
        long sum = 0;
        int count = 0;
        for (String url : urls) {
            HttpURLConnection conn = null;
            try {
                long start = System.currentTimeMillis();
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("HEAD");
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);
                conn.setUseCaches(false);
                conn.getResponseCode();
                sum += System.currentTimeMillis() - start;
                count++;
            } catch (Exception e) {
                LogUtil.log("latency", url + ": " + e);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        return count == 0 ? -1 : sum / count;
    }
}
