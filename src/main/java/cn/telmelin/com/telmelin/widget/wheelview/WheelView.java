/*
 * Draws up to five numbers with the current value in the middle, between two separator lines.
 * Touch drags change the value one row height at a time through setCurrentItem, which clamps the
 * value to the range. That method notifies listeners only when the value actually changes.
 * setRange also clamps the current value, but does so silently.
 */
package cn.telmelin.com.telmelin.widget.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical number wheel: the current value sits in the middle, its neighbours above and below.
 * Dragging by one row height moves the value by one, clamped to [min, max].
 */
public class WheelView extends View {

    /**
     * Five rows means offsets -2 to 2 around the middle row.
     */
    private static final int VISIBLE_ROWS = 5;

    private int minValue = 0;
    private int maxValue = 0;
    private int currentValue = 0;
    private final List<WheelViewListener> listeners = new ArrayList<WheelViewListener>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Each row is 36 dp tall, and this same height sets how far one drag step must move.
     */
    private final float rowHeight;
    /**
     * Y position the drag is measured from; it advances by whole rows so any partial movement
     * carries over.
     */
    private float lastY;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        rowHeight = 36 * density;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(20 * density);
    }

    public void setRange(int min, int max) {
        minValue = min;
        maxValue = max;
        // Clamps the value without notifying listeners. With the default value 0, setRange(1, 31)
        // makes it 1 silently.
        currentValue = Math.max(min, Math.min(max, currentValue));
        invalidate();
    }

    public int getCurrentItem() {
        return currentValue;
    }

    /** Moves to the value (clamped) and tells the listeners when it changed. */
    public void setCurrentItem(int value) {
        // A drag past either end is clamped, then returns here because nothing changed, so
        // listeners hear nothing.
        value = Math.max(minValue, Math.min(maxValue, value));
        if (value == currentValue)
            return;
        int old = currentValue;
        currentValue = value;
        invalidate();
        // Listeners are called in the order they were added, after the redraw has been requested.
        for (WheelViewListener listener : listeners)
            listener.onChanged(this, old, value);
    }

    public void addChangingListener(WheelViewListener listener) {
        listeners.add(listener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The preferred height is five rows (180 dp), resolved against the parent's limits; the
        // width uses the default size.
        int height = resolveSize((int) (rowHeight * VISIBLE_ROWS), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        float x = getWidth() / 2f;
        // ascent is negative, so this offset shifts the baseline to centre the digits vertically
        // on each row's y.
        float textOffset = -(paint.descent() + paint.ascent()) / 2;
        for (int row = -VISIBLE_ROWS / 2; row <= VISIBLE_ROWS / 2; row++) {
            int value = currentValue + row;
            // Rows outside [min, max] stay blank instead of wrapping around.
            if (value < minValue || value > maxValue)
                continue;
            paint.setColor(row == 0 ? Color.BLACK : Color.GRAY);
            canvas.drawText(String.valueOf(value), x, centerY + row * rowHeight + textOffset, paint);
        }
        paint.setColor(Color.LTGRAY);
        // The two lines sit half a row above and below the centre, framing the selected value.
        canvas.drawLine(0, centerY - rowHeight / 2, getWidth(), centerY - rowHeight / 2, paint);
        canvas.drawLine(0, centerY + rowHeight / 2, getWidth(), centerY + rowHeight / 2, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                // Stops a scrolling parent from taking over the vertical drag.
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Dragging up brings the larger values into the middle.
                int steps = (int) ((lastY - event.getY()) / rowHeight);
                if (steps != 0) {
                    lastY -= steps * rowHeight;
                    setCurrentItem(currentValue + steps);
                }
                return true;
            // Up, cancel and other actions go to View's default handling.
            default:
                return super.onTouchEvent(event);
        }
    }
}
