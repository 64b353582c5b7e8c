/*
 * The relation between two factions, parsed from a stored name with NEUTRAL as the default.
 */
package com.jalmerel.faction;

public enum FactionRelation {
    NEUTRAL, ALLIED, ENEMY;

    public static FactionRelation parse(String value) {
        try {
            return valueOf(value);
        } catch (IllegalArgumentException | NullPointerException ignored) {
            return NEUTRAL;
        }
    }
}
