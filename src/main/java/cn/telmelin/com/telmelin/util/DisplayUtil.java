package cn.telmelin.com.telmelin.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import cn.telmelin.com.telmelin.bean.AppInfo;
import cn.telmelin.com.telmelin.bean.AppNetWorkData;
import cn.telmelin.com.telmelin.bean.FlowData;
import cn.telmelin.com.telmelin.loadicon.BitmapLoader;
import cn.telmelin.com.telmelin.loadicon.LoadApkImageView;
import cn.telmelin.com.telmelin.storage.AppInfoStore;

/**
 * 界面工具: dp 换算, Drawable 转 Bitmap, 以及列表行里应用图标和名字的绑定.
 */
public class DisplayUtil {

	public static int dip2px(Context context, float dp) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}

	/**
	 * A BitmapDrawable gives its own bitmap; any other drawable (adaptive icons) is drawn into a
	 * new bitmap of its intrinsic size, at least 1 x 1.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		int w = Math.max(1, drawable.getIntrinsicWidth());
		int h = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}

	public static void loadAppInfo(Context context, ImageView icon, TextView name, FlowData data) {
		bind(icon, name, data.uid, data.pkg);
	}

	public static void loadAppInfo(Context context, ImageView icon, TextView name, AppNetWorkData data) {
		bind(icon, name, data.uid, data.pkg);
	}

	/** name may be null when only the icon is wanted. */
	public static void loadAppIcon(Context context, ImageView icon, TextView name, AppInfo info) {
		bind(icon, name, info.uid, info.pkg);
	}

	/**
	 * The package is looked up by uid when the bean carries none. The icon loads off the UI
	 * thread; the name comes from AppInfoStore, or the package name when it has none.
	 */
	private static void bind(ImageView icon, TextView name, int uid, String pkg) {
		if (pkg == null) {
			pkg = AppInfoStore.getInstance().getPackageName(uid);
		}
		if (icon instanceof LoadApkImageView) {
			((LoadApkImageView) icon).loadImage(pkg, BitmapLoader.TaskType.INSTALLED_APP);
		} else if (icon != null) {
			BitmapLoader.getInstance().display(icon, pkg, BitmapLoader.TaskType.INSTALLED_APP);
		}
		if (name != null) {
			String appName = pkg == null ? null : AppInfoStore.getInstance().getAppName(pkg);
			name.setText(appName != null ? appName : (pkg != null ? pkg : ""));
		}
	}
}
