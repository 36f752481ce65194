package cn.telmelin.com.telmelin;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cmcm.flowmonitor_cn.R;

/**
 * The title bar of BaseActivity and EventBaseFragmentActivity screens: a back_layout (the back
 * control) holding a title text. A screen whose layout has its own back_layout keeps it; any other
 * layout is put below the bar of bus_title_bar.
 */
final class TitleBar {

    private TitleBar() {
    }

    static View wrap(Activity activity, int layoutResID) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View bar = inflater.inflate(R.layout.bus_title_bar, null);
        ViewGroup content = (ViewGroup) bar.findViewById(R.id.bus_content);
        View screen = inflater.inflate(layoutResID, content, false);
        if (screen.findViewById(R.id.back_layout) != null) {
            return screen;
        }
        content.addView(screen);
        return bar;
    }

    /** Shows text in the bar's title, if the screen has one, and as the window title. */
    static void setTitle(Activity activity, CharSequence text) {
        View title = activity.findViewById(R.id.title);
        if (title instanceof TextView) {
            ((TextView) title).setText(text);
        }
        activity.setTitle(text);
    }
}
