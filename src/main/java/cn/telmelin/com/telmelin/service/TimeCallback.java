package cn.telmelin.com.telmelin.service;

/**
 * Callback invoked with a time value on each tick.
 */
public interface TimeCallback {
    public void onTick(long time);
}
