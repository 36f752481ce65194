package com.cm.kinfoc.bridge;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the maker's analytics SDK client (kinfoc), which no package registry serves.
 * init records that reporting was started for the app; the reports themselves log on their own
 * (see com.cm.kinfoc.KInfocReport).
 */
public class KInfocClient {

    public static void init(Context context) {
        Log.i("kinfoc", "init " + context.getPackageName());
    }
}
