package com.jalmerel.journal;

import java.util.Locale;

/** The reported physical state of a journal. */
public enum PhysicalState {
    HIDDEN, READABLE, DAMAGED, MISSING, RESTORED;

    public static PhysicalState parse(String text, PhysicalState fallback) {
        try {
            // Matching ignores case and surrounding spaces, so " hidden " parses as HIDDEN.
            return valueOf(text.trim().toUpperCase(Locale.ROOT));
        } catch (Exception e) {
            return fallback;
        }
    }

    /** Whether the text can be read in this state. */
    public boolean legible() {
        // HIDDEN and MISSING are the only states that cannot be read.
        return this == READABLE || this == DAMAGED || this == RESTORED;
    }
}
