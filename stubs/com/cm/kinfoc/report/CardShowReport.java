package com.cm.kinfoc.report;

import com.cm.kinfoc.KInfocReport;

/**
 * Stand-in for the maker's analytics SDK (kinfoc), not served by any registry: the card_show report.
 * report() records the fields set here to the log (see KInfocReport).
 */
public class CardShowReport extends KInfocReport {

    public CardShowReport() {
        super("card_show");
    }

    public CardShowReport setCard(byte value) {
        put("card", value);
        return this;
    }

    public CardShowReport setAction(byte value) {
        put("action", value);
        return this;
    }
}
