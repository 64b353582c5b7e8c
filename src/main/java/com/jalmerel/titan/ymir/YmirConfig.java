/*
 * Declares Ymir's servant caps and Summon Allies cooldown as one NeoForge config spec, built once
 * in the static initializer. The accessors return the configured value once SPEC is loaded and
 * otherwise the same defaults the spec declares (4, 4 and 440).
 */
package com.jalmerel.titan.ymir;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Ymir's tunable limits: how many servants she keeps alive and how often she may call them.
 * Every accessor falls back to its default while {@code SPEC} is not loaded.
 */
public final class YmirConfig {

    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.IntValue MAX_ICE_CREATURES;
    public static final ModConfigSpec.IntValue MAX_FROST_MINIONS;
    public static final ModConfigSpec.IntValue SUMMON_COOLDOWN_TICKS;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        // Push and pop place the three keys under a "ymir" section.
        builder.push("ymir");
        // A cap of 0 is within range. It makes missingGround, or missingAir for the flyer cap,
        // always return 0, so that kind is never summoned.
        MAX_ICE_CREATURES = builder
                .comment("Most Ice Creatures (ground servants) one Ymir keeps alive at once.")
                .defineInRange("ymirMaxIceCreatures", 4, 0, 12);
        MAX_FROST_MINIONS = builder
                .comment("Most Frost Minions (flying servants) one Ymir keeps alive at once.")
                .defineInRange("ymirMaxFrostMinions", 4, 0, 12);
        // The default of 440 ticks is 22 seconds. The range runs from 5 seconds to 5 minutes.
        SUMMON_COOLDOWN_TICKS = builder
                .comment("Ticks between two uses of Summon Allies (20 ticks = 1 second).")
                .defineInRange("ymirSummonAlliesCooldownTicks", 440, 100, 6000);
        builder.pop();
        SPEC = builder.build();
    }

    private YmirConfig() {
    }

    public static int maxIceCreatures() {
        return SPEC.isLoaded() ? MAX_ICE_CREATURES.get() : 4;
    }

    public static int maxFrostMinions() {
        return SPEC.isLoaded() ? MAX_FROST_MINIONS.get() : 4;
    }

    public static int summonCooldownTicks() {
        return SPEC.isLoaded() ? SUMMON_COOLDOWN_TICKS.get() : 440;
    }
}
