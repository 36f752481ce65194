package cn.telmelin.com.telmelin.widget.wheelview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The billing-day wheel: days 1 to 31, getCurrentItem() is the day itself.
 */
public class DaysSelectorWheelView extends WheelView {

    public DaysSelectorWheelView(Context context) {
        this(context, null);
    }

    public DaysSelectorWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setRange(1, 31);
    }

    /** Text that is not a number leaves the wheel where it is; numbers out of range are clamped. */
    public void setCurrentDay(String day) {
        try {
            setCurrentItem(Integer.parseInt(day.trim()));
        } catch (NumberFormatException e) {
        }
    }

    public void setOnDaySelectedListener(WheelViewListener listener) {
        addChangingListener(listener);
    }
}
