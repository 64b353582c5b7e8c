/*
 * Declares Pendragon's balance settings in a "pendragon" config section: damage, cooldowns, ranges
 * and flight speed, airborne blast timing, melee cleave, blast splash, Legendary passives and a
 * one-off entry shockwave. Each setting is a static handle on SPEC, which is built once every
 * define and the closing pop have run.
 */
package com.jalmerel.titan;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class PendragonConfig {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.DoubleValue BLAST_DAMAGE;
    public static final ModConfigSpec.DoubleValue SWORD_DAMAGE;
    public static final ModConfigSpec.DoubleValue RANGE;
    public static final ModConfigSpec.DoubleValue FLIGHT_SPEED;
    public static final ModConfigSpec.DoubleValue TAKEOFF_DISTANCE;

    public static final ModConfigSpec.IntValue BLAST_COOLDOWN;
    public static final ModConfigSpec.IntValue RAIN_COOLDOWN;
    public static final ModConfigSpec.IntValue SWORD_COUNT;
    public static final ModConfigSpec.IntValue WARNING_TICKS;

    public static final ModConfigSpec.IntValue FLYING_BLAST_COOLDOWN;
    public static final ModConfigSpec.DoubleValue CLEAVE_RADIUS;
    public static final ModConfigSpec.DoubleValue CLEAVE_FRACTION;

    public static final ModConfigSpec.DoubleValue BLAST_AOE_RADIUS;
    public static final ModConfigSpec.DoubleValue BLAST_AOE_FRACTION;
    public static final ModConfigSpec.DoubleValue BLAST_AOE_KNOCKBACK;

    public static final ModConfigSpec.DoubleValue RESILIENCE_FRACTION;
    public static final ModConfigSpec.DoubleValue KNOCKBACK_RESISTANCE;
    public static final ModConfigSpec.DoubleValue TITAN_SEARCH_RANGE;

    public static final ModConfigSpec.DoubleValue PRESENCE_RADIUS;
    public static final ModConfigSpec.DoubleValue PRESENCE_KNOCKBACK;
    public static final ModConfigSpec.DoubleValue PRESENCE_DAMAGE;
    public static final ModConfigSpec.IntValue PRESENCE_COOLDOWN;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        b.comment("Normal Pendragon. Provisional damage/timing balance; cooldowns are ticks.")
                .push("pendragon");
        // Damage values may be set to 0, while the cooldowns below have a floor of 1 tick, so none
        // of them can be zero.
        BLAST_DAMAGE = b.defineInRange("blastDamage", 30.0D, 0.0D, 1000.0D);
        SWORD_DAMAGE = b.defineInRange("swordDamage", 18.0D, 0.0D, 1000.0D);
        // On the ground the blast defaults to 80 ticks (4 s) and the sword rain to 240 ticks (12
        // s), and the 72000-tick ceiling is one hour.
        BLAST_COOLDOWN = b.defineInRange("blastCooldownTicks", 80, 1, 72000);
        RAIN_COOLDOWN = b.defineInRange("swordRainCooldownTicks", 240, 1, 72000);
        // The sword count runs from 3 to 32, and the warning defaults to 25 ticks, which is 1.25
        // s.
        SWORD_COUNT = b.defineInRange("swordCount", 16, 3, 32);
        WARNING_TICKS = b.defineInRange("swordWarningTicks", 25, 1, 100);
        // Ability range and takeoff distance have overlapping ranges, with defaults of 40 and 18
        // blocks. Flight speed is given in blocks per tick, so 0.55 is 11 blocks per second.
        RANGE = b.defineInRange("abilityRange", 40.0D, 8.0D, 64.0D);
        TAKEOFF_DISTANCE = b.defineInRange("takeoffDistance", 18.0D, 12.0D, 48.0D);
        FLIGHT_SPEED = b.defineInRange("flightBlocksPerTick", 0.55D, 0.1D, 1.2D);

        b.comment("Airborne pressure: his energy blast comes faster while he is in the air, so running does not buy safety.");
        // Against the 80-tick ground blast, 55 ticks fires about 45% more often.
        FLYING_BLAST_COOLDOWN = b.comment(
                        "Blast cooldown in ticks while airborne (55 ticks = 2.75s).")
                .defineInRange("flyingBlastCooldownTicks", 55, 1, 72000);

        b.comment("Melee cleave: a landed blow on his main target also catches whatever is stood around it.");
        CLEAVE_RADIUS = b.comment(
                        "Blocks around the main melee target that also take the cleave.")
                .defineInRange("meleeCleaveRadius", 4.0D, 0.0D, 16.0D);
        // With the default of 0.5, a blow of 20 damage deals 10 to each cleaved enemy within 4
        // blocks.
        CLEAVE_FRACTION = b.comment(
                        "Share of his melee damage dealt to cleaved enemies. 0 disables the cleave.")
                .defineInRange("meleeCleaveFraction", 0.5D, 0.0D, 1.0D);

        b.comment("Energy Blast impact: a contained energy burst. Never damages terrain.");
        BLAST_AOE_RADIUS = b.comment(
                        "Blast splash radius in blocks.")
                .defineInRange("blastAoeRadius", 4.5D, 0.0D, 16.0D);
        // At the default share of 0.5, a 30-damage blast hits splashed enemies within 4.5 blocks
        // for 15.
        BLAST_AOE_FRACTION = b.comment(
                        "Share of blast damage dealt to splashed enemies. 0 disables the splash.")
                .defineInRange("blastAoeFraction", 0.5D, 0.0D, 1.0D);
        BLAST_AOE_KNOCKBACK = b.comment(
                        "Knockback strength applied to splashed enemies.")
                .defineInRange("blastAoeKnockback", 0.9D, 0.0D, 4.0D);

        b.comment("Legendary passives.");
        // At 0.2, a 50-point hit from a non-Legendary enemy Titan drops to 40.
        RESILIENCE_FRACTION = b.comment(
                        "Share of damage ignored from non-Legendary enemy Titans. 0 disables it.")
                .defineInRange("legendaryResilienceFraction", 0.2D, 0.0D, 1.0D);
        // The 0 to 1 range matches the vanilla knockback resistance attribute, where 0.9 cancels
        // 90% of knockback.
        KNOCKBACK_RESISTANCE = b.comment(
                        "Knockback resistance for a 12.5-block Titan. 1.0 would be immovable.")
                .defineInRange("knockbackResistance", 0.9D, 0.0D, 1.0D);
        TITAN_SEARCH_RANGE = b.comment(
                        "Range in blocks within which he looks for an enemy Titan to prioritise.")
                .defineInRange("titanSearchRange", 40.0D, 4.0D, 128.0D);

        b.comment("Combat presence: a one-off roar and shockwave when he enters a real fight.");
        PRESENCE_RADIUS = b.comment(
                        "Radius of the entry shockwave.")
                .defineInRange("presenceRadius", 8.0D, 0.0D, 32.0D);
        PRESENCE_KNOCKBACK = b.comment(
                        "Knockback of the entry shockwave. Presentation, not an attack.")
                .defineInRange("presenceKnockback", 0.6D, 0.0D, 3.0D);
        // The default of 1.0 damage is half a heart.
        PRESENCE_DAMAGE = b.comment(
                        "Damage of the entry shockwave. Deliberately near zero.")
                .defineInRange("presenceDamage", 1.0D, 0.0D, 20.0D);
        // Unlike the combat cooldowns, this one may be 0, and the default of 600 ticks is 30
        // seconds.
        PRESENCE_COOLDOWN = b.comment(
                        "Minimum ticks between entry shockwaves, so it cannot be spammed.")
                .defineInRange("presenceCooldownTicks", 600, 0, 72000);
        b.pop();
        SPEC = b.build();
    }

    private PendragonConfig() {
    }
}
