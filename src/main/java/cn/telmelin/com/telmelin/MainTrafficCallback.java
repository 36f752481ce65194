/*
 * Passes a network level change to the main activity's signal icon, but only while the app is in
 * the foreground. Changes that arrive in the background are dropped.
 */
package cn.telmelin.com.telmelin;

import cn.telmelin.com.telmelin.util.TrafficCallback;

class MainTrafficCallback implements TrafficCallback {

    final MainActivity activity;

    MainTrafficCallback(MainActivity activity) {
        this.activity = activity;
    }

    public void onNetworkChanged(int level) {
        if(GApplication.isForeground())
            activity.setSignalIcon(level, false);
    }
}
