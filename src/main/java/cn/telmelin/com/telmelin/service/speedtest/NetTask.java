/*
 * Base for speed-test tasks: run sets running, calls onStart, repeats doLoop until running is
 * cleared, then calls onFinish. If anything throws before onFinish completes, the finally block
 * still calls onFinish, and finished ends true either way.
 */
package cn.telmelin.com.telmelin.service.speedtest;

import android.util.Log;

public abstract class NetTask implements Runnable {
	volatile boolean running;
	volatile boolean finished;

	public NetTask() {
		running = false;
		finished = false;
	}

	public boolean isFinished() {
		return finished;
	}

	void stop() {
		running = false;
	}

	public final void run() {
		try {
			running = true;
			onStart();
			do {
				if (!running)
					break;
				doLoop();
			} while (true);
			onFinish();
			finished = true;
		} catch (Exception e) {
			Log.e("err", Log.getStackTraceString(e));

		} finally {
			running = false;
			if(!finished){
				onFinish();
			}
			finished = true;
		}

	}

	void onStart() {
	}

	void onFinish() {
	}

	abstract void doLoop();
}
