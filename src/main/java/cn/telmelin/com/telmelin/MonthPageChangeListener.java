package cn.telmelin.com.telmelin;

import android.support.v4.view.ViewPager;

class MonthPageChangeListener implements ViewPager.OnPageChangeListener  {

    final MonthActivity activity;

    MonthPageChangeListener(MonthActivity monthactivity) {
        activity = monthactivity;
    }

    public void onPageScrolled(int i, float f, int j) {
    }

    /**
     * Only records the page; loading waits for onPageScrollStateChanged(0), so a run of selections triggers one query.
     */
    public void onPageSelected(int i) {
        activity.loadingMore = true;
        activity.pageIndex = i;
    }

    /**
     * Loads once per recorded page: loadingMore is cleared afterwards, so repeated calls with 0 do
     * nothing.
     */
    public void onPageScrollStateChanged(int i) {
        // Reload the data once the pager has settled on a new page.
        if(i == 0 && activity.loadingMore)
        {
            int j = activity.pagerAdapter.getMonth(activity.pageIndex);
            int k = activity.pagerAdapter.getStartDate(activity.pageIndex);
            int l = activity.pagerAdapter.getEndDate(activity.pageIndex);
            // With no adapter yet, the month range is still loaded.
            if(activity.adapter != null)
            {
                activity.adapter.setMonth(j);
                activity.adapter.setStartDate(k);
                activity.adapter.setEndDate(l);
            }
            activity.loadTrafficByMonth(k, l);
            activity.loadingMore = false;
        }
    }
}
