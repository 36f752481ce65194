package cn.telmelin.com.telmelin;

import android.view.KeyEvent;
import android.view.View;

class MenuKeyListener implements android.view.View.OnKeyListener {

    private long            lastMenuKeyTime;
    final MainActivity activity;

    MenuKeyListener(MainActivity mainactivity) {
        activity = mainactivity;
        lastMenuKeyTime = 0L;
    }

    public boolean onKey(View view, int i, KeyEvent keyevent) {
        boolean flag = false;
        long l = System.currentTimeMillis();
        // 82 is the Menu key code and action 0 is key-down.
        if(i == 82 && keyevent.getAction() == 0) {
            //Key is Menu.
            if((lastMenuKeyTime == 0L || l - lastMenuKeyTime > 200L ) && activity.menuPopup.isShowing())
                activity.menuPopup.dismiss();
            // Stored on every press, so a repeat within 200 ms never dismisses the popup.
            lastMenuKeyTime = l;
            flag = true;
        } else
        if(i == 4 && keyevent.getAction() == 0 && activity.menuPopup.isShowing()) {
            //Key is Back.
            activity.menuPopup.dismiss();
            // Returning false leaves Back unconsumed, so it still goes on after the popup closes.
            flag = false;
        }
        return flag;
    }
}
