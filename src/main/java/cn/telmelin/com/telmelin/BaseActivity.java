package cn.telmelin.com.telmelin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;

import cn.telmelin.com.telmelin.util.EventLogger;
import cn.telmelin.com.telmelin.vpn.core.LocalVpnService;

import com.cmcm.flowmonitor_cn.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's secondary screens. Without a window title (shouldShowTitle false, the usual
 * case) the screen gets TitleBar's bar: its title is set by setTitleText and its back control calls
 * finishActivity. Each visible screen is reported under getPageName.
 */
public class BaseActivity extends Activity {

    /** Screens alive now, for dismissAll. Touched on the main thread only. */
    private static final List<BaseActivity> alive = new ArrayList<BaseActivity>();

    public static final String ACTION_START_VPN = "cn.telmelin.com.telmelin.receiver.startvpn";

    /** Set by requestVpn until the screen is back in front. */
    private boolean vpnRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!shouldShowTitle()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        alive.add(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        if (shouldShowTitle()) {
            super.setContentView(layoutResID);
        } else {
            super.setContentView(TitleBar.wrap(this, layoutResID));
        }
    }

    /**
     * Binds the title bar; subclasses call it after setContentView and then look up their views.
     */
    protected void initViews() {
        View back = findViewById(R.id.back_layout);
        if (back != null) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishActivity();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        reportEvent(getPageName());
        // Back from the VPN request: the change the user asked for goes ahead only if the VPN now
        // runs.
        if (vpnRequested) {
            vpnRequested = false;
            toggleSwitch(LocalVpnService.isRunning());
        }
    }

    @Override
    protected void onDestroy() {
        alive.remove(this);
        super.onDestroy();
    }

    protected void setTitleText(String text) {
        TitleBar.setTitle(this, text);
    }

    /** What the back control does. */
    protected void finishActivity() {
        finish();
    }

    /** True keeps the window's own title (action bar) instead of the title bar. */
    protected boolean shouldShowTitle() {
        return false;
    }

    protected String getPageName() {
        return getClass().getSimpleName();
    }

    /**
     * Called when the screen comes back after requestVpn: true if the VPN is now running, so a
     * switch that needed it can be turned; false if it is not.
     */
    protected void toggleSwitch(boolean toggle) {
    }

    /**
     * Asks for the VPN through StartVpnReceiver, which opens the VPN consent; toggleSwitch follows
     * when this screen is resumed.
     */
    public void requestVpn() {
        vpnRequested = true;
        Intent intent = new Intent(ACTION_START_VPN);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    protected void reportEvent(String name) {
        EventLogger.log(this, name);
    }

    /**
     * Closes every open dialog-styled screen (floating window), such as prompts left behind by the
     * VPN consent. Safe to call from any thread.
     */
    public static void dismissAll() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (BaseActivity activity : new ArrayList<BaseActivity>(alive)) {
                    if (activity.getWindow().isFloating() && !activity.isFinishing()) {
                        activity.finish();
                    }
                }
            }
        });
    }
}
