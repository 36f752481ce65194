/*
 * Builds each SimProvider on the application context, never on the passed context itself.
 */
package cn.telmelin.com.telmelin.calibrate.sim;

import android.content.Context;

public class LocatorFactory {
    public static SimProvider getSimProvider(Context context) {
        return new SimProvider(context.getApplicationContext());
    }
}
