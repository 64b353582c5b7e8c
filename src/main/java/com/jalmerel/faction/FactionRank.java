/*
 * Three faction ranks whose declaration order sets their precedence, each carrying a label string.
 */
package com.jalmerel.faction;

/** Rank ordinals are ordered from most privileged to least privileged. */
public enum FactionRank {
    LEADER("Leader"),
    OFFICER("Officer"),
    MEMBER("Member");

    public final String label;

    FactionRank(String label) { this.label = label; }

    /**
     * A lower ordinal ranks higher. LEADER (0) outranks OFFICER (1), and no rank outranks itself.
     */
    public boolean outranks(FactionRank other) { return ordinal() < other.ordinal(); }

    public static FactionRank parse(String value, FactionRank fallback) {
        try {
            // The lookup matches exact constant names and is case-sensitive. Unknown or null input
            // returns the caller's fallback.
            return valueOf(value);
        } catch (IllegalArgumentException | NullPointerException ignored) {
            return fallback;
        }
    }
}
