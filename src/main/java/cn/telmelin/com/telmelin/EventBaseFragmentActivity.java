package cn.telmelin.com.telmelin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.telmelin.com.telmelin.service.TestService;
import cn.telmelin.com.telmelin.util.EventLogger;

import com.cmcm.flowmonitor_cn.R;

import eventbus.core.EventBus;
import eventbus.core.model.Event;

/**
 * Base of the screens that show live data (MainActivity, SpeedTestActivity). From creation to
 * destruction the screen is subscribed to the bus's ui tag (TestService.uiTag) and gets each event
 * in onEvent on its UI thread. With shouldShowActionBar the title goes to the action bar;
 * otherwise the screen gets TitleBar's bar, whose back control calls onBack.
 */
public abstract class EventBaseFragmentActivity extends Activity {

    private final EventBus.Subscriber subscriber = new EventBus.Subscriber() {
        @Override
        public void onEvent(Event event) {
            if (!isFinishing()) {
                EventBaseFragmentActivity.this.onEvent(event);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!shouldShowActionBar()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        EventBus.getInstance().register(TestService.uiTag, subscriber);
    }

    @Override
    public void setContentView(int layoutResID) {
        if (shouldShowActionBar()) {
            super.setContentView(layoutResID);
        } else {
            super.setContentView(TitleBar.wrap(this, layoutResID));
        }
    }

    /**
     * Binds the title bar; subclasses call it after setContentView and then look up their views.
     */
    protected void initView() {
        View back = findViewById(R.id.back_layout);
        if (back != null) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBack();
                }
            });
        }
        View menu = findViewById(R.id.bus_menu);
        if (menu != null) {
            menu.setVisibility(hasMenuButton() ? View.VISIBLE : View.GONE);
            menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openOptionsMenu();
                }
            });
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onViewsReady();
    }

    /** Called once onCreate has finished, with all views in place. */
    protected void onViewsReady() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        reportEvent(getPageName());
    }

    @Override
    protected void onDestroy() {
        EventBus.getInstance().unregister(subscriber);
        super.onDestroy();
    }

    protected boolean shouldShowActionBar() {
        return false;
    }

    /** Whether the title bar shows a menu button, which opens the options menu. */
    protected boolean hasMenuButton() {
        return false;
    }

    /** What the title bar's back control does. */
    protected void onBack() {
        finish();
    }

    protected void setTitleText(String text) {
        TitleBar.setTitle(this, text);
    }

    protected String getPageName() {
        return getClass().getSimpleName();
    }

    protected void setStatusBarTranslucent(boolean translucent) {
        if (translucent) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /** An event of the ui tag, on the UI thread. */
    protected void onEvent(Event event) {
        onEventMessage(event);
    }

    /** Screens that do not override onEvent get each event here. */
    protected void onEventMessage(Event event) {
    }

    protected void reportEvent(String name) {
        EventLogger.log(this, name);
    }

    /** A click, recorded with the page it happened on. */
    protected void reportClick(String name) {
        EventLogger.log(this, getPageName() + ":" + name);
    }

    /** Where the screen is opened from, read back as the ":source" extra. */
    protected static void putSource(Intent intent, int source) {
        intent.putExtra(":source", source);
    }
}
