package com.cm.crash;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Stand-in for the maker's crash-reporting SDK, which no package registry serves. init installs an
 * uncaught-exception handler that keeps each crash (thread and stack trace) in a file under
 * files/crash, for CrashReporter, and then hands the crash on to the handler that was there before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final CrashHandler instance = new CrashHandler();

    private File crashDir;
    private Thread.UncaughtExceptionHandler previous;

    public static CrashHandler getInstance() {
        return instance;
    }

    public void init(Context context) {
        crashDir = new File(context.getFilesDir(), "crash");
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != this) {
            previous = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    /** Where kept crashes are, or null before init. */
    File getCrashDir() {
        return crashDir;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        try {
            crashDir.mkdirs();
            File file = new File(crashDir, "crash-" + System.currentTimeMillis() + ".txt");
            PrintWriter out = new PrintWriter(new FileWriter(file));
            out.println("thread: " + thread.getName());
            e.printStackTrace(out);
            out.close();
        } catch (Exception ex) {
            Log.e("crash", "cannot keep crash", ex);
        }
        if (previous != null) {
            previous.uncaughtException(thread, e);
        }
    }
}
