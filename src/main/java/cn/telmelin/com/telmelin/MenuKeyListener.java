/*
 * Lets the Menu and Back keys close the main page's menu popup. A Menu key-down is always
 * consumed; a Back key-down never is.
 */
package cn.telmelin.com.telmelin;

import android.view.KeyEvent;
import android.view.View;

class MenuKeyListener implements android.view.View.OnKeyListener {

    /**
     * Time of the last Menu key-down in ms; 0 means there has been none yet.
     */
    private long            lastMenuKeyTime;
    final MainActivity activity;

    MenuKeyListener(MainActivity activity) {
        this.activity = activity;
        lastMenuKeyTime = 0L;
    }

    public boolean onKey(View view, int keyCode, KeyEvent event) {
        boolean consumed = false;
        long now = System.currentTimeMillis();
        if(keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN) {
            //Key is Menu.
            if((lastMenuKeyTime == 0L || now - lastMenuKeyTime > 200L ) && activity.menuPopup.isShowing())
                activity.menuPopup.dismiss();
            // This is updated on every Menu press, so a press within 200 ms of the last one cannot
            // dismiss. With presses at 0, 150 and 400 ms, only the first and third can close the
            // popup.
            lastMenuKeyTime = now;
            consumed = true;
        } else
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && activity.menuPopup.isShowing()) {
            //Key is Back.
            activity.menuPopup.dismiss();
            // False lets Back go on to the activity after the popup closes.
            consumed = false;
        }
        return consumed;
    }
}
