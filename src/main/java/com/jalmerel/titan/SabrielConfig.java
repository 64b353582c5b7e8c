/*
 * Declares Sabriel's tuning in a "sabriel" config section: knockback resistance, lunge, sword
 * combo, parry and riposte, guarding her Seeker, a danger boost and Injury resistance. Every value
 * is a static handle on SPEC, readable once the spec is loaded.
 */
package com.jalmerel.titan;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class SabrielConfig {
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.DoubleValue KNOCKBACK_RESISTANCE;
    public static final ModConfigSpec.DoubleValue LUNGE_RANGE;
    public static final ModConfigSpec.IntValue LUNGE_COOLDOWN;
    public static final ModConfigSpec.DoubleValue LUNGE_DRIVE;
    public static final ModConfigSpec.IntValue COMBO_RECOVERY;
    public static final ModConfigSpec.IntValue COMBO_MAX_HITS;
    public static final ModConfigSpec.DoubleValue PRESSURE_CHAIN_CHANCE;
    public static final ModConfigSpec.DoubleValue PARRY_CHANCE;
    public static final ModConfigSpec.IntValue PARRY_COOLDOWN;
    public static final ModConfigSpec.DoubleValue PARRY_ARC_DEGREES;
    public static final ModConfigSpec.DoubleValue RIPOSTE_DAMAGE_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue GUARD_RADIUS;
    public static final ModConfigSpec.DoubleValue LEASH_RADIUS;
    public static final ModConfigSpec.DoubleValue SEEKER_DANGER_HEALTH;
    public static final ModConfigSpec.DoubleValue DANGER_SPEED_BONUS;
    public static final ModConfigSpec.DoubleValue INJURY_DAMAGE_REDUCTION;
    public static final ModConfigSpec.IntValue INJURY_STAND_COOLDOWN;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        b.push("sabriel");

        // Within the vanilla knockback resistance range of 0 to 1, a value of 0.85 cancels 85% of
        // knockback.
        KNOCKBACK_RESISTANCE = b.comment(
                        "Share of incoming knockback she ignores. 1.0 is immovable; the default leaves her only nudged.")
                .defineInRange("knockbackResistance", 0.85D, 0.0D, 1.0D);

        LUNGE_RANGE = b.comment(
                        "Extra blocks past her reach from which she will lunge in.")
                .defineInRange("lungeRange", 3.5D, 0.0D, 10.0D);
        // 60 ticks is 3 seconds, and the range allows anywhere from half a second to 30 seconds.
        LUNGE_COOLDOWN = b.comment(
                        "Ticks between lunges. Short, so small gaps never buy anyone a rest.")
                .defineInRange("lungeCooldownTicks", 60, 10, 600);
        // At 0.25 blocks per tick, the step covers 5 blocks per second.
        LUNGE_DRIVE = b.comment(
                        "How far she steps into a lunge each tick, in blocks (a step, not a dash).")
                .defineInRange("lungeStep", 0.25D, 0.05D, 2.0D);

        // The default recovery is 12 ticks, or 0.6 s, after a combo of at most 4 strikes out of an
        // allowed 8.
        COMBO_RECOVERY = b.comment(
                        "Ticks of recovery after a combo finishes.")
                .defineInRange("comboRecoveryTicks", 12, 2, 120);
        COMBO_MAX_HITS = b.comment(
                        "Maximum sword strikes chained into one combo.")
                .defineInRange("comboMaxHits", 4, 1, 8);
        // At 0.5, about half of finished combos skip that recovery while the target stays in
        // reach.
        PRESSURE_CHAIN_CHANCE = b.comment(
                        "Chance she skips her recovery entirely and rolls straight into the next combo while still in reach.")
                .defineInRange("pressureChainChance", 0.5D, 0.0D, 1.0D);

        PARRY_CHANCE = b.comment(
                        "Chance a frontal melee blow is turned aside on her rapier instead of landing.")
                .defineInRange("parryChance", 0.45D, 0.0D, 1.0D);
        // 20 ticks is 1 second, and a value of 0 removes the wait entirely.
        PARRY_COOLDOWN = b.comment(
                        "Ticks before she can parry again.")
                .defineInRange("parryCooldownTicks", 20, 0, 600);
        // 120 degrees is a third of a full turn, and 360 would cover every direction.
        PARRY_ARC_DEGREES = b.comment(
                        "Width of the arc in front of her that her blade covers. Anything outside it cannot be parried.")
                .defineInRange("parryArcDegrees", 120.0D, 10.0D, 360.0D);
        // A riposte worth 10 damage lands for 17 at the default multiplier of 1.7.
        RIPOSTE_DAMAGE_MULTIPLIER = b.comment(
                        "Damage multiplier on the riposte that follows a parry.")
                .defineInRange("riposteDamageMultiplier", 1.7D, 0.1D, 5.0D);

        // The defaults put the guard ring at 18 blocks inside the 26-block leash, though each is
        // set within its own range.
        GUARD_RADIUS = b.comment(
                        "Enemies within this range of her Seeker are intercepted.")
                .defineInRange("guardRadius", 18.0D, 2.0D, 48.0D);
        LEASH_RADIUS = b.comment(
                        "How far from her Seeker she will chase before returning to his side.")
                .defineInRange("leashRadius", 26.0D, 6.0D, 96.0D);
        // At 0.6, a Seeker with 20 maximum health counts as in danger below 12.
        SEEKER_DANGER_HEALTH = b.comment(
                        "Her Seeker counts as in danger below this share of his health, or with an enemy at his shoulder.")
                .defineInRange("seekerDangerHealth", 0.6D, 0.0D, 1.0D);
        // A minimum of 1.0 means the bonus never slows her, and the default of 1.15 is a 15%
        // boost.
        DANGER_SPEED_BONUS = b.comment(
                        "Speed and aggression multiplier applied while her Seeker is in danger.")
                .defineInRange("dangerSpeedBonus", 1.15D, 1.0D, 3.0D);

        // With the default of 0.4, a 10-damage hit is cut to 6, and the 0.9 cap leaves at least a
        // tenth of any hit.
        INJURY_DAMAGE_REDUCTION = b.comment(
                        "Unaffected by Injury: share of incoming battle damage she shrugs off. Pure durability, no healing.")
                .defineInRange("injuryDamageReduction", 0.4D, 0.0D, 0.9D);
        // 600 ticks is 30 seconds, and the 24000-tick ceiling is one Minecraft day.
        INJURY_STAND_COOLDOWN = b.comment(
                        "Ticks before she can again refuse a blow that would force her back into her amulet. 0 disables it.")
                .defineInRange("injuryLastStandCooldownTicks", 600, 0, 24000);

        b.pop();
        SPEC = b.build();
    }

    private SabrielConfig() {}
}
