package com.cm.kinfoc.report;

import com.cm.kinfoc.KInfocReport;

/**
 * Stand-in for the maker's analytics SDK (kinfoc), not served by any registry: the month_view report.
 * report() records the fields set here to the log (see KInfocReport).
 */
public class MonthViewReport extends KInfocReport {

    public MonthViewReport() {
        super("month_view");
    }

    public MonthViewReport setAction(int value) {
        put("action", value);
        return this;
    }
}
