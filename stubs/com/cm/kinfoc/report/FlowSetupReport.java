package com.cm.kinfoc.report;

import com.cm.kinfoc.KInfocReport;

/**
 * Stand-in for the maker's analytics SDK (kinfoc), not served by any registry: the flow_setup report.
 * report() records the fields set here to the log (see KInfocReport).
 */
public class FlowSetupReport extends KInfocReport {

    public FlowSetupReport() {
        super("flow_setup");
    }

    public FlowSetupReport setSource(int value) {
        put("source", value);
        return this;
    }
}
