/*
 * Builds one ModConfigSpec in a static initializer, with every value under the "dendras" section.
 * The two damage defaults are read from spell definitions once, when the class loads. Callers read
 * live values through each field's get().
 */
package com.jalmerel.titan;

import com.jalmerel.spell.SpellDefinition;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Balance settings for Dendras. The elemental damage defaults are taken from
 * Boltflare and Augerfrost but are configured independently of those spells.
 */
public final class DendrasConfig {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.DoubleValue FIRE_DAMAGE;
    public static final ModConfigSpec.DoubleValue ICE_DAMAGE;
    public static final ModConfigSpec.DoubleValue CONTROL_DISTANCE;
    public static final ModConfigSpec.DoubleValue FLIGHT_SPEED;
    public static final ModConfigSpec.IntValue ICE_TICKS;
    public static final ModConfigSpec.IntValue ICE_AMPLIFIER;
    public static final ModConfigSpec.IntValue SHOT_INTERVAL;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        builder.push("dendras");
        // Later changes to BOLTFLARE's projectileDamage do not move this default after class load.
        // Allowed range is 0 to 1000.
        FIRE_DAMAGE = builder.comment("Provisional balance default from Boltflare; configurable independently.")
                .defineInRange("fireDamage", SpellDefinition.BOLTFLARE.projectileDamage(), 0.0, 1000.0);
        ICE_DAMAGE = builder.comment("Provisional balance default from Augerfrost; configurable independently.")
                .defineInRange("iceDamage", SpellDefinition.AUGERFROST.projectileDamage(), 0.0, 1000.0);
        // The slow lasts 1 to 1200 ticks, default 80. Amplifier 1 on the next line means level II.
        ICE_TICKS = builder.defineInRange("iceSlowTicks", 80, 1, 1200);
        ICE_AMPLIFIER = builder.defineInRange("iceSlowAmplifier", 1, 0, 10);
        SHOT_INTERVAL = builder.defineInRange("marionetteShotIntervalTicks", 30, 1, 1200);
        // Allowed range is 0.5 to 4.0 blocks, default 2.0.
        CONTROL_DISTANCE = builder.comment("Maximum distance from the near-head/back attachment point, not the victim's feet. Also limits activation.")
                .defineInRange("maximumControlDistance", 2.0, 0.5, 4.0);
        FLIGHT_SPEED = builder.defineInRange("flightBlocksPerTick", 0.45, 0.1, 1.0);
        // pop closes the section before build, so every key belongs to "dendras".
        builder.pop();
        SPEC = builder.build();
    }

    private DendrasConfig() {
    }
}
