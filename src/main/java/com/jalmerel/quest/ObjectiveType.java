package com.jalmerel.quest;

import java.util.Locale;
import java.util.Optional;

/**
 * The kinds of things a Holotome objective can wait on. Some are credited from game events as
 * they happen; the rest are read from the player's state.
 */
public enum ObjectiveType {
    /** Hold N of an item. */
    OBTAIN_ITEM(false),
    /** Hold an amulet of a specific Titan. */
    OBTAIN_TITAN_AMULET(false),
    /** Bond a Titan. */
    BOND_TITAN(false),
    /** Summon a specific Titan. */
    SUMMON_TITAN(true),
    /** Learn a spell. */
    LEARN_SPELL(false),
    /** Discover a structure. */
    DISCOVER_STRUCTURE(false),
    /** Enter a structure. */
    ENTER_STRUCTURE(false),
    /** Defeat a specific entity type, or a Seeker NPC of a given role. */
    DEFEAT_ENTITY(true),
    /** Defeat any member of a faction. */
    DEFEAT_NPC_FACTION(true),
    /** Reach a Seeker level. */
    REACH_SEEKER_LEVEL(false),
    /** Use an item. */
    USE_ITEM(true),
    /** Cast a spell. */
    USE_SPELL(true),
    /** A named flag raised by other code when something with no game event of its own happens. */
    FLAG(true),
    /** A discovery. */
    DISCOVERY(false),
    /** Claim a Titan. */
    CLAIM_TITAN(false);

    /**
     * Events are credited as they happen; everything else is re-read from player state, so a wrong
     * flag here means progress is never counted.
     */
    private final boolean event;

    ObjectiveType(boolean event) {
        this.event = event;
    }

    /** Whether progress comes from a game event. */
    public boolean isEvent() {
        return event;
    }

    /**
     * Case and surrounding whitespace are ignored; null, blank or unknown text all give empty,
     * because the catch takes every exception, including the one thrown on null.
     */
    public static Optional<ObjectiveType> parse(String text) {
        try {
            return Optional.of(ObjectiveType.valueOf(text.trim().toUpperCase(Locale.ROOT)));
        } catch (Exception e) {
            return Optional.empty();
        }
    }
}
