package com.cm.kinfoc;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the maker's analytics SDK (kinfoc), which no package registry serves: the shared
 * part of its report classes. A report collects named fields through its setters; report() records
 * the table name and fields to the log (tag "kinfoc") instead of sending them.
 */
public abstract class KInfocReport {

    private final String table;
    private final Map<String, Object> fields = new LinkedHashMap<String, Object>();

    protected KInfocReport(String table) {
        this.table = table;
    }

    protected void put(String name, Object value) {
        fields.put(name, value);
    }

    public void report() {
        Log.i("kinfoc", table + " " + fields);
    }
}
