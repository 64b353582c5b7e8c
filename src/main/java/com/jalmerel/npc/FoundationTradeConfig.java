/*
 * Builds a NeoForge config spec with one integer under the "dante_foundation_trade" section: the
 * Emerald price of the Freelancer Amulet, default 8, allowed range 0 to 64. freelancerCost reads
 * it and returns the default 8 when the value is read before the config has loaded and get()
 * throws IllegalStateException.
 */
package com.jalmerel.npc;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Config for Dante Vale's Freelancer Amulet purchase.
 */
public final class FoundationTradeConfig {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.IntValue FREELANCER_EMERALD_COST;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        builder.push("dante_foundation_trade");
        FREELANCER_EMERALD_COST = builder
                .comment("Emeralds Dante Vale asks for the Freelancer Amulet (once per player; 0 = free).")
                .defineInRange("freelancerEmeraldCost", 8, 0, 64);
        builder.pop();
        SPEC = builder.build();
    }

    private FoundationTradeConfig() {
    }

    public static int freelancerCost() {
        try {
            return FREELANCER_EMERALD_COST.get();
        } catch (IllegalStateException beforeLoad) {
            return 8;
        }
    }
}
