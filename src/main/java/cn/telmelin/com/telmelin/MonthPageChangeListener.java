package cn.telmelin.com.telmelin;

import android.support.v4.view.ViewPager;

class MonthPageChangeListener implements ViewPager.OnPageChangeListener  {

    final MonthActivity activity;

    MonthPageChangeListener(MonthActivity activity) {
        this.activity = activity;
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Only records the page; loading waits for onPageScrollStateChanged(SCROLL_STATE_IDLE), so a run of selections triggers one query.
     */
    public void onPageSelected(int position) {
        activity.loadingMore = true;
        activity.pageIndex = position;
    }

    /**
     * Loads once per recorded page: loadingMore is cleared afterwards, so repeated idle calls do
     * nothing.
     */
    public void onPageScrollStateChanged(int state) {
        // Reload the data once the pager has settled on a new page.
        if(state == ViewPager.SCROLL_STATE_IDLE && activity.loadingMore)
        {
            int month = activity.pagerAdapter.getMonth(activity.pageIndex);
            int startDate = activity.pagerAdapter.getStartDate(activity.pageIndex);
            int endDate = activity.pagerAdapter.getEndDate(activity.pageIndex);
            // With no adapter yet, the month range is still loaded.
            if(activity.adapter != null)
            {
                activity.adapter.setMonth(month);
                activity.adapter.setStartDate(startDate);
                activity.adapter.setEndDate(endDate);
            }
            activity.loadTrafficByMonth(startDate, endDate);
            activity.loadingMore = false;
        }
    }
}
