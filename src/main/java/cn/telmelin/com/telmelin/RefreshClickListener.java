/*
 * Toggles the main page's menu through toggleMenu() on each click of its view, and does nothing
 * else.
 */
package cn.telmelin.com.telmelin;

import android.view.View;

class RefreshClickListener implements android.view.View.OnClickListener {

    final MainActivity activity;

    RefreshClickListener(MainActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        activity.toggleMenu();
    }
}
