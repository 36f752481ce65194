/*
 * Draws a speed-test dial: a dim 270-degree arc, a white arc that covers shownProgress percent of
 * it, and a needle from the centre to that arc's end. setProgress sets the target. While running,
 * each onDraw moves shownProgress toward the target and requests the next animation frame. When
 * not running, the value jumps straight to the target.
 */
package cn.telmelin.com.telmelin.widget.dashboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 测速表盘：270° 的刻度弧，指针指向 0–100 的进度。start 后指针每帧向目标进度靠近，stop 后停在原处。
 */
public class SpeedDashboard extends View {

    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    /** 目标进度与当前显示的进度，0–100 */
    private int targetProgress = 0;
    /**
     * Eased copy of targetProgress that is actually drawn. getProgress returns the target instead.
     */
    private float shownProgress = 0;
    private boolean running = false;

    public SpeedDashboard(Context context) {
        this(context, null);
    }

    public SpeedDashboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setColor(0x33FFFFFF);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setColor(Color.WHITE);
        needlePaint.setColor(0xFFF8E71C);
    }

    public void start() {
        running = true;
        postInvalidateOnAnimation();
    }

    /**
     * The dial is not snapped to the target. The needle stays wherever the easing reached, and a
     * later setProgress then jumps to the new value.
     */
    public void stop() {
        running = false;
        invalidate();
    }

    /** 进度限制在 0–100；未在运行时直接跳到该值。 */
    public void setProgress(int progress) {
        targetProgress = Math.max(0, Math.min(100, progress));
        // A stopped dial shows the new value at once; a running one leaves the easing in onDraw to
        // reach it.
        if (!running) {
            shownProgress = targetProgress;
        }
        invalidate();
    }

    public int getProgress() {
        return targetProgress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        if (size <= 0) {
            return;
        }
        // Sizes follow the view. For a 400 px square, the stroke is 20 px and the radius is 200 -
        // 20 = 180, keeping the whole stroke inside the view.
        float stroke = size / 20f;
        arcPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeWidth(stroke);
        needlePaint.setStrokeWidth(stroke / 3f);
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = size / 2f - stroke;
        oval.set(cx - r, cy - r, cx + r, cy + r);
        canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE, false, arcPaint);
        // Progress 50 gives a 135-degree sweep, so the needle points at 270 degrees, straight up
        // on the canvas. The needle is 0.8 of the radius long.
        float sweep = SWEEP_ANGLE * shownProgress / 100f;
        canvas.drawArc(oval, START_ANGLE, sweep, false, progressPaint);
        double angle = Math.toRadians(START_ANGLE + sweep);
        float len = r * 0.8f;
        canvas.drawLine(cx, cy, cx + (float) (len * Math.cos(angle)), cy + (float) (len * Math.sin(angle)), needlePaint);
        canvas.drawCircle(cx, cy, stroke / 2f, needlePaint);
        if (running) {
            // 每帧走剩余差值的五分之一，至少 0.5
            float diff = targetProgress - shownProgress;
            // Snapping the last half unit stops the needle from stepping back and forth around the
            // target.
            if (Math.abs(diff) <= 0.5f) {
                shownProgress = targetProgress;
            } else {
                // Going from 0 toward 100, the needle moves 20, then 16, then 12.8, and so on.
                // Near the end the 0.5 minimum keeps it moving.
                shownProgress += Math.signum(diff) * Math.max(0.5f, Math.abs(diff) / 5f);
            }
            // Frames keep being requested while running, even once the target is reached; only
            // stop() ends the loop.
            postInvalidateOnAnimation();
        }
    }
}
