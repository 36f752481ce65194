/*
 * Feeds the home screen's app-speed card. setData swaps in a list of AppTraffic rows and triggers
 * a redraw, and getView fills each row with the app's installed icon, a label and its speed. Rows
 * are recycled through a ViewHolder kept in the view's tag, so a row's child views are looked up
 * only once, when it is first inflated.
 */
package cn.telmelin.com.telmelin.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cmcm.flowmonitor_cn.R;

import cn.telmelin.com.telmelin.bean.AppTraffic;
import cn.telmelin.com.telmelin.loadicon.BitmapLoader;
import cn.telmelin.com.telmelin.loadicon.LoadApkImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页"应用网速"卡片的列表: 每行是应用图标, 名字和当前网速.
 */
public class AppSpeedAdapter extends BaseAdapter {

	private final Context context;
	private List<AppTraffic> dataList = new ArrayList<AppTraffic>();

	public AppSpeedAdapter(Context context) {
		this.context = context;
	}

	/** Replaces the rows and redraws the list. */
	public void setData(List<AppTraffic> list) {
		// A null list becomes an empty one, so getCount and getItem never see null. The given list
		// is kept by reference, so later changes to it show on the next redraw.
		dataList = list != null ? list : new ArrayList<AppTraffic>();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public AppTraffic getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only a freshly inflated row looks up its views. A recycled row reuses the holder stored
		// in its tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.main_appspeed_item_layout, parent, false);
			holder = new ViewHolder();
			holder.icon = (LoadApkImageView) convertView.findViewById(R.id.app_icon);
			holder.name = (TextView) convertView.findViewById(R.id.app_name);
			holder.speed = (TextView) convertView.findViewById(R.id.speed_txt);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		AppTraffic item = getItem(position);
		holder.icon.loadImage(item.pkg, BitmapLoader.TaskType.INSTALLED_APP);
		// Falls back to the package name when no app name is known.
		holder.name.setText(item.appName != null ? item.appName : item.pkg);
		// The value, the unit and "/s" are joined as text: a value of 1.5 with unit MB shows as
		// 1.5MB/s.
		holder.speed.setText(item.speedValue + item.speedUnit + "/s");
		return convertView;
	}

	private static class ViewHolder {
		LoadApkImageView icon;
		TextView name;
		TextView speed;
	}
}
