package com.cm.kinfoc.report;

import com.cm.kinfoc.KInfocReport;

/**
 * Stand-in for the maker's analytics SDK (kinfoc), not served by any registry: the feedback report.
 * report() records the fields set here to the log (see KInfocReport).
 */
public class FeedbackReport extends KInfocReport {

    public FeedbackReport() {
        super("feedback");
    }

    public FeedbackReport setContent(String value) {
        put("content", value);
        return this;
    }
}
