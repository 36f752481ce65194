package com.cm.kinfoc.report;

import com.cm.kinfoc.KInfocReport;

/**
 * Stand-in for the maker's analytics SDK (kinfoc), not served by any registry: the speed_test report.
 * report() records the fields set here to the log (see KInfocReport).
 */
public class SpeedTestReport extends KInfocReport {

    public SpeedTestReport() {
        super("speed_test");
    }

    public SpeedTestReport setNetType(byte value) {
        put("nettype", value);
        return this;
    }

    public SpeedTestReport setAvgSpeed(int value) {
        put("avgspeed", value);
        return this;
    }

    public SpeedTestReport setDelay(short value) {
        put("delay", value);
        return this;
    }

    public SpeedTestReport setMaxSpeed(int value) {
        put("maxspeed", value);
        return this;
    }

    public SpeedTestReport setTotalSize(int value) {
        put("totalsize", value);
        return this;
    }

    public SpeedTestReport setTestTime(int value) {
        put("testtime", value);
        return this;
    }
}
