package cn.telmelin.com.telmelin.util;

import android.app.Application;
import android.content.pm.PackageManager;

import cn.telmelin.com.telmelin.GApplication;

import java.io.FileInputStream;

/**
 * Names the app builds its actions and authorities from, and what the device supports.
 */
public class AppConstants {

    /** The application id (the manifest package). */
    public static final String PACKAGE_NAME = "com.cmcm.flowmonitor_cn";

    /**
     * The name of this process, read without a Context (it is needed in static initialisers):
     * Application.getProcessName, else /proc/self/cmdline, else the application id.
     */
    public static String getProcessName() {
        String name = null;
        try {
            name = Application.getProcessName();
        } catch (Throwable e) {
            // before API 28
        }
        if (name == null || name.length() == 0) {
            try (FileInputStream in = new FileInputStream("/proc/self/cmdline")) {
                byte[] buf = new byte[256];
                int n = in.read(buf);
                int end = 0;
                while (end < n && buf[end] != 0) {
                    end++;
                }
                name = new String(buf, 0, end, "UTF-8").trim();
            } catch (Exception e) {
                name = null;
            }
        }
        // An app process is named after its package; outside Android (a JVM host) the command
        // line is java's.
        if (name == null || !name.contains(".") || name.contains("/") || name.contains(" ")) {
            name = PACKAGE_NAME;
        }
        return name;
    }

    public static String getPackagePrefix() {
        return PACKAGE_NAME;
    }

    /** Appended to the calibration provider's authority. */
    public static String getAuthoritySuffix() {
        return ".calibrate";
    }

    /** Cloud calibration works by SMS, so it needs a phone. */
    public static boolean isCalibrateSupported() {
        PackageManager pm = GApplication.getContext().getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }
}
