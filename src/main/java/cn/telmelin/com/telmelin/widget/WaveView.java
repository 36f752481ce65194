/*
 * Fills a circular clip from the bottom up to a height set by setProgress. The top edge is one
 * full sine period across the width. While the circle is only partly full, each draw shifts the
 * phase and posts the next frame after 40 ms, so the wave appears to flow.
 */
package cn.telmelin.com.telmelin.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆形水位: setProgress(剩余/总量) 定水面高度, 水面是一条缓慢平移的正弦波.
 */
public class WaveView extends View {

	private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path wavePath = new Path();
	private final Path clipPath = new Path();
	private float progress = 0f;
	private float phase = 0f;

	public WaveView(Context context) {
		this(context, null);
	}

	public WaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		wavePaint.setStyle(Paint.Style.FILL);
		wavePaint.setColor(0x55FFFFFF);
	}

	/** progress is clamped to 0..1; 0 is an empty circle, 1 a full one. */
	public void setProgress(float progress) {
		// NaN must be replaced first, because Math.max and Math.min return NaN when either
		// argument is NaN.
		if (Float.isNaN(progress)) {
			progress = 0f;
		}
		this.progress = Math.max(0f, Math.min(1f, progress));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		if (w == 0 || h == 0) {
			return;
		}
		float radius = Math.min(w, h) / 2f;
		clipPath.reset();
		clipPath.addCircle(w / 2f, h / 2f, radius, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(clipPath);

		// The level is measured from the top. Progress 0.25 on a 120 px tall view puts the surface
		// at y = 90, with an amplitude of 120 / 30 = 4 px.
		float level = h * (1f - progress);
		// An empty or full circle gets a flat surface, and a zero amplitude also ends the redraw
		// loop below.
		float amplitude = progress <= 0f || progress >= 1f ? 0f : h / 30f;
		wavePath.reset();
		wavePath.moveTo(0, h);
		for (int x = 0; x <= w; x += 4) {
			double angle = 2 * Math.PI * x / w + phase;
			wavePath.lineTo(x, level + (float) (amplitude * Math.sin(angle)));
		}
		wavePath.lineTo(w, h);
		wavePath.close();
		canvas.drawPath(wavePath, wavePaint);
		canvas.restore();

		if (amplitude > 0f) {
			// The phase wraps at 2π, so it stays small however long the animation runs.
			phase = (float) ((phase + 0.15) % (2 * Math.PI));
			postInvalidateDelayed(40);
		}
	}
}
