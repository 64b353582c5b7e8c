package com.jalmerel.client.render;

/**
 * Marks the span in which the Holotome screen draws a titan as a hologram. Renderers and layers
 * check {@link #isActive()} to skip world-only effects (auras, glows, clouds) inside it.
 */
public final class HolotomeHologramContext {
    /** Nesting depth, so a hologram drawn inside another still ends in the right place. */
    private static int depth;

    private HolotomeHologramContext() {}

    /**
     * Each begin needs its own end. Otherwise the depth stays above zero and world-only effects
     * stay hidden after the hologram.
     */
    public static void begin() {
        depth++;
    }

    /** Never drops below zero, so an unmatched end cannot hide a later begin. */
    public static void end() {
        if (depth > 0) depth--;
    }

    public static boolean isActive() {
        return depth > 0;
    }
}
