package com.cm.kinfoc.report;

import com.cm.kinfoc.KInfocReport;

/**
 * Stand-in for the maker's analytics SDK (kinfoc), not served by any registry: the background_data report.
 * report() records the fields set here to the log (see KInfocReport).
 */
public class BackgroundDataReport extends KInfocReport {

    public BackgroundDataReport() {
        super("background_data");
    }

    public BackgroundDataReport setCard(byte value) {
        put("card", value);
        return this;
    }

    public BackgroundDataReport setAction(byte value) {
        put("action", value);
        return this;
    }
}
