package com.cm.kinfoc.report;

import com.cm.kinfoc.KInfocReport;

/**
 * Stand-in for the maker's analytics SDK (kinfoc), not served by any registry: the main_page report.
 * report() records the fields set here to the log (see KInfocReport).
 */
public class MainPageReport extends KInfocReport {

    public MainPageReport() {
        super("main_page");
    }

    public MainPageReport setSource(int value) {
        put("source", value);
        return this;
    }

    public MainPageReport setAction(int value) {
        put("action", value);
        return this;
    }

    public MainPageReport setClickType(int value) {
        put("clicktype", value);
        return this;
    }
}
