/*
 * Holds the child views of one FireWallDataAdapter row; SwitchClickListener reads switchBtn and
 * flow from it when clicked.
 */
package cn.telmelin.com.telmelin.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.telmelin.com.telmelin.loadicon.LoadApkImageView;

/**
 * FireWallDataAdapter 一行的控件.
 */
class ItemViewHolder {
    TextView name;
    TextView flow;
    LoadApkImageView icon;
    ImageView switchBtn;
    View line;
    View interval;
    View leftLayout;
    View offlineGameTag;
}
