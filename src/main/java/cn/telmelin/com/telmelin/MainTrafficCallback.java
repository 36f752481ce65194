package cn.telmelin.com.telmelin;

import cn.telmelin.com.telmelin.util.TrafficCallback;

class MainTrafficCallback implements TrafficCallback {

    final MainActivity activity;

    MainTrafficCallback(MainActivity mainactivity) {
        activity = mainactivity;
    }

    public void onNetworkChanged(int i) {
        // Signal changes that arrive while the app is in the background are dropped.
        if(GApplication.isForeground())
            activity.setSignalIcon(i, false);
    }
}
