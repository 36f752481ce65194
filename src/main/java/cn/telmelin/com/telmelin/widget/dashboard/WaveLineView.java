/*
 * Draws a horizontal line across the middle of the view. While running, it bends into two sine
 * periods whose phase advances each animation frame, so the wave seems to travel. stop() flattens
 * it and resets the phase.
 */
package cn.telmelin.com.telmelin.widget.dashboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * 测速时在表盘下方流动的波浪线；start 后相位随帧推进，stop 后回到静止的直线。
 */
public class WaveLineView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private float phase = 0;
    private boolean running = false;

    public WaveLineView(Context context) {
        this(context, null);
    }

    public WaveLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f);
        paint.setColor(0x99FFFFFF);
    }

    public void start() {
        running = true;
        postInvalidateOnAnimation();
    }

    public void stop() {
        running = false;
        // The phase resets so every start begins from the same wave shape.
        phase = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        float mid = getHeight() / 2f;
        // 停止时振幅为 0，只画一条直线
        float amplitude = running ? getHeight() / 3f : 0f;
        path.reset();
        path.moveTo(0, mid);
        for (int x = 0; x <= w; x += 4) {
            // max(w, 1) avoids 0/0 = NaN for the single point drawn before the view has a width.
            path.lineTo(x, mid + (float) (amplitude * Math.sin(2 * Math.PI * x / Math.max(w, 1) * 2 + phase)));
        }
        canvas.drawPath(path, paint);
        if (running) {
            phase += 0.15f;
            postInvalidateOnAnimation();
        }
    }
}
