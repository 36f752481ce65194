package cn.telmelin.com.telmelin.service;

/**
 * Callback invoked on each tick with the bytes moved since the previous one.
 */
public interface TimeCallback {
    public void onTick(long deltaBytes);
}
