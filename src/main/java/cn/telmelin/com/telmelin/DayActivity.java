/*
 * Lists today's per-app usage in a FlowAdapter in the DAY view, with its month, start date and end
 * date all taken from today's date key. The query runs on an AsyncTask's background thread, and
 * the sorted result reaches the adapter on the UI thread. initViews has to run before execute,
 * because onPostExecute uses the adapter it creates.
 */
package cn.telmelin.com.telmelin;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ListView;

import cn.telmelin.com.telmelin.loadicon.LoadApkImageView;
import cn.telmelin.com.telmelin.storage.LocalStorage;
import cn.telmelin.com.telmelin.ui.FlowAdapter;
import cn.telmelin.com.telmelin.util.CommonUtil;

import com.cmcm.flowmonitor_cn.R;

import java.util.Calendar;
import java.util.List;

/**
 * Today's usage per app, in the month screen's list: largest first, the installed apps at zero when
 * nothing was used yet. A row opens the app's data for today.
 */
public class DayActivity extends BaseActivity {

    /**
     * Created in initViews and filled once by the load started in onCreate.
     */
    FlowAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_month);
        initViews();
        setTitleText(getString(R.string.today_useds));
        new AsyncTask<Void, Void, List>() {
            @Override
            protected List doInBackground(Void... params) {
                return LocalStorage.getInstance().queryTodayFlows();
            }

            @Override
            protected void onPostExecute(List flows) {
                List list = CommonUtil.sortFlows(flows);
                // An empty result falls back to the installed apps, so the list is not blank
                // before any usage has been stored.
                if (list.size() == 0) {
                    list.addAll(CommonUtil.getInstalledApps());
                }
                adapter.setDataList(list);
                adapter.notifyDataSetChanged();
            }
        }.execute();
    }

    @Override
    protected void initViews() {
        super.initViews();
        int today = CommonUtil.toDateKey(Calendar.getInstance());
        adapter = new FlowAdapter(this, FlowAdapter.ViewType.DAY);
        adapter.setMonth(CommonUtil.getMonth(today));
        adapter.setStartDate(today);
        adapter.setEndDate(today);
        // The flag is static, so this turns icon loading back on for every LoadApkImageView, not
        // only this list.
        LoadApkImageView.loadingDisabled = false;
        ((ListView) findViewById(R.id.month_listview)).setAdapter(adapter);
    }

    @Override
    protected String getPageName() {
        return "Day_View";
    }

    public static void start(Context ctx, int source) {
        Intent intent = new Intent(ctx, DayActivity.class);
        intent.putExtra(":source", source);
        ctx.startActivity(intent);
    }
}
