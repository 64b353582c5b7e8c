/*
 * Titan classes, each with a display label and a creative sort order that equals its declaration
 * position.
 */
package com.jalmerel.titan;

/** Titan classification with display names. */
public enum TitanType {
    DRACO("Draco-Titan"), GAIA("Gaia-Titan"), HECTO("Hecto-Titan"), KRONO("Krono-Titan"),
    LITHO("Litho-Titan"), MESO("Meso-Titan"), SWARA("Swara-Titan"), YAMA("Yama-Titan"),
    LEGENDARY("Legendary Titan");

    private final String displayName;
    private final int creativeOrder;

    TitanType(String displayName) { this.displayName = displayName; this.creativeOrder = ordinal(); }

    public String displayName() { return displayName; }

    /** Sort position, following declaration order. */
    public int creativeOrder() { return creativeOrder; }
}
