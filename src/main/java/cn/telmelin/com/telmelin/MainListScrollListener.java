package cn.telmelin.com.telmelin;

import android.widget.AbsListView;

import cn.telmelin.com.telmelin.loadicon.LoadApkImageView;

class MainListScrollListener implements android.widget.AbsListView.OnScrollListener {

    final MainActivity activity;

    MainListScrollListener(MainActivity mainactivity) {
        activity = mainactivity;
    }

    public void onScroll(AbsListView abslistview, int i, int j, int k) {
    }

    public void onScrollStateChanged(AbsListView abslistview, int i) {
        // Icons are only loaded while the list is idle.
        switch(i) {
            // 0 is the idle scroll state; the refresh lets rows passed over while scrolling load
            // their icons.
            case 0:
                LoadApkImageView.loadingDisabled = false;
                activity.speedAdapter.notifyDataSetChanged();
                break;
            // Both touch scrolling and flinging pause icon loading.
            default:
                LoadApkImageView.loadingDisabled = true;
                break;
        }
    }
}
