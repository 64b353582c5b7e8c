package com.jalmerel.npc.ai;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Switch for the shared Seeker combat AI. On by default; off falls back to the older single-spell combat.
 */
public final class SeekerAiConfig {

    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.BooleanValue ENABLED;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        b.push("seekerai");
        ENABLED = b.comment("Use the shared Seeker combat AI (full spell loadouts). False falls back to the older single-spell combat.")
                .define("enabled", true);
        b.pop();
        SPEC = b.build();
    }

    private SeekerAiConfig() {
    }

    /**
     * Reading before the config is loaded throws; any Throwable here counts as enabled, matching
     * the default of true.
     */
    public static boolean enabled() {
        try {
            return ENABLED.get();
        } catch (Throwable whileLoading) {
            // config not readable yet: default to on
            return true;
        }
    }

    /**
     * Failures to set or save are swallowed, so the switch may silently stay unchanged before the
     * config loads.
     */
    public static void setEnabled(boolean value) {
        try {
            ENABLED.set(value);
            ENABLED.save();
        } catch (Throwable ignored) {
        }
    }
}
