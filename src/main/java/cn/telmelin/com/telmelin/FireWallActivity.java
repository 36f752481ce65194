/*
 * Builds one row per app from the FlowData list carried as an intent extra, merges it with the
 * stored per-app rows and shows the result in a FireWallDataAdapter. intent packs the flows with
 * the mode and source, and initViews reads them back and orders them through buildRows. The
 * adapter gets this screen as its switch listener, and onSwitchChanged recomputes where each
 * section ends. Subclasses change the title and the flow display through getTitleId and
 * isShowFlow.
 */
package cn.telmelin.com.telmelin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import cn.telmelin.com.telmelin.bean.AppNetWorkData;
import cn.telmelin.com.telmelin.bean.FlowData;
import cn.telmelin.com.telmelin.service.speedtest.NetStatusCache;
import cn.telmelin.com.telmelin.storage.AppInfoStore;
import cn.telmelin.com.telmelin.storage.LocalStorage;
import cn.telmelin.com.telmelin.ui.FireWallDataAdapter;
import cn.telmelin.com.telmelin.ui.OnSwitchChangedListener;

import com.cmcm.flowmonitor_cn.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 联网防火墙: 给定应用的移动网络开关和本月流量. 开关要 VPN, VPN 没开时先请求, 开了之后
 * toggleSwitch 完成那次开关.
 */
public class FireWallActivity extends BaseActivity implements OnSwitchChangedListener {

    static final String EXTRA_FLOWS = "_flows";
    static final String EXTRA_MODE = "_mode";

    ListView listView;
    FireWallDataAdapter adapter;

    public static void start(Context context, List flows, int source) {
        context.startActivity(intent(context, FireWallActivity.class, flows, 2, source));
    }

    static Intent intent(Context context, Class<?> screen, List flows, int mode, int source) {
        Intent intent = new Intent(context, screen);
        // Copying into a new ArrayList makes the extra Serializable whatever List type the caller
        // passes, and a null list becomes an empty one.
        intent.putExtra(EXTRA_FLOWS, new ArrayList(flows == null ? new ArrayList() : flows));
        intent.putExtra(EXTRA_MODE, mode);
        EventBaseFragmentActivity.putSource(intent, source);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firewall);
        initViews();
    }

    @Override
    protected void initViews() {
        super.initViews();
        setTitleText(getString(getTitleId()));
        // A missing mode extra defaults to 2, the same mode start uses.
        int mode = getIntent().getIntExtra(EXTRA_MODE, 2);
        listView = (ListView) findViewById(R.id.listview);
        adapter = new FireWallDataAdapter(this, buildRows(readFlows(getIntent())), mode);
        adapter.setActivity(this);
        adapter.setListener(this);
        adapter.setShowFlow(isShowFlow(mode));
        listView.setAdapter(adapter);
    }

    protected int getTitleId() {
        return R.string.fw_firewall_title;
    }

    /** 防火墙列表行上显示开关状态 (已禁止), 不只是流量 */
    protected boolean isShowFlow(int mode) {
        return false;
    }

    /** 从请求 VPN 回来: VPN 开着时完成记下的那次开关 */
    @Override
    protected void toggleSwitch(boolean toggle) {
        if (toggle) {
            adapter.toggleSwitch();
        }
    }

    @Override
    public void onSwitchChanged() {
        // isBottom depends on each row's neighbours, so it is recomputed over the adapter's
        // current list before the list is redrawn.
        markSections(adapter.getDataList());
        adapter.notifyDataSetChanged();
    }

    static List<FlowData> readFlows(Intent intent) {
        Serializable flows = intent.getSerializableExtra(EXTRA_FLOWS);
        // A missing extra, or a value that is not a List, gives an empty list rather than null.
        return flows instanceof List ? (List<FlowData>) flows : new ArrayList<FlowData>();
    }

    /**
     * 每个 uid 一行, 信任的应用 (白名单) 和本应用不列. 规则取 NetStatusCache; 能用移动网络的在前
     * (section 0), 已禁止的在后 (section 1), 各按后台流量从大到小.
     */
    static ArrayList<AppNetWorkData> buildRows(List<FlowData> flows) {
        NetStatusCache cache = NetStatusCache.getInstance();
        Map<Integer, AppNetWorkData> rows = new LinkedHashMap<Integer, AppNetWorkData>();
        Map<Integer, AppNetWorkData> stored = new HashMap<Integer, AppNetWorkData>();
        // Stored rows are indexed by uid so that an app's saved row object and its pkg are reused;
        // if a uid appears twice in storage, the later row wins.
        for (AppNetWorkData data : LocalStorage.getInstance().getAppNetWorkDataList()) {
            stored.put(data.uid, data);
        }
        for (FlowData flow : flows) {
            // Uids of 0 and below are skipped as well.
            if (flow.uid <= 0 || flow.uid == GApplication.appUid || cache.isWhiteList(flow.uid)) {
                continue;
            }
            // Several flows with the same uid add into one row; only the first of them sets the
            // row up.
            AppNetWorkData row = rows.get(flow.uid);
            if (row == null) {
                row = stored.get(flow.uid);
                if (row == null) {
                    row = new AppNetWorkData();
                    row.uid = flow.uid;
                }
                // pkg comes from the stored row first, then from the flow, then from
                // AppInfoStore's lookup by uid.
                if (row.pkg == null) {
                    row.pkg = flow.pkg != null ? flow.pkg : AppInfoStore.getInstance().getPackageName(flow.uid);
                }
                // The rule is always taken from NetStatusCache, overriding the stored row's value.
                // The sums restart at 0 so that a reused stored row does not add onto old totals.
                row.setMobNetWork(cache.isMobileNetWork(flow.uid));
                row.section = row.isMobNetWork() ? 0 : 1;
                row.flowData = 0;
                row.totalFlowData = 0;
                rows.put(flow.uid, row);
            }
            // Example: two flows of one uid with 300 and 200 background bytes give flowData 500;
            // totalFlowData sums their total bytes the same way.
            row.flowData += flow.getBackgroundBytes();
            row.totalFlowData += flow.getTotalBytes();
        }
        ArrayList<AppNetWorkData> list = new ArrayList<AppNetWorkData>(rows.values());
        Collections.sort(list, new Comparator<AppNetWorkData>() {
            @Override
            public int compare(AppNetWorkData lhs, AppNetWorkData rhs) {
                if (lhs.section != rhs.section) {
                    // With sections of 0 and 1, the subtraction cannot overflow. The swapped
                    // Long.compare puts the largest background traffic first, so rows (0,100),
                    // (1,900) and (0,500) sort as (0,500), (0,100), (1,900).
                    return lhs.section - rhs.section;
                }
                return Long.compare(rhs.flowData, lhs.flowData);
            }
        });
        markSections(list);
        return list;
    }

    /** 每段 (section) 最后一行 isBottom */
    static void markSections(List list) {
        for (int i = 0; i < list.size(); i++) {
            AppNetWorkData row = (AppNetWorkData) list.get(i);
            // The last-index test comes first, so get(i + 1) is never read past the end. For
            // example, sections 0, 0, 1 mark the second and third rows as bottom.
            row.isBottom = i == list.size() - 1 || ((AppNetWorkData) list.get(i + 1)).section != row.section;
        }
    }
}
