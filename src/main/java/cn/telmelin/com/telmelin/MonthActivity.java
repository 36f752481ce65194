/*
 * Shows mobile data use month by month: a pager of months in the list header and a per-app usage
 * list below it. `initTitle` starts `MonthAppLoadTask`, and `groupByMonth` sums traffic records
 * into a month-keyed map. `showData` loads that map into the pager and selects the page at
 * `getLastPosition`. It then fetches per-app usage for that page's date range through
 * `DayFlowLoadTask`. With no records, it shows the current month at 0 bytes and the installed apps
 * instead. `mergeByUid` and `mergeWithInstalledApps` fold per-process records into one entry per
 * uid.
 */
package cn.telmelin.com.telmelin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.telmelin.com.telmelin.bean.FlowData;
import cn.telmelin.com.telmelin.bean.UidTrafficData;
import cn.telmelin.com.telmelin.loadicon.LoadApkImageView;
import cn.telmelin.com.telmelin.storage.Main_DbHelper;
import cn.telmelin.com.telmelin.ui.FlowAdapter;
import cn.telmelin.com.telmelin.ui.MonthPagerAdapter;
import cn.telmelin.com.telmelin.util.CommonUtil;

import com.cm.kinfoc.report.MonthViewReport;
import com.cmcm.flowmonitor_cn.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MonthActivity extends BaseActivity {

    /**
     * The log tag is taken from MainActivity's class name, not this one's.
     */
    private static final String logTag = MainActivity.class.getSimpleName();
    private ListView listView;
    private ViewPager monthPager;
    MonthPagerAdapter pagerAdapter;
    FlowAdapter adapter;
    int pageIndex = 0;
    private LinearLayout headerLayout = null;
    boolean loadingMore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_month);
        initViews();
        initTitle();
        new MonthViewReport().setAction(2).report();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    void loadTrafficByMonth(int begDate, int endDate) {
        // The range goes to the task as an array of two Integers, begin then end.
        new DayFlowLoadTask(this).execute(new Integer[]{begDate, endDate});
    }

    private void loadUsageAsync() {
        new MonthAppLoadTask(this).execute(new Void[0]);
    }

    Map groupByMonth(List values) {
        // Month keys are ordered by `DescendingIntComparator`, which receives this activity.
        TreeMap groups = new TreeMap(new DescendingIntComparator(this));

        for (Object o : values) {
            UidTrafficData item = (UidTrafficData) o;
            // Sums mobile bytes per month key. Two records of one month with 100 and 50 give 150.
            if (groups.containsKey(item.getMonthKey())) {//重复了
                Integer key = item.getMonthKey();
                long count = (Long) groups.get(item.getMonthKey());
                groups.put(key, count + item.mobTotal());//累加
            } else {
                groups.put(item.getMonthKey(), item.mobTotal());
            }
        }
        return groups;
    }

    void showData(Map items) {
        //显示头部
        boolean emptyRes = false;
        // The fallback key is built from `getCurrentMonth()` plus one and the current date through
        // `getMonthKey`, giving a single entry of 0 bytes.
        if (items == null || items.size() == 0) {
            int month = Main_DbHelper.getCurrentMonth() + 1;
            int curdate = Main_DbHelper.getCurrentDate();
            month = CommonUtil.getMonthKey(month, curdate);
            items = new LinkedHashMap();
            items.put(month, 0L);

            emptyRes = true;
        }
        pagerAdapter.setData(items);
        pagerAdapter.notifyDataSetChanged();

        // `getLastPosition` comes from the adapter after the new data is set, so the page is
        // selected before any list load starts.
        int pos = pagerAdapter.getLastPosition();
        monthPager.setCurrentItem(pos);
        //显示列表
        if (emptyRes) {

            // In the empty case the list shows the installed apps, and no traffic load is started.
            List list = new ArrayList();
            list.addAll(CommonUtil.getInstalledApps());

            adapter.setDataList(list);
            adapter.notifyDataSetChanged();
        } else {

            // The list is emptied first, so rows from an earlier month are not shown while the
            // async load for this month runs.
            List list = new ArrayList();
            adapter.setDataList(list);
            adapter.notifyDataSetChanged();

            // The selected page's start and end dates go both to the list adapter and to the
            // loader, so the rows and the query use one range.
            int firstMonth = pagerAdapter.getStartDate(pos);
            int lastMonth = pagerAdapter.getEndDate(pos);
            adapter.setStartDate(firstMonth);
            adapter.setEndDate(lastMonth);

            loadTrafficByMonth(firstMonth, lastMonth);
        }
    }

    @Override
    protected void initViews() {
        super.initViews();

        listView = (ListView) findViewById(R.id.month_listview);
        // The pager sits inside a list header view, so it scrolls together with the app rows.
        headerLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.main_activity_firstheader_layout, null);
        monthPager = (ViewPager) headerLayout.findViewById(R.id.month_pager);
        monthPager.setOnPageChangeListener(new MonthPageChangeListener(this));


        pagerAdapter = new MonthPagerAdapter(this);
        monthPager.setAdapter(pagerAdapter);
        pagerAdapter.setViewPager(monthPager);

        listView.addHeaderView(headerLayout);

        adapter = new FlowAdapter(this, FlowAdapter.ViewType.MONTH);
        // The static flag is shared with every `LoadApkImageView`; resetting it here lets this
        // screen's icons load.
        LoadApkImageView.loadingDisabled=false;
        listView.setAdapter(adapter);
        listView.setOnScrollListener(scrollListener);
    }

    @Override
    protected void finishActivity() {
        finish();
    }
    @Override
    protected boolean shouldShowTitle() {
        return false;
    }

    @Override
    protected String getPageName() {
        return "Month_View";
    }

    private void initTitle() {
        setTitleText(getResources().getString(R.string.this_month_useds));
        // Loading starts from `initTitle`, which `onCreate` calls after `initViews`, so both
        // adapters exist when results arrive.
        loadUsageAsync();
    }

    private AbsListView.OnScrollListener scrollListener = new MonthScrollListener(this);

    /**
     * Records sharing a uid are folded pairwise through `merge`, e.g. three process records for
     * uid 10123 become one. Results come out in HashMap order, not input order.
     */
    List mergeByUid(List list) {//根据uid合并进程
        Map uidMaps = new HashMap();
        for (Object o : list) {
            FlowData item = (FlowData) o;
            if (uidMaps.containsKey(item.uid)) {
                FlowData tempItem = (FlowData) uidMaps.get(item.uid);
                tempItem = item.merge(tempItem, item);
                uidMaps.put(item.uid, tempItem);
            } else {
                uidMaps.put(item.uid, item);
            }
        }
        List result = new ArrayList();
        result.addAll(uidMaps.values());
        return result;
    }

    /**
     * 把当前所有已安装应用包含进来
     */
    private List mergeWithInstalledApps(List list) {
        // First pass: each installed-app entry whose uid matches a merged record is replaced in
        // place by that record. Second pass: merged records whose uid matches no installed app are
        // appended at the end, so usage without an installed app still appears.
        List merged = mergeByUid(list);
        List allApps = CommonUtil.getInstalledApps();
        boolean find;

        for (Object value : merged) {
            FlowData mergedItem = (FlowData) value;
            for (int i = 0; i < allApps.size(); i++) {
                if (mergedItem.uid == ((FlowData) allApps.get(i)).uid) {
                    allApps.set(i, mergedItem);
                    break;
                }
            }
        }

        for (Object o : merged) {
            FlowData mergedItem = (FlowData) o;
            find = false;
            for (int i = 0; i < allApps.size(); i++) {
                if (mergedItem.uid == ((FlowData) allApps.get(i)).uid) {
                    find = true;
                    break;
                }
            }
            if (!find) {//没找到
                allApps.add(mergedItem);
            }
        }

        merged = allApps;
        return merged;
    }
    public static void start(Context ctx, int source){
        Intent intent=new Intent(ctx, MonthActivity.class);
        intent.putExtra(":source", source);
        ctx.startActivity(intent);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
