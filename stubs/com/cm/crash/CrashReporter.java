package com.cm.crash;

import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the maker's crash-reporting SDK, which no package registry serves.
 * uploadPendingReports hands each crash kept by CrashHandler to the log (tag "crash") instead of
 * uploading it, then deletes it.
 */
public class CrashReporter {

    private static final CrashReporter instance = new CrashReporter();

    public static CrashReporter getInstance() {
        return instance;
    }

    public void uploadPendingReports() {
        File dir = CrashHandler.getInstance().getCrashDir();
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            try {
                Log.e("crash", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                file.delete();
            } catch (Exception e) {
                Log.w("crash", "cannot read " + file, e);
            }
        }
    }
}
