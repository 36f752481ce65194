/*
 * Draws a 270-degree ring track running clockwise from 135 degrees (lower left, over the top, to
 * lower right) inside the largest centred square. In Loading mode it also draws a 60-degree bright
 * segment that moves along the track and schedules its own next frame every 30 ms. Switching back
 * to Wave stops the loop, because only a Loading draw posts another frame.
 */
package cn.telmelin.com.telmelin.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 首页仪表盘的圆弧: Wave 时只画一圈 270 度的底弧 (剩余量由里面的 WaveView 显示);
 * Loading (校准中) 时底弧上有一段亮弧不停转动.
 */
public class ArcProgress extends View {

	public enum ShowType {
		Wave, Loading
	}

	private static final float START_ANGLE = 135f;
	private static final float SWEEP_ANGLE = 270f;
	private static final float LOADING_SWEEP = 60f;

	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint loadingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF arcRect = new RectF();
	private ShowType showType = ShowType.Wave;
	private float loadingAngle = 0f;

	public ArcProgress(Context context) {
		this(context, null);
	}

	public ArcProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The stroke is 6 dp in pixels; the loading paint copies every track setting and then
		// changes only the colour.
		float stroke = 6 * context.getResources().getDisplayMetrics().density;
		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setStrokeCap(Paint.Cap.ROUND);
		trackPaint.setStrokeWidth(stroke);
		trackPaint.setColor(0x66FFFFFF);
		loadingPaint.set(trackPaint);
		loadingPaint.setColor(Color.WHITE);
	}

	public void setShowType(ShowType showType) {
		if (this.showType != showType) {
			this.showType = showType;
			// The reset makes every switch into Loading start the bright segment at the beginning
			// of the track.
			loadingAngle = 0f;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The rect is inset by half the stroke so the round stroke stays inside the square. For a
		// 200x300 view with a 6 px stroke: size 200, rect (3,53)-(197,247).
		float half = trackPaint.getStrokeWidth() / 2;
		float size = Math.min(getWidth(), getHeight());
		float left = (getWidth() - size) / 2 + half;
		float top = (getHeight() - size) / 2 + half;
		arcRect.set(left, top, left + size - 2 * half, top + size - 2 * half);
		canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE, false, trackPaint);
		if (showType == ShowType.Loading) {
			// The bright segment runs along the track and starts over at its beginning.
			canvas.drawArc(arcRect, START_ANGLE + loadingAngle, LOADING_SWEEP, false, loadingPaint);
			// Wrapping at 270 - 60 = 210 keeps the segment inside the track. The start goes 0, 6,
			// ..., 204 and back to 0, so its end never passes 264 degrees.
			loadingAngle = (loadingAngle + 6f) % (SWEEP_ANGLE - LOADING_SWEEP);
			postInvalidateDelayed(30);
		}
	}
}
