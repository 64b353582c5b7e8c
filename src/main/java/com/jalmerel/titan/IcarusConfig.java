/*
 * Defines the Icarus combat settings in an "icarus" config section: an attack cooldown, two
 * status-effect durations, three distance bounds and two speeds, each read through its static
 * handle once SPEC is loaded.
 */
package com.jalmerel.titan;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class IcarusConfig {
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.IntValue BLINDING_BOLT_COOLDOWN;
    public static final ModConfigSpec.IntValue BLINDNESS_TICKS;
    public static final ModConfigSpec.IntValue DISRUPTION_TICKS;
    public static final ModConfigSpec.DoubleValue RETREAT_RANGE;
    public static final ModConfigSpec.DoubleValue IDEAL_MINIMUM_RANGE;
    public static final ModConfigSpec.DoubleValue IDEAL_MAXIMUM_RANGE;
    public static final ModConfigSpec.DoubleValue COMBAT_FLIGHT_SPEED;
    public static final ModConfigSpec.DoubleValue BLINDING_BOLT_SPEED;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        builder.push("icarus");
        // 28 ticks is 1.4 seconds at 20 ticks per second.
        BLINDING_BOLT_COOLDOWN = builder.comment(
                        "Minimum ticks between Icarus ranged attacks.")
                .defineInRange("blindingBoltCooldownTicks", 28, 10, 1200);
        // The default of 60 ticks is 3 seconds, against 2.5 seconds for the mob disruption below,
        // and both are capped at 400 ticks, or 20 seconds.
        BLINDNESS_TICKS = builder.comment(
                        "Blindness duration applied to players and Seeker NPCs.")
                .defineInRange("blindnessDurationTicks", 60, 10, 400);
        DISRUPTION_TICKS = builder.comment(
                        "Weakness duration used to disrupt Titans and other mobs.")
                .defineInRange("mobDisruptionDurationTicks", 50, 10, 400);
        // With the defaults, retreat applies inside 5 blocks and the ideal band runs from 7 to 15
        // blocks, and each bound is set separately within its own range.
        RETREAT_RANGE = builder.defineInRange(
                "immediateRetreatDistance", 5.0D, 2.0D, 10.0D);
        IDEAL_MINIMUM_RANGE = builder.defineInRange(
                "idealMinimumRange", 7.0D, 4.0D, 20.0D);
        IDEAL_MAXIMUM_RANGE = builder.defineInRange(
                "idealMaximumRange", 15.0D, 8.0D, 40.0D);
        COMBAT_FLIGHT_SPEED = builder.defineInRange(
                "combatFlightSpeed", 1.65D, 0.2D, 3.0D);
        BLINDING_BOLT_SPEED = builder.defineInRange(
                "blindingBoltSpeed", 2.15D, 0.5D, 5.0D);
        builder.pop();
        SPEC = builder.build();
    }

    private IcarusConfig() {}
}
