/*
 * Lists the five stats in a fixed order; byOrdinal maps an index back to a stat and returns null
 * when it is out of range.
 */
package com.jalmerel.seeker;

/** The five upgradeable Seeker stats. */
public enum SeekerStat {
    STRENGTH,
    AGILITY,
    VITALITY,
    INTELLIGENCE,
    SPIRIT;

    public static SeekerStat byOrdinal(int index) {
        SeekerStat[] values = values();
        return index >= 0 && index < values.length ? values[index] : null;
    }
}
