package cn.telmelin.com.telmelin.loadicon;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.cmcm.flowmonitor_cn.R;

import cn.telmelin.com.telmelin.GApplication;
import cn.telmelin.com.telmelin.util.DisplayUtil;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 应用图标异步加载: 图标在后台线程里从 PackageManager 读出, 转成 Bitmap 放进内存缓存,
 * 再回到主线程交给还在等这张图的 ImageView.
 */
public class BitmapLoader {

	/** INSTALLED_APP: imageUrl 是已安装应用的包名. */
	public enum TaskType {
		INSTALLED_APP
	}

	private static BitmapLoader instance;

	private final LruCache<String, Bitmap> cache;
	private final ExecutorService executor = Executors.newFixedThreadPool(2);
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	// 每个 ImageView 最后一次请求的地址; 只在主线程读写. 列表行复用时旧结果不会盖住新图.
	private final Map<ImageView, String> pending = new WeakHashMap<ImageView, String>();

	private BitmapLoader() {
		int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 16);
		cache = new LruCache<String, Bitmap>(maxKb) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount() / 1024 + 1;
			}
		};
	}

	public static synchronized BitmapLoader getInstance() {
		if (instance == null) {
			instance = new BitmapLoader();
		}
		return instance;
	}

	public Bitmap getCachedBitmap(String imageUrl) {
		return imageUrl == null ? null : cache.get(imageUrl);
	}

	/**
	 * For a plain ImageView (LoadApkImageView has its own loadImage): a cached icon is shown at
	 * once, otherwise the launcher icon stands in until the load ends. Main thread only.
	 */
	public void display(ImageView view, String imageUrl, TaskType taskType) {
		pending.remove(view);
		Bitmap b = getCachedBitmap(imageUrl);
		if (b != null && !b.isRecycled()) {
			view.setImageBitmap(b);
		} else {
			view.setImageResource(R.drawable.ic_launcher);
			if (imageUrl != null) {
				loadBitmap(view, imageUrl, taskType);
			}
		}
	}

	/**
	 * Must be called on the main thread. The bitmap is set only if the view still waits for
	 * this imageUrl when the load ends; a failed load leaves the view's placeholder.
	 */
	public void loadBitmap(final ImageView view, final String imageUrl, final TaskType taskType) {
		pending.put(view, imageUrl);
		final Context context = GApplication.getContext();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = decode(context, imageUrl);
				if (bitmap != null) {
					cache.put(imageUrl, bitmap);
				}
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!imageUrl.equals(pending.get(view)) || (view instanceof LoadApkImageView
								&& !imageUrl.equals(((LoadApkImageView) view).imageUrl))) {
							return;
						}
						pending.remove(view);
						if (bitmap != null) {
							view.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private static Bitmap decode(Context context, String imageUrl) {
		try {
			PackageManager pm = context.getPackageManager();
			return DisplayUtil.drawableToBitmap(pm.getApplicationIcon(imageUrl));
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
