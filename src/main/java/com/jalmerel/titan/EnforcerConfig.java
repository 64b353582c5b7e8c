/*
 * Builds a NeoForge config spec for Enforcer combat tuning under an "enforcer" section, exposing
 * each value as a static handle next to the finished SPEC.
 */
package com.jalmerel.titan;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class EnforcerConfig {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.IntValue LASER_COOLDOWN;
    public static final ModConfigSpec.DoubleValue CLOSE_RANGE;
    public static final ModConfigSpec.DoubleValue MAXIMUM_LASER_RANGE;
    public static final ModConfigSpec.DoubleValue PREFERRED_LASER_RANGE;
    public static final ModConfigSpec.DoubleValue FLIGHT_SPEED;
    public static final ModConfigSpec.DoubleValue TITAN_SEARCH_RANGE;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        // Push opens the "enforcer" section, so every key defined below is stored as
        // enforcer.<key> until the pop just before build.
        builder.push("enforcer");
        // The default of 50 ticks is 2.5 seconds at 20 ticks per second, and the allowed range
        // runs from half a second to one minute.
        LASER_COOLDOWN = builder.comment(
                        "Ticks between successful eye-laser attempts.")
                .defineInRange("eyeLaserCooldownTicks", 50, 10, 1200);
        CLOSE_RANGE = builder.comment(
                        "Inside this distance Enforcer switches to claws and its existing dive attack.")
                .defineInRange("closeCombatDistance", 7.0D, 2.0D, 16.0D);
        MAXIMUM_LASER_RANGE = builder.defineInRange(
                "maximumEyeLaserRange", 26.0D, 8.0D, 64.0D);
        PREFERRED_LASER_RANGE = builder.defineInRange(
                "preferredEyeLaserRange", 15.0D, 6.0D, 40.0D);
        FLIGHT_SPEED = builder.defineInRange(
                "combatFlightSpeed", 1.45D, 0.2D, 3.0D);
        TITAN_SEARCH_RANGE = builder.comment(
                        "Range used to find an enemy Titan before falling back to normal targeting.")
                .defineInRange("enemyTitanPriorityRange", 48.0D, 8.0D, 128.0D);
        builder.pop();
        // SPEC is built only after every define and the pop, and the static handles cannot be read
        // until this spec has been registered and loaded.
        SPEC = builder.build();
    }

    private EnforcerConfig() {}
}
