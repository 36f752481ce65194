package cn.telmelin.com.telmelin.ui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.telmelin.com.telmelin.MonthAppDataActivity;
import cn.telmelin.com.telmelin.util.CommonUtil;

import com.cmcm.flowmonitor_cn.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The month screen's header pages: one per billing cycle, oldest first, each with its date range
 * and mobile bytes. A page's month key is the date key (yyyyMMdd) its cycle starts on.
 */
public class MonthPagerAdapter extends PagerAdapter {

    private final Context context;
    private final List<Integer> monthKeys = new ArrayList<Integer>();
    private final List<Long> totals = new ArrayList<Long>();
    private ViewPager viewPager;

    public MonthPagerAdapter(Context context) {
        this.context = context;
    }

    /** Month key -> mobile bytes of that cycle, in any order. */
    public void setData(Map items) {
        monthKeys.clear();
        totals.clear();
        for (Object key : items.keySet()) {
            monthKeys.add((Integer) key);
        }
        Collections.sort(monthKeys);
        for (Integer key : monthKeys) {
            totals.add((Long) items.get(key));
        }
    }

    /** The pager the pages' arrows move. */
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    /** The newest cycle's page; -1 without pages. */
    public int getLastPosition() {
        return monthKeys.size() - 1;
    }

    public int getStartDate(int position) {
        return monthKeys.get(position);
    }

    public int getEndDate(int position) {
        return CommonUtil.getCycleOf(monthKeys.get(position)).end;
    }

    /** Month (1..12) the page's cycle starts in. */
    public int getMonth(int position) {
        return CommonUtil.getMonth(monthKeys.get(position));
    }

    @Override
    public int getCount() {
        return monthKeys.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /** Pages are rebuilt on notifyDataSetChanged, since the data under a position may have changed. */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View page = LayoutInflater.from(context).inflate(R.layout.month_pager_page, container, false);
        ((TextView) page.findViewById(R.id.page_range)).setText(
                MonthAppDataActivity.formatMonth(getStartDate(position)) + " - "
                        + MonthAppDataActivity.formatMonth(getEndDate(position)));
        ((TextView) page.findViewById(R.id.page_total)).setText(CommonUtil.formatSize(totals.get(position)));
        bindArrow(page.findViewById(R.id.page_prev), position - 1);
        bindArrow(page.findViewById(R.id.page_next), position + 1);
        container.addView(page);
        return page;
    }

    private void bindArrow(View arrow, final int target) {
        if (target < 0 || target >= getCount()) {
            arrow.setVisibility(View.INVISIBLE);
            return;
        }
        arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewPager != null) {
                    viewPager.setCurrentItem(target, true);
                }
            }
        });
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
