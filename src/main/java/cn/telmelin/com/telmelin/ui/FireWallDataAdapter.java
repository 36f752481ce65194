/*
 * Lists apps' network usage rows, each with an icon, a name, a usage line and a mobile-data
 * switch. Taps reach helper listener classes. A toggle is staged by requestToggle, which keeps the
 * row's position and views in shared fields, and toggleSwitch then applies it to the row,
 * NetStatusCache, the app's mobile network state and a TestService whitelist update. The whitelist
 * dialog offers block and trust actions, and trust removes the row from the list. After each
 * toggle or trust, the optional OnSwitchChangedListener is told.
 */
package cn.telmelin.com.telmelin.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.telmelin.com.telmelin.BaseActivity;
import cn.telmelin.com.telmelin.RefreshListener;
import cn.telmelin.com.telmelin.bean.AppNetWorkData;
import cn.telmelin.com.telmelin.loadicon.LoadApkImageView;
import cn.telmelin.com.telmelin.service.TestService;
import cn.telmelin.com.telmelin.service.speedtest.NetStatusCache;
import cn.telmelin.com.telmelin.storage.AppInfoStore;
import cn.telmelin.com.telmelin.util.CommonUtil;
import cn.telmelin.com.telmelin.util.DisplayUtil;
import cn.telmelin.com.telmelin.util.LogUtil;
import cn.telmelin.com.telmelin.vpn.core.LocalVpnService;
import cn.telmelin.com.telmelin.widget.CommonDialog;

import com.cmcm.flowmonitor_cn.R;

import java.util.ArrayList;
import java.util.List;

public class FireWallDataAdapter extends BaseAdapter implements RefreshListener{
    Context context;
    List dataList = new ArrayList();
    BaseActivity activity;
    String tag;
    /**
     * Row index and views staged by requestToggle for toggleSwitch, which touches no row until
     * both views are set.
     */
    int position;
    ImageView publicImg ;
    TextView publicTxt;
    /**
     * Told after every toggle and every trust; it may stay null, and then nobody is told.
     */
    OnSwitchChangedListener listener;
    /**
     *  1：今日流量；
     *  2、3：本月流量；
     */
    private int mode = 2;
    /**
     * When true, the usage line shows the amount for the current mode in grey, and
     * updateSwitchView leaves the text alone; when false, the switch state decides the text.
     */
    private boolean showFlow = false;
    /**
     * Most recent whitelist dialog; toggleSwitch dismisses it if it is still showing.
     */
    CommonDialog dialog;

    /**
     * Defaults to mode 2, which shows the monthly labels.
     */
    public FireWallDataAdapter(Context context,List list){
        this(context,list,2);
    }


    public void setListener(OnSwitchChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public Object getItem(int position) {
        return getNetItem(position);
    }

    public FireWallDataAdapter(Context context,List list,int mode){
        this.context = context;
        this.dataList = list;
        this.mode = mode;
    }

    public void setShowFlow(boolean showFlow) {
        this.showFlow = showFlow;
    }

    public void setActivity(BaseActivity activity) {
        this.activity = activity;

    }

    public void setDataList(List dataList){
        this.dataList = dataList;
    }
    public List getDataList(){
        return this.dataList;
    }
    @Override
    public int getCount() {
        LogUtil.log("adapter","size:"+dataList.size());
        return dataList.size();
    }

    /**
     * Casts without a check, so every element of the list must be an AppNetWorkData.
     */
    public AppNetWorkData getNetItem(int position){
        return (AppNetWorkData)dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * The section value serves as the view type, so it has to be 0 or 1 to fit the two types
     * declared above, though both types inflate the same layout.
     */
    @Override
    public int getItemViewType(int position) {
        return ((AppNetWorkData)dataList.get(position)).section;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ItemViewHolder holder;
        // Views are inflated and cached in a holder only for a new row; a recycled row reuses the
        // holder from its tag.
        if(convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_network_firewall_list_item_layout, null);
            holder = new ItemViewHolder();
            holder.name = (TextView)convertView.findViewById(R.id.app_name);
            holder.flow = (TextView)convertView.findViewById(R.id.flow);
            holder.icon = (LoadApkImageView)convertView.findViewById(R.id.icon);
            holder.switchBtn = (ImageView)convertView.findViewById(R.id.switch_btn);
            holder.line = convertView.findViewById(R.id.line);
            holder.interval = convertView.findViewById(R.id.interval);
            holder.leftLayout = convertView.findViewById(R.id.left_layout);
            holder.offlineGameTag = convertView.findViewById(R.id.offline_game_tag);
            convertView.setTag(holder);
        }else{
            holder = (ItemViewHolder)convertView.getTag();
        }
        DisplayUtil.loadAppInfo(context,holder.icon,holder.name,getNetItem(position));
        if (CommonUtil.isOfflineGame(getNetItem(position).pkg)) {
            holder.offlineGameTag.setVisibility(View.VISIBLE);
        } else {
            holder.offlineGameTag.setVisibility(View.GONE);
        }
        boolean mobNetWork = getNetItem(position).isMobNetWork();
        // Red marks a row whose isMobNetWork is true while showFlow is off; any other row gets the
        // grey 0xDD4E515E.
        if (showFlow || !mobNetWork) {
            holder.flow.setTextColor(0xDD4E515E);
        } else {
            holder.flow.setTextColor(Color.RED);
        }
        // A zero amount shows the notice string instead of a size, unless showFlow is set.
        if(getNetItem(position).flowData == 0){
            if(!showFlow) {
                holder.flow.setText(context.getResources().getString(R.string.game_notice_reason));
            } else {
                showFlowText(holder.flow, getNetItem(position));
            }
        }else {
            showFlowText(holder.flow, getNetItem(position));
        }
        // A fresh listener is made on each bind, so a recycled view acts on the row it now shows.
        holder.switchBtn.setOnClickListener(new SwitchClickListener(this, position, holder));

        // The last row of a group swaps the divider for a spacer.
        if(getNetItem(position).isBottom){
            holder.line.setVisibility(View.GONE);
            holder.interval.setVisibility(View.VISIBLE);
        }else{
            holder.line.setVisibility(View.VISIBLE);
            holder.interval.setVisibility(View.GONE);
        }


        // Runs after the text and colour above, so with showFlow off its result wins: on gives the
        // notice or the amount in red, and off gives the denied string in grey.
        updateSwitchView(holder.switchBtn,holder.flow,getNetItem(position),getNetItem(position).mob_switch == 1);

        holder.leftLayout.setOnClickListener(
                new ItemClickListener(this, getNetItem(position), holder.switchBtn, holder.flow, position));
        return convertView;
    }

    /**
     * 流量
     * @param publicTxt
     * @param data
     */
    private void showFlowText(TextView publicTxt, AppNetWorkData data) {
        // Mode 0 leaves the text as it was; mode 1 writes the today label and modes 2 and 3 the
        // monthly one, each followed by the formatted flowData.
        switch (mode){
            case 0:
                break;
            case 1:
                publicTxt.setText(context.getResources().getString(R.string.today_bg_used_data)+" "+ CommonUtil.formatSize(data.flowData));
                break;
            case 2:
            case 3:
                publicTxt.setText(context.getResources().getString(R.string.monthly_stole)+" "+ CommonUtil.formatSize(data.flowData));
                break;
        }
    }

    /**
     * Builds a new dialog on every call, showing the app, its total and flowData amounts, with
     * today labels when mode is 1 and monthly labels otherwise. The block button's listener gets
     * the row's switch image, usage text and position; the trust button's listener gets only the
     * data.
     */
    void showWhitelistDialog(AppNetWorkData data, ImageView img, TextView flowTxt, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.add_whitelist_dialog_layout, null);
        dialog = new CommonDialog(context,R.layout.add_whitelist_dialog_layout, view);

        ImageView icon = (ImageView)view.findViewById(R.id.icon_img);
        TextView name = (TextView)view.findViewById(R.id.app_name);
        TextView total = (TextView)view.findViewById(R.id.total_txt);
        TextView flow =(TextView)view.findViewById(R.id.bg_flow_txt);
        TextView totalStr = (TextView)view.findViewById(R.id.total_txt1);
        TextView bgStr = (TextView)view.findViewById(R.id.fg_txt1);

        if(mode ==1) {
            //今日
            totalStr.setText(context.getString(R.string.today_used)+": ");
            bgStr.setText(context.getString(R.string.today_bg_used_data)+": ");
        }else{
            //本月
            totalStr.setText(context.getString(R.string.hint_add_white_list_content_monthly)+": ");
            bgStr.setText(context.getString(R.string.hint_add_white_list_content_stole)+": ");
        }

        flow.setText(CommonUtil.formatSize(data.flowData));
        total.setText(CommonUtil.formatSize(data.totalFlowData));
        DisplayUtil.loadAppInfo(context,icon,name ,data);
        view.findViewById(R.id.block_view).setOnClickListener(new BlockClickListener(this, data, img, flowTxt, position));



        view.findViewById(R.id.trust_view).setOnClickListener(new TrustClickListener(this, data));

        if(!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Hands the row's wifi, mobile and whitelist flags with its uid to TestService; it is called
     * after each change, so the service gets the flags as they stand.
     */
    private void updateData(AppNetWorkData data){
        LogUtil.log("adapter", "update data:" + data.uid);
        TestService.startWhitelistUpdate(context,data.isWifiNetWork(),data.isMobNetWork(),data.isWhiteList(),data.uid);
    }

    /**
     * Holds the row for toggleSwitch. Without a running VPN the activity asks for it first and
     * calls toggleSwitch once the VPN runs.
     */
    void requestToggle(int position, ImageView img, TextView txt) {
        this.position = position;
        this.publicImg = img;
        this.publicTxt = txt;
        if (LocalVpnService.isRunning()) {
            toggleSwitch();
        } else if (activity != null) {
            activity.requestVpn();
        }
    }

    /**
     * 信任: 进白名单, 保存, 从列表里拿掉.
     */
    void trust(AppNetWorkData data) {
        data.setWhiteList(true);
        NetStatusCache.getInstance().setWhiteList(data.uid, true);
        updateData(data);
        // Removing the row and then calling notifyDataSetChanged makes it leave the list at once.
        dataList.remove(data);
        notifyDataSetChanged();
        if (listener != null) {
            listener.onSwitchChanged();
        }
    }


    /**
     * Draws the switch on or off; the text and its colour change only while showFlow is off.
     */
    private void updateSwitchView(ImageView publicImg, TextView publicTxt,AppNetWorkData data,boolean isOn) {
        if(isOn){
            publicImg.setImageDrawable(context.getResources().getDrawable(R.drawable.dm_switch_on));
            if(!showFlow) {
                if(data.flowData == 0){
                    publicTxt.setText(context.getString(R.string.game_notice_reason));
                }else {
	                showFlowText(publicTxt, data);
                }
                publicTxt.setTextColor(Color.RED);
            }
        }else{
            publicImg.setImageDrawable(context.getResources().getDrawable(R.drawable.dm_switch_off));
            if (!showFlow) {
                publicTxt.setText(context.getString(R.string.is_deny));
                publicTxt.setTextColor(0xDD4E515E);
            }
        }

    }
    @Override
    public void toggleSwitch() {


        LogUtil.log("adapter","publicTxt:"+publicTxt+",publicImg:"+publicImg);
        // Closes any whitelist dialog still on screen before the toggle is applied.
        if(dialog!=null) {

            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        // Nothing is toggled until requestToggle has staged both views.
        if(publicTxt != null && publicImg != null) {

            AppNetWorkData data = getNetItem(position);
            // Flips between 0 and 1. For example, 1 becomes 0, and the switch is then drawn off
            // with the denied text.
            data.mob_switch = 1 - data.mob_switch;

            updateSwitchView(publicImg, publicTxt, data, data.mob_switch == 1);

            // The new state goes to NetStatusCache and, through CommonUtil, to the app that
            // AppInfoStore finds by package.
            NetStatusCache.getInstance().setMobileNetWork(data.uid, data.mob_switch == 1);
            CommonUtil.setMobileNetState(data.isMobNetWork(), AppInfoStore.getInstance().getByPackage(getNetItem(position).pkg));
            if (data.mob_switch == 0) {
                //已经被禁止联网，取消记住我状态
                data.setRemberMe(false);
                NetStatusCache.getInstance().setRemember(data.uid, false);
            }

            // Sent only once the flags above are final, so TestService gets the toggled state.
            updateData(data);
            if(listener!=null) {
                listener.onSwitchChanged();
            }
        }
    }

}
