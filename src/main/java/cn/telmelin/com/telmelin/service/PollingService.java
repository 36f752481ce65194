package cn.telmelin.com.telmelin.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;

import cn.telmelin.com.telmelin.util.LogUtil;

/**
 * Service that handles its start intents one at a time, in order, on a worker thread (as
 * IntentService does) and can poll on that thread. It keeps running between intents.
 * An intent from newIntent(context, class, period) with period > 0 polls every period ms from then
 * on; period <= 0 polls once at once. An intent from newIntent(context, class) stops polling.
 * Intents with an action are left to the subclass.
 */
public abstract class PollingService extends Service {

    static final String EXTRA_PERIOD = "_poll_period";
    /** pollType of a periodic poll. */
    public static final int POLL_REPEAT = 1;
    /** pollType of a single poll asked for with a period <= 0. */
    public static final int POLL_ONCE = 2;

    protected String tag = "PollingService";

    private HandlerThread workerThread;
    private Handler worker;
    /** Poll period in ms; 0 while not polling. Read and written on the worker thread only. */
    private int period = 0;
    private long lastPollTime;
    private final Runnable pollTask = new PollTask(this);

    public static Intent newIntent(Context context, Class<?> cls) {
        return new Intent(context, cls);
    }

    public static Intent newIntent(Context context, Class<?> cls, int period) {
        Intent intent = new Intent(context, cls);
        intent.putExtra(EXTRA_PERIOD, period);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        lastPollTime = System.currentTimeMillis();
        workerThread = new HandlerThread(tag);
        workerThread.start();
        worker = new Handler(workerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                onHandleIntent((Intent) msg.obj);
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        worker.obtainMessage(startId, intent).sendToTarget();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        worker.removeCallbacksAndMessages(null);
        workerThread.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs on the worker thread for each start intent. A null intent (a restart by the system)
     * changes nothing.
     */
    protected void onHandleIntent(Intent intent) {
        if (intent == null || intent.getAction() != null) {
            return;
        }
        if (intent.hasExtra(EXTRA_PERIOD)) {
            int p = intent.getIntExtra(EXTRA_PERIOD, 0);
            if (p > 0) {
                period = p;
                worker.removeCallbacks(pollTask);
                worker.postDelayed(pollTask, p);
                log("poll every " + p + " ms");
            } else {
                poll(POLL_ONCE, p);
            }
        } else if (period > 0) {
            period = 0;
            worker.removeCallbacks(pollTask);
            onStopPolling();
        }
    }

    /** One poll; pollTime is the time of the previous poll (or of the service's start). */
    private void poll(int pollType, int pollCode) {
        long pollTime = lastPollTime;
        lastPollTime = System.currentTimeMillis();
        onPoll(pollType, pollCode, pollTime);
    }

    protected abstract void onPoll(int pollType, int pollCode, long pollTime);

    protected abstract void onStopPolling();

    protected void log(String msg) {
        LogUtil.log(tag, msg);
    }

    private static final class PollTask implements Runnable {
        final PollingService service;

        PollTask(PollingService service) {
            this.service = service;
        }

        @Override
        public void run() {
            if (service.period > 0) {
                service.poll(POLL_REPEAT, service.period);
                service.worker.postDelayed(this, service.period);
            }
        }
    }
}
