package cn.telmelin.com.telmelin.ui;

import android.widget.TextView;

import cn.telmelin.com.telmelin.loadicon.LoadApkImageView;

/**
 * Views of one FlowAdapter row, kept in the row's tag.
 */
class FlowItemViewHolder {
    LoadApkImageView icon;
    TextView name;
    TextView foreSize;
    TextView backSize;
    TextView flow;
}
