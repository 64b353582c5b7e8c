package com.jalmerel.spell;

/** Gameplay purpose shared by a spell. */
public enum SpellCategory {
    ANTI_MAGIC,
    CONJURING,
    HEALING,
    ILLUSION,
    MENTAL,
    MOBILITY,
    OFFENSIVE,
    PORTAL,
    POWER_UP,
    PROTECTIVE,
    RESTRICTIVE,
    SENSORY,
    UTILITY
}
