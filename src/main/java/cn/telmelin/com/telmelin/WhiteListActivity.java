/*
 * Lists the apps whose uids NetStatusCache marks as white-listed, drawn from the per-app records
 * in LocalStorage, and lets the adapter remove one. Removing an app clears the flag on both the
 * record and the cache. It then tells TestService, passing the app's current Wi-Fi and mobile
 * switches, and drops the row.
 */
package cn.telmelin.com.telmelin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import cn.telmelin.com.telmelin.bean.AppNetWorkData;
import cn.telmelin.com.telmelin.service.TestService;
import cn.telmelin.com.telmelin.service.speedtest.NetStatusCache;
import cn.telmelin.com.telmelin.storage.LocalStorage;
import cn.telmelin.com.telmelin.ui.WhiteListAdapter;

import com.cmcm.flowmonitor_cn.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 信任的应用 (白名单); 移除后应用回到防火墙和提醒里.
 */
public class WhiteListActivity extends BaseActivity {

    ListView listView;
    WhiteListAdapter adapter;

    public static void start(Context context) {
        context.startActivity(new Intent(context, WhiteListActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_white_list);
        initViews();
    }

    @Override
    protected void initViews() {
        super.initViews();
        setTitleText(getString(R.string.fw_white_list_title));
        listView = (ListView) findViewById(R.id.listview);
        // With no white-listed apps the list view shows the fw_empty view in place of rows.
        listView.setEmptyView(findViewById(R.id.fw_empty));
        adapter = new WhiteListAdapter(this, loadWhiteList());
        listView.setAdapter(adapter);
    }

    /**
     * Membership comes from the cache's answer for each uid, not from the record's own white_list
     * field.
     */
    private List<AppNetWorkData> loadWhiteList() {
        List<AppNetWorkData> list = new ArrayList<AppNetWorkData>();
        for (AppNetWorkData data : LocalStorage.getInstance().getAppNetWorkDataList()) {
            if (NetStatusCache.getInstance().isWhiteList(data.uid)) {
                list.add(data);
            }
        }
        return list;
    }

    /** 移出白名单并保存 */
    public void remove(AppNetWorkData data) {
        data.setWhiteList(false);
        NetStatusCache.getInstance().setWhiteList(data.uid, false);
        // Sends the app's own Wi-Fi and mobile settings with the flag off, so the app goes back
        // under those switches.
        TestService.startWhitelistUpdate(this, data.isWifiNetWork(), data.isMobNetWork(), false, data.uid);
        // Without an equals override in AppNetWorkData, removal matches by identity, so data must
        // be the instance the adapter holds.
        adapter.getDataList().remove(data);
        adapter.notifyDataSetChanged();
    }
}
