package com.jalmerel.quest;

/**
 * Where a quest sits in the per-player state machine.
 */
public enum QuestState {
    LOCKED,
    AVAILABLE,
    ACTIVE,
    COMPLETED,
    CLAIMED;

    /** The state at the given ordinal, or {@link #LOCKED} for anything unrecognised. */
    public static QuestState byOrdinal(int ordinal) {
        // Stored ordinals are bounds-checked, so out-of-range saved data falls back to LOCKED.
        // Reordering the constants changes what saved ordinals mean.
        QuestState[] values = values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : LOCKED;
    }
}
