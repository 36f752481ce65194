/*
 * Handles the block button of FireWallDataAdapter's whitelist dialog. It always closes the
 * adapter's dialog first, then asks the adapter to toggle the row's mobile switch, passing the
 * row's position and views so they can be updated.
 */
package cn.telmelin.com.telmelin.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.telmelin.com.telmelin.bean.AppNetWorkData;

/**
 * 对话框里的"禁止": 还能用移动网络的应用关掉开关, 已禁止的只关对话框.
 */
class BlockClickListener implements View.OnClickListener {

    final FireWallDataAdapter adapter;
    final AppNetWorkData data;
    final ImageView switchBtn;
    final TextView flowTxt;
    final int position;

    BlockClickListener(FireWallDataAdapter adapter, AppNetWorkData data, ImageView switchBtn, TextView flowTxt,
                       int position) {
        this.adapter = adapter;
        this.data = data;
        this.switchBtn = switchBtn;
        this.flowTxt = flowTxt;
        this.position = position;
    }

    public void onClick(View view) {
        adapter.dialog.dismiss();
        // Only mob_switch 1 leads to a toggle; any other value just closes the dialog.
        if (data.mob_switch == 1) {
            adapter.requestToggle(position, switchBtn, flowTxt);
        }
    }
}
