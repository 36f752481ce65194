package com.cm.kinfoc.report;

import com.cm.kinfoc.KInfocReport;

/**
 * Stand-in for the maker's analytics SDK (kinfoc), not served by any registry: the active report.
 * report() records the fields set here to the log (see KInfocReport).
 */
public class ActiveReport extends KInfocReport {

    public ActiveReport() {
        super("active");
    }

    public ActiveReport setEnabled(boolean value) {
        put("enabled", value);
        return this;
    }
}
