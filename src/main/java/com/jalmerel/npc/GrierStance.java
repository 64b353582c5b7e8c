/*
 * Grier's possible stances, each deciding whether he attacks players, which factions he is hostile
 * to, and two further flags; fromTag parses a stance from text.
 */
package com.jalmerel.npc;

import java.util.Locale;

public enum GrierStance {
    ORGANIZATION_COMMANDER,
    SUTOS_RULER,
    ANTI_SPIRAL_ALLY,
    ORGANIZATION_LEADER;

    /** Whether this stance attacks players. */
    public boolean hostileToPlayers() {
        return this == ORGANIZATION_COMMANDER;
    }

    /** Whether this stance is hostile to the given faction. */
    public boolean hostileTo(final SeekerFaction faction) {
        // ORGANIZATION_COMMANDER takes on the Organization's hostility, so it spares the
        // Organization and Professor Castle's guard; the two allied stances oppose only the Blood
        // Spiral.
        return switch (this) {
            case ORGANIZATION_COMMANDER -> SeekerFaction.ORGANIZATION.isHostileToward(faction);
            case SUTOS_RULER -> false;
            case ANTI_SPIRAL_ALLY, ORGANIZATION_LEADER -> faction == SeekerFaction.BLOOD_SPIRAL;
        };
    }

    public boolean heroAlly() {
        return this == ANTI_SPIRAL_ALLY;
    }

    public boolean breakerPowerbonded() {
        return this == ANTI_SPIRAL_ALLY || this == ORGANIZATION_LEADER;
    }

    public static GrierStance fromTag(final String tag) {
        try {
            // Trimmed and upper-cased, so " sutos_ruler " gives SUTOS_RULER; any unknown name
            // falls back to ORGANIZATION_COMMANDER.
            return valueOf(tag.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return ORGANIZATION_COMMANDER;
        }
    }
}
