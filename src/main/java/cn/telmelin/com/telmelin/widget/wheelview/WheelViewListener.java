package cn.telmelin.com.telmelin.widget.wheelview;

/**
 * Told each time the wheel's current value changes.
 */
public interface WheelViewListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
