package cn.telmelin.com.telmelin;

import android.widget.AbsListView;

import cn.telmelin.com.telmelin.loadicon.LoadApkImageView;

class MainListScrollListener implements android.widget.AbsListView.OnScrollListener {

    final MainActivity activity;

    MainListScrollListener(MainActivity activity) {
        this.activity = activity;
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Icons are only loaded while the list is idle.
        switch(scrollState) {
            // The refresh lets rows passed over while scrolling load their icons.
            case SCROLL_STATE_IDLE:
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
