/*
 * Builds a NeoForge config spec for the Necklace in a static initializer, under one section named
 * necklace_of_tutankhamun, with each integer clamped to a range. The accessors read through get,
 * which returns hard-coded fallbacks until SPEC is loaded. Those fallbacks repeat the
 * defineInRange defaults, so a changed default must be changed in both places. Durations and
 * cooldown are defined in seconds, and the accessors return them as ticks at 20 per second.
 */
package com.jalmerel.artifact.nullifier;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Necklace of Tutankhamun tunables, kept apart from the generic nullifier config.
 *
 * <p>Until the spec is loaded, the accessors return the built-in defaults.
 */
public final class NecklaceConfig {
    private NecklaceConfig() {}

    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.IntValue MAX_NULLIFIERS;
    public static final ModConfigSpec.IntValue MAX_GREATER;
    public static final ModConfigSpec.IntValue CONTROL_RANGE;
    public static final ModConfigSpec.IntValue COMMAND_RANGE;
    public static final ModConfigSpec.IntValue DURATION_SECONDS;
    public static final ModConfigSpec.IntValue GREATER_DURATION_SECONDS;
    public static final ModConfigSpec.IntValue COOLDOWN_SECONDS;
    public static final ModConfigSpec.IntValue ENERGY_COST;
    public static final ModConfigSpec.BooleanValue CONTROL_PLAYER_OWNED;

    static {
        // push and pop bracket every entry, so all keys sit inside the one section; build must
        // come after pop.
        var b = new ModConfigSpec.Builder();
        b.push("necklace_of_tutankhamun");
        MAX_NULLIFIERS = b.comment("Most Nullifiers one Dominion controls at once.")
                .defineInRange("necklaceMaxNullifiers", 12, 1, 64);
        MAX_GREATER = b.comment("Most GREATER Nullifiers inside that cap.")
                .defineInRange("necklaceMaxGreaterNullifiers", 2, 0, 16);
        CONTROL_RANGE = b.comment("Radius of the initial control pulse (blocks).")
                .defineInRange("necklaceControlRange", 48, 8, 128);
        COMMAND_RANGE = b.comment("Controlled Nullifiers further than this from the bearer for 3 s are released (blocks).")
                .defineInRange("necklaceCommandRange", 64, 16, 256);
        DURATION_SECONDS = b.comment("Dominion length for LESSER/STANDARD Nullifiers.")
                .defineInRange("necklaceDurationSeconds", 30, 5, 600);
        GREATER_DURATION_SECONDS = b.comment("Dominion length for GREATER Nullifiers.")
                .defineInRange("necklaceGreaterDurationSeconds", 15, 3, 600);
        COOLDOWN_SECONDS = b.comment("Cooldown of the Necklace instance, starting when Dominion ends.")
                .defineInRange("necklaceCooldownSeconds", 120, 0, 3600);
        ENERGY_COST = b.comment("Seeker Energy spent when Dominion activates.")
                .defineInRange("necklaceEnergyCost", 25, 0, 500);
        CONTROL_PLAYER_OWNED = b.comment("If true, Dominion may take control of Nullifiers bonded to OTHER players. Default false:",
                        "they are only briefly suppressed, then return to their Seeker (no PvP theft).")
                .define("necklaceCanControlPlayerOwnedNullifiers", false);
        b.pop();
        SPEC = b.build();
    }

    /**
     * Lets callers read values before the config file loads, for example during early setup, and
     * get the defaults instead.
     */
    private static int get(ModConfigSpec.IntValue v, int fallback) {
        return SPEC.isLoaded() ? v.get() : fallback;
    }

    public static int maxNullifiers() { return get(MAX_NULLIFIERS, 12); }
    public static int maxGreater() { return get(MAX_GREATER, 2); }
    /**
     * The int value widens to double for use as a block radius; the default is 48.0.
     */
    public static double controlRange() { return get(CONTROL_RANGE, 48); }
    public static double commandRange() { return get(COMMAND_RANGE, 64); }
    /**
     * Converts seconds to ticks; the default 30 s gives 600 ticks, and the 600 s maximum gives
     * 12000.
     */
    public static int durationTicks() { return get(DURATION_SECONDS, 30) * 20; }
    public static int greaterDurationTicks() { return get(GREATER_DURATION_SECONDS, 15) * 20; }
    /**
     * A configured 0 gives a cooldown of 0 ticks.
     */
    public static int cooldownTicks() { return get(COOLDOWN_SECONDS, 120) * 20; }
    public static int energyCost() { return get(ENERGY_COST, 25); }
    public static boolean controlPlayerOwned() {
        // Reports false until loading, which matches the defined default of false.
        return SPEC.isLoaded() && CONTROL_PLAYER_OWNED.get();
    }
}
