/*
 * Shows one row per FlowData with its icon, name and the formatted foreground, background and
 * total byte counts, and can sort its list in place with FlowSortComparator. Each row gets a
 * FlowItemClickListener bound to its position and data. The setters store the sort type, sizes,
 * month and date range on the adapter, which both helper classes receive.
 */
package cn.telmelin.com.telmelin.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.telmelin.com.telmelin.bean.FlowData;
import cn.telmelin.com.telmelin.loadicon.LoadApkImageView;
import cn.telmelin.com.telmelin.util.CommonUtil;
import cn.telmelin.com.telmelin.util.DisplayUtil;

import com.cmcm.flowmonitor_cn.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FlowAdapter extends BaseAdapter {

	private Drawable defaultIcon;
	Context context;
	boolean enabled = true;//是否有点击事件

	private List dataList = new ArrayList();
	ViewType viewType;
	int sortType;
	int backSize;
	int foreSize;
	@Override
	public Object getItem(int position) {
		return getFlowItem(position);
	}
	
	// The date range and month of the rows shown, handed on when a row opens MonthAppDataActivity.
	int month;
	int startDate;
	int endDate;

	public enum ViewType { MONTH, DAY }

	public FlowAdapter(Context mContext,ViewType viewType){
		this.context = mContext;
		this.viewType = viewType;
		defaultIcon = context.getResources().getDrawable(R.drawable.ic_launcher);
	}

	public void setItemEnabled(boolean enabled){
		this.enabled = enabled;
	}

	public void setSortType(int sortType){
		this.sortType = sortType;
	}
	public void setBackSize(int backSize){
		this.backSize = backSize;
	}
	public void setForeSize(int foreSize){
		this.foreSize = foreSize;
	}

	public void setDataList(List dataList){
		this.dataList = dataList;
	}

	public void setMonth(int month){
		this.month = month;
	}
	public void setStartDate(int startDate){
		this.startDate = startDate;
	}
	public void setEndDate(int endDate){
		this.endDate = endDate;
	}
	@Override
	public int getCount() {
		return dataList.size();
	}

	public FlowData getFlowItem(int position){
		// Casts without a check, so every element of the list must be a FlowData.
		return (FlowData)dataList.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Compares with < and == instead of subtracting, so the sign stays right for any pair of
	 * longs. For example, compareFlow(5, 9) gives -1, and equal values give 0.
	 */
	public static int compareFlow(long f1, long f2) {
		if (f1 < f2) {
			return -1;
		} else if (f1 == f2) {
			return 0;
		} else {
			return 1;
		}
	}

	/**
	 * Reorders the list held here in place; call notifyDataSetChanged afterwards so the rows
	 * follow the new order.
	 */
	public void sortData() {
		Collections.sort(dataList, new FlowSortComparator(this));
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		FlowItemViewHolder holder = null;
		if(convertView == null){
			holder = new FlowItemViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.adapter_flow_list_item_layout, null);
			holder.icon = (LoadApkImageView)convertView.findViewById(R.id.app_icon);
			holder.name = (TextView)convertView.findViewById(R.id.app_name);
			holder.foreSize = (TextView)convertView.findViewById(R.id.fore_size_txt);
			holder.backSize = (TextView)convertView.findViewById(R.id.back_size_txt);
			holder.flow = (TextView)convertView.findViewById(R.id.app_flow);
			convertView.setTag(holder);
		}else{
			holder = (FlowItemViewHolder)convertView.getTag();
		}	
		final FlowData data = getFlowItem(position);
		
		holder.foreSize.setText(CommonUtil.formatSize(data.getForeFlow()));
		holder.backSize.setText(CommonUtil.formatSize(data.getBackgroundBytes()));
		holder.flow.setText(CommonUtil.formatSize(data.getTotalBytes()));
		
		DisplayUtil.loadAppInfo(context,holder.icon,holder.name,data);

		// Only the row's enabled state changes; the click listener below is set on every row
		// either way.
		if( !enabled) {
			convertView.setEnabled(false);
		}else {
			convertView.setEnabled(true);
		}
		// A new listener on each bind keeps a recycled row tied to its current position and data.
		convertView.setOnClickListener(new FlowItemClickListener(this, position, data));

		convertView.setBackgroundResource(R.drawable.list_item_selector);
		return convertView;
	}

}
