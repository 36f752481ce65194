package cn.telmelin.com.telmelin.event;

import cn.telmelin.com.telmelin.bean.NET_STATUS;
import eventbus.core.model.Event;

/**
 * Progress of a speed test, posted by SpeedMeasureTask through SpeedTestManager: first a preparing
 * event, then one per sample, then the finished result. Speeds are bytes per second, delay is the
 * latency in ms, testTime the test's length in ms and totalSize the bytes it used.
 */
public class SpeedTestEvent extends Event {

    private static final int PREPARING = 0;
    private static final int TESTING = 1;
    private static final int FINISHED = 2;

    private final int state;
    public final double currentSpeed;
    public final double maxSpeed;
    public final double avgSpeed;
    public final long delay;
    public final long testTime;
    public final long totalSize;
    public final NET_STATUS netStatus;

    private SpeedTestEvent(int state, double currentSpeed, double maxSpeed, double avgSpeed, long delay,
                           long testTime, long totalSize, NET_STATUS netStatus) {
        this.state = state;
        this.currentSpeed = currentSpeed;
        this.maxSpeed = maxSpeed;
        this.avgSpeed = avgSpeed;
        this.delay = delay;
        this.testTime = testTime;
        this.totalSize = totalSize;
        this.netStatus = netStatus;
    }

    /** A sample taken while the test runs. */
    public SpeedTestEvent(double currentSpeed, double maxSpeed, double avgSpeed, long delay) {
        this(TESTING, currentSpeed, maxSpeed, avgSpeed, delay, 0L, 0L, null);
    }

    /** The test has started and is measuring latency. */
    public static SpeedTestEvent newStartEvent() {
        return new SpeedTestEvent(PREPARING, 0, 0, 0, 0L, 0L, 0L, null);
    }

    /** The final sample: the test's result. */
    public static SpeedTestEvent newFinishedEvent(double currentSpeed, double maxSpeed, double avgSpeed, long delay,
                                                long testTime, long totalSize, NET_STATUS netStatus) {
        return new SpeedTestEvent(FINISHED, currentSpeed, maxSpeed, avgSpeed, delay, testTime, totalSize, netStatus);
    }

    public boolean isPreparing() {
        return state == PREPARING;
    }

    public boolean isFinished() {
        return state == FINISHED;
    }
}
