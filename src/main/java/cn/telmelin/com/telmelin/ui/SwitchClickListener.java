/*
 * Forwards a tap on a row's mobile switch to FireWallDataAdapter.requestToggle with the row's
 * position. The switch button and flow text are read from the row's holder at click time.
 */
package cn.telmelin.com.telmelin.ui;

import android.view.View;

/**
 * 行上的移动网络开关.
 */
class SwitchClickListener implements View.OnClickListener {

    final FireWallDataAdapter adapter;
    final int position;
    final ItemViewHolder holder;

    SwitchClickListener(FireWallDataAdapter adapter, int position, ItemViewHolder holder) {
        this.adapter = adapter;
        this.position = position;
        this.holder = holder;
    }

    public void onClick(View view) {
        adapter.requestToggle(position, holder.switchBtn, holder.flow);
    }
}
