package com.cm.kinfoc.table;

import com.cm.kinfoc.KInfocReport;

/**
 * Stand-in for the maker's analytics SDK (kinfoc), not served by any registry: the notify report.
 * report() records the fields set here to the log (see KInfocReport).
 */
public class NotifyReport extends KInfocReport {

    public NotifyReport() {
        super("notify");
    }

    public NotifyReport setType(byte value) {
        put("type", value);
        return this;
    }

    public NotifyReport setAction(byte value) {
        put("action", value);
        return this;
    }
}
