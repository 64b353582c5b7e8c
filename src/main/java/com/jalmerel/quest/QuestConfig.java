/*
 * Defines the server config spec for the Holotome locator in a static initializer. Both values
 * live in a "locator" section: it is pushed before they are defined and popped before build. The
 * radius is clamped to 8–400 chunks with a default of 100. The cooldown default of 100 ticks is 5
 * seconds, and 0 removes the wait entirely.
 */
package com.jalmerel.quest;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Server config for the Holotome locator: how far one search reaches and how often a player
 * may search.
 */
public final class QuestConfig {
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.IntValue LOCATE_RADIUS_CHUNKS;
    public static final ModConfigSpec.IntValue LOCATE_COOLDOWN_TICKS;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        builder.comment("Holotome quest locator.").push("locator");
        LOCATE_RADIUS_CHUNKS = builder
                .comment("How far, in chunks, one LOCATE press searches. Larger finds more but costs more once per press.")
                .defineInRange("maxSearchRadiusChunks", 100, 8, 400);
        LOCATE_COOLDOWN_TICKS = builder
                .comment("Minimum time between two searches by the same player (20 ticks = 1 second).")
                .defineInRange("cooldownTicks", 100, 0, 72000);
        builder.pop();
        SPEC = builder.build();
    }

    private QuestConfig() {
    }
}
