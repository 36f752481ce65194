/*
 * Shows an app icon for a URL key, taking the bitmap from BitmapLoader's cache at once or showing
 * ic_launcher while BitmapLoader loads it, and fading the bitmap in when it arrives after such a
 * load.
 */
package cn.telmelin.com.telmelin.loadicon;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.cmcm.flowmonitor_cn.R;

public class LoadApkImageView extends ImageView {
	
	/**
	 * Static, so shared by every instance: when true, a cache miss keeps the placeholder and
	 * starts no load.
	 */
	public static boolean loadingDisabled = false;
	
	private boolean fadeInPending = false;
	public String imageUrl = "";

	public LoadApkImageView(Context context, AttributeSet attr) {
		super(context, attr);
	}
	
	public LoadApkImageView(Context context) {
		this(context, null);
	}

	public void loadImage(String imageUrl, BitmapLoader.TaskType taskType) {
		
		if( imageUrl == null || this.imageUrl == null || this.imageUrl.equals(imageUrl) ) {
			return;
			
		} else {
			
			Bitmap b = BitmapLoader.getInstance().getCachedBitmap(imageUrl);
			
			if( b != null && !b.isRecycled() ) {
				fadeInPending = false;
				this.imageUrl = imageUrl;
				setImageBitmap(b);
				
			} else {
				// Cleared first so that, when loading is disabled, a later call with the same URL
				// is not skipped as a repeat.
				this.imageUrl = "";
				setImageResource(R.drawable.ic_launcher);
				if( !loadingDisabled ) {
					fadeInPending = true;
					this.imageUrl = imageUrl;
					BitmapLoader.getInstance().loadBitmap(this, imageUrl, taskType);
				}
			}
		}			
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		if( fadeInPending ) {
			clearAnimation();
			startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.alpha_show));
		}
		super.setImageBitmap(bm);
	}	
	
}
