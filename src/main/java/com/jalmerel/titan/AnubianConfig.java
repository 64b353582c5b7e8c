/*
 * Declares the Anubian combat AI's tunables as one NeoForge config spec under the anubian section.
 * It covers hover movement, melee cooldowns, the Obsidian Sword strike and the flame blast. Each
 * value is defined with a default and an allowed range in the static block, after which SPEC is
 * built.
 */
package com.jalmerel.titan;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Tunables for the Anubian combat AI.
 */
public final class AnubianConfig {

    public static final ModConfigSpec SPEC;

    // Movement. Anubian glides just above the ground.
    public static final ModConfigSpec.DoubleValue ADVANCE_SPEED;
    public static final ModConfigSpec.DoubleValue BRAWL_SPEED;
    public static final ModConfigSpec.DoubleValue HOVER_HEIGHT;

    // Melee: punches and two-armed smashes.
    public static final ModConfigSpec.IntValue PUNCH_COOLDOWN;
    public static final ModConfigSpec.IntValue SMASH_COOLDOWN;

    // Obsidian Sword special attack.
    public static final ModConfigSpec.IntValue SWORD_COOLDOWN;
    public static final ModConfigSpec.DoubleValue SWORD_DAMAGE_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue SWORD_REACH_BONUS;

    // Flame blast: support fire, weaker than a normal hit and on a long cooldown.
    public static final ModConfigSpec.IntValue FLAME_COOLDOWN;
    public static final ModConfigSpec.DoubleValue FLAME_MAX_RANGE;
    public static final ModConfigSpec.DoubleValue FLAME_DAMAGE_MULTIPLIER;
    public static final ModConfigSpec.IntValue FLAME_BURN_TICKS;

    private AnubianConfig() {}

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        // Keys below are grouped under this section until pop.
        b.push("anubian");

        ADVANCE_SPEED = b.comment("Hover glide speed (blocks/tick) while closing on a target.")
                .defineInRange("advanceSpeed", 0.46D, 0.1D, 2.0D);
        BRAWL_SPEED = b.comment("Hover glide speed while staying on a target in melee.")
                .defineInRange("brawlSpeed", 0.30D, 0.05D, 2.0D);
        // Measured in blocks above the ground; the lower bound of 0 allows no hover at all.
        HOVER_HEIGHT = b.comment("Blocks Anubian floats above the ground while fighting.")
                .defineInRange("hoverHeight", 1.10D, 0.0D, 5.0D);

        PUNCH_COOLDOWN = b.comment("Ticks between heavy punches.")
                .defineInRange("punchCooldownTicks", 22, 6, 200);
        SMASH_COOLDOWN = b.comment("Ticks between two-armed smashes.")
                .defineInRange("smashCooldownTicks", 60, 10, 400);

        SWORD_COOLDOWN = b.comment("Ticks between Obsidian Sword strikes.")
                .defineInRange("obsidianSwordCooldownTicks", 150, 20, 2000);
        // Scales a normal hit: a 10-damage hit becomes 18.5 at the default 1.85.
        SWORD_DAMAGE_MULTIPLIER = b.comment("Obsidian Sword damage, relative to a normal hit.")
                .defineInRange("obsidianSwordDamageMultiplier", 1.85D, 0.5D, 6.0D);
        // Added on top of normal reach, so the default grows reach by 2.5 blocks.
        SWORD_REACH_BONUS = b.comment("Extra blocks of reach the Obsidian Sword adds.")
                .defineInRange("obsidianSwordReachBonus", 2.5D, 0.0D, 10.0D);

        // The 110-tick default is 5.5 seconds at 20 ticks per second.
        FLAME_COOLDOWN = b.comment("Ticks between flame blasts. Support fire only; kept long on purpose.")
                .defineInRange("flameBlastCooldownTicks", 110, 20, 2000);
        FLAME_MAX_RANGE = b.comment("Maximum range of a flame blast.")
                .defineInRange("flameBlastMaxRange", 20.0D, 5.0D, 64.0D);
        // Below 1 by default, so a 10-damage hit becomes a 5.5-damage blast.
        FLAME_DAMAGE_MULTIPLIER = b.comment("Flame blast damage, relative to a normal hit.")
                .defineInRange("flameBlastDamageMultiplier", 0.55D, 0.1D, 3.0D);
        // A tick count, seconds times 20: the default 60 is three seconds, and 0 applies no
        // burning.
        FLAME_BURN_TICKS = b.comment("Seconds*20 of burning applied by a flame blast.")
                .defineInRange("flameBlastBurnTicks", 60, 0, 400);

        b.pop();
        SPEC = b.build();
    }
}
