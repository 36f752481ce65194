/*
 * Opens FireWallDataAdapter's whitelist dialog for a tapped row. It hands over the row's data,
 * switch button, flow text and position, the same values that BlockClickListener takes to update
 * the row.
 */
package cn.telmelin.com.telmelin.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.telmelin.com.telmelin.bean.AppNetWorkData;

/**
 * 点行: 打开带"禁止"和"信任"的白名单对话框.
 */
class ItemClickListener implements View.OnClickListener {

    final FireWallDataAdapter adapter;
    final AppNetWorkData data;
    final ImageView switchBtn;
    final TextView flowTxt;
    final int position;

    ItemClickListener(FireWallDataAdapter adapter, AppNetWorkData data, ImageView switchBtn, TextView flowTxt,
                      int position) {
        this.adapter = adapter;
        this.data = data;
        this.switchBtn = switchBtn;
        this.flowTxt = flowTxt;
        this.position = position;
    }

    public void onClick(View view) {
        adapter.showWhitelistDialog(data, switchBtn, flowTxt, position);
    }
}
