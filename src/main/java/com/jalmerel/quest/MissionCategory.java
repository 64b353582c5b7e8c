package com.jalmerel.quest;

import java.util.Locale;

/**
 * The kind of a mission. The Holotome lists missions grouped by category in this order, and the
 * ordinal is what is synced to the client, so constants are only ever added at the end.
 */
public enum MissionCategory {
    CANON,
    SIDE,
    FACTION,
    EXPLORATION,
    TRAINING,
    EVENT;

    /** The category named by {@code raw}, case-insensitive and trimmed; {@link #SIDE} when unknown. */
    public static MissionCategory parse(String raw) {
        if (raw != null) {
            for (MissionCategory category : values()) {
                // Matching ignores case and surrounding spaces, so " side " and "SIDE" both give
                // SIDE.
                if (category.name().equalsIgnoreCase(raw.trim())) {
                    return category;
                }
            }
        }
        // Null, blank and unknown names all fall back to SIDE.
        return SIDE;
    }

    /** Translation key of the category name; {@code + ".plural"} names the Holotome heading. */
    public String langKey() {
        // Locale.ROOT keeps the key the same under any default locale. EXPLORATION gives
        // "gui.huntik.holotome.category.exploration".
        return "gui.huntik.holotome.category." + name().toLowerCase(Locale.ROOT);
    }
}
