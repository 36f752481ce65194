package com.cm.kinfoc.report;

import com.cm.kinfoc.KInfocReport;

/**
 * Stand-in for the maker's analytics SDK (kinfoc), not served by any registry: the calibrate report.
 * report() records the fields set here to the log (see KInfocReport).
 */
public class CalibrateReporter extends KInfocReport {

    public CalibrateReporter() {
        super("calibrate");
    }

    public CalibrateReporter setState(byte value) {
        put("state", value);
        return this;
    }

    public CalibrateReporter setResult(byte value) {
        put("result", value);
        return this;
    }

    public CalibrateReporter setQueryNumber(short value) {
        put("querynumber", value);
        return this;
    }

    public CalibrateReporter setQueryCode(String value) {
        put("querycode", value);
        return this;
    }

    public CalibrateReporter setDuration(short value) {
        put("duration", value);
        return this;
    }
}
