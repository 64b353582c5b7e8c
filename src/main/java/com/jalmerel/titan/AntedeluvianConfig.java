/*
 * Declares the Antedeluvian AI's balance settings as one NeoForge config spec under the
 * antedeluvian section. The static block defines each value with a default and an allowed range.
 * It builds SPEC only after every field has been assigned, and readers take current values through
 * the public fields.
 */
package com.jalmerel.titan;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Balance values for the Antedeluvian AI. Cooldowns and durations are game ticks.
 */
public final class AntedeluvianConfig {

    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.DoubleValue PURSUIT_SPEED;
    public static final ModConfigSpec.DoubleValue BRAWL_SPEED;
    public static final ModConfigSpec.DoubleValue MIST_SPEED;
    public static final ModConfigSpec.DoubleValue CLOSE_RANGE;

    public static final ModConfigSpec.IntValue CLAW_COOLDOWN;
    public static final ModConfigSpec.IntValue BITE_COOLDOWN;

    public static final ModConfigSpec.IntValue DRAIN_COOLDOWN;
    public static final ModConfigSpec.IntValue DRAIN_DURATION;
    public static final ModConfigSpec.IntValue DRAIN_TICK_INTERVAL;
    public static final ModConfigSpec.DoubleValue DRAIN_HEAL_FRACTION;

    public static final ModConfigSpec.IntValue VAPOREAL_COOLDOWN;
    public static final ModConfigSpec.IntValue VAPOREAL_DURATION;
    public static final ModConfigSpec.DoubleValue VAPOREAL_GAP_RANGE;
    public static final ModConfigSpec.DoubleValue VAPOREAL_HEALTH_FRACTION;

    // Occasional fighting retreat: breaks off, keeps his distance, then re-engages.
    public static final ModConfigSpec.DoubleValue RETREAT_HEALTH_FRACTION;
    public static final ModConfigSpec.DoubleValue RETREAT_CHANCE;
    public static final ModConfigSpec.IntValue RETREAT_DURATION;
    public static final ModConfigSpec.IntValue RETREAT_COOLDOWN;
    public static final ModConfigSpec.DoubleValue RETREAT_DISTANCE;

    private AntedeluvianConfig() {}

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        // Every key below lives inside this section until the matching pop before the spec is
        // built.
        b.push("antedeluvian");

        // Each defineInRange call gives the key, the default, then the lowest and highest allowed
        // value; here that is 0.78 within 0.2 to 3.0.
        PURSUIT_SPEED = b.comment("Flight speed (blocks/tick) while hunting a distant target.")
                .defineInRange("pursuitSpeed", 0.78D, 0.2D, 3.0D);
        BRAWL_SPEED = b.comment("Flight speed while staying on top of a target in melee.")
                .defineInRange("brawlSpeed", 0.50D, 0.1D, 3.0D);
        MIST_SPEED = b.comment("Flight speed while in Vaporeal mist form.")
                .defineInRange("mistSpeed", 1.45D, 0.3D, 4.0D);
        // A margin in blocks on top of melee reach, not a full distance; the default adds 3
        // blocks.
        CLOSE_RANGE = b.comment("Extra blocks past melee reach that still count as close quarters.")
                .defineInRange("closeRangeMargin", 3.0D, 0.0D, 12.0D);

        CLAW_COOLDOWN = b.comment("Ticks between claw swipes.")
                .defineInRange("clawCooldownTicks", 13, 4, 200);
        BITE_COOLDOWN = b.comment("Ticks between lifesteal bites.")
                .defineInRange("biteCooldownTicks", 34, 10, 400);

        // At 20 ticks per second, the 420-tick default is a 21-second wait between Power Drains.
        DRAIN_COOLDOWN = b.comment("Ticks between Power Drain uses.")
                .defineInRange("powerDrainCooldownTicks", 420, 60, 6000);
        DRAIN_DURATION = b.comment("How long a single Power Drain channel lasts, in ticks.")
                .defineInRange("powerDrainDurationTicks", 50, 10, 200);
        // With the defaults, a 50-tick channel spans five 10-tick pulse intervals.
        DRAIN_TICK_INTERVAL = b.comment("Ticks between damage/heal pulses during Power Drain.")
                .defineInRange("powerDrainPulseTicks", 10, 2, 60);
        // A fraction of damage dealt, not of max health: 8 damage at 0.75 returns 6 health, and
        // the upper bound of 2.0 lets healing exceed the damage.
        DRAIN_HEAL_FRACTION = b.comment("Share of Power Drain damage returned to Antedeluvian as health.")
                .defineInRange("powerDrainHealFraction", 0.75D, 0.0D, 2.0D);

        VAPOREAL_COOLDOWN = b.comment("Ticks between Vaporeal uses.")
                .defineInRange("vaporealCooldownTicks", 460, 60, 6000);
        VAPOREAL_DURATION = b.comment("How long mist form lasts, in ticks.")
                .defineInRange("vaporealDurationTicks", 55, 10, 300);
        VAPOREAL_GAP_RANGE = b.comment("Distance at which a fleeing or ranged target justifies misting in.")
                .defineInRange("vaporealGapRange", 14.0D, 4.0D, 64.0D);
        // A share of max health: at the 0.35 default, 300 max health puts the threshold at 105.
        VAPOREAL_HEALTH_FRACTION = b.comment("Health fraction below which heavy pressure triggers an escape mist.")
                .defineInRange("vaporealEscapeHealthFraction", 0.35D, 0.0D, 1.0D);

        b.comment("Occasional fighting retreat: he breaks off, flees, and keeps his distance for a while before re-engaging.");
        RETREAT_HEALTH_FRACTION = b.comment("Health fraction at or below which he may decide to break off and run.")
                .defineInRange("retreatHealthFraction", 0.60D, 0.0D, 1.0D);
        // The default 0.22 means a 22 percent chance each second while hurt and fighting; the
        // lower bound of 0 turns retreating off.
        RETREAT_CHANCE = b.comment("Per-second chance to break off and flee while hurt and in a fight. 0 disables retreating.")
                .defineInRange("retreatChancePerSecond", 0.22D, 0.0D, 1.0D);
        RETREAT_DURATION = b.comment("How long a retreat lasts, in ticks, before he turns and re-engages.")
                .defineInRange("retreatDurationTicks", 90, 20, 600);
        // Unlike the other cooldowns, this one may be 0, which allows a new retreat right after
        // the last one ends.
        RETREAT_COOLDOWN = b.comment("Ticks after a retreat before he will consider running again.")
                .defineInRange("retreatCooldownTicks", 300, 0, 6000);
        RETREAT_DISTANCE = b.comment("Blocks he tries to open up from the target while retreating.")
                .defineInRange("retreatDistance", 16.0D, 6.0D, 64.0D);

        b.pop();
        // Built last, after every value is defined, so the spec contains the whole section.
        SPEC = b.build();
    }
}
