package com.jalmerel.seeker;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Server-configurable kill XP and milestone values. Every value is clamped to
 * a range and falls back to its default if the config has not loaded yet.
 *
 * <ul>
 *   <li>{@code titanXpDivisor}: a killed Titan is worth its base max health / this.</li>
 *   <li>{@code mobXpDivisor}: divisor for hostile mob XP.</li>
 *   <li>{@code normalSeekerXp}/{@code eliteSeekerXp}/{@code bossSeekerXp}:
 *       flat values by Seeker tier.</li>
 *   <li>The milestone values default to 10 / 10 / 15 / 15.</li>
 * </ul>
 */
public final class XpConfig {
    public static final ModConfigSpec SPEC;
    public static final int DEFAULT_NORMAL_SEEKER_XP = 30;
    public static final int DEFAULT_ELITE_SEEKER_XP = 60;
    public static final int DEFAULT_BOSS_SEEKER_XP = 100;
    public static final int DEFAULT_FIRST_SPELL_XP = 10;
    public static final int DEFAULT_FIRST_TITAN_SUMMON_XP = 10;
    public static final int DEFAULT_FIRST_SEEKER_VICTORY_XP = 15;
    public static final int DEFAULT_FIRST_HUNTIK_STRUCTURE_XP = 15;

    public static final ModConfigSpec.DoubleValue TITAN_XP_DIVISOR;
    public static final ModConfigSpec.DoubleValue MOB_XP_DIVISOR;
    public static final ModConfigSpec.IntValue NORMAL_SEEKER_XP;
    public static final ModConfigSpec.IntValue ELITE_SEEKER_XP;
    public static final ModConfigSpec.IntValue BOSS_SEEKER_XP;
    public static final ModConfigSpec.IntValue FIRST_SPELL_XP;
    public static final ModConfigSpec.IntValue FIRST_TITAN_SUMMON_XP;
    public static final ModConfigSpec.IntValue FIRST_SEEKER_VICTORY_XP;
    public static final ModConfigSpec.IntValue FIRST_HUNTIK_STRUCTURE_XP;
    public static final ModConfigSpec.BooleanValue SPAWNED_ENTITY_XP;

    private XpConfig() {
    }

    /** A double value, or {@code fallback} when the config is not loaded / corrupt. */
    static double get(ModConfigSpec.DoubleValue value, double fallback) {
        try {
            // A config read before load returns the fallback, and any exception from a corrupt
            // value is swallowed into the fallback as well.
            return SPEC.isLoaded() ? value.get() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /** An int value, or {@code fallback} when the config is not loaded / corrupt. */
    static int get(ModConfigSpec.IntValue value, int fallback) {
        try {
            return SPEC.isLoaded() ? value.get() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    public static double titanDivisor() {
        // These fallbacks must match the defaults given to defineInRange below, or values before
        // and after load would differ.
        return get(TITAN_XP_DIVISOR, 3.0);
    }

    public static double mobDivisor() {
        return get(MOB_XP_DIVISOR, 10.0);
    }

    /** Whether entities made by spawn eggs, dispensers or commands pay out. Off by default. */
    public static boolean spawnedEntityXp() {
        try {
            // A config that is not loaded or fails to read gives false, the same as the default.
            return SPEC.isLoaded() && SPAWNED_ENTITY_XP.get();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    public static int seekerXp(SeekerXpService.SeekerTier tier) {
        return switch (tier) {
            // The fallback comes from the tier default in SeekerXpService, which uses the
            // DEFAULT_* constants that are also passed to defineInRange.
            case NORMAL -> get(NORMAL_SEEKER_XP, SeekerXpService.defaultSeekerXp(tier));
            case ELITE -> get(ELITE_SEEKER_XP, SeekerXpService.defaultSeekerXp(tier));
            case BOSS -> get(BOSS_SEEKER_XP, SeekerXpService.defaultSeekerXp(tier));
            case NONE -> 0;
        };
    }

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        b.push("combat");
        TITAN_XP_DIVISOR = b
                .comment("Titan Seeker XP = the Titan's base max health / this.")
                .defineInRange("titanXpDivisor", 3.0, 0.5, 100.0);
        MOB_XP_DIVISOR = b
                .comment("Hostile mob Seeker XP = max(1, max health / this).")
                .defineInRange("mobXpDivisor", 10.0, 0.5, 1000.0);
        NORMAL_SEEKER_XP = b.comment("Defeating an ordinary hostile Seeker NPC.")
                .defineInRange("normalSeekerXp", DEFAULT_NORMAL_SEEKER_XP, 0, 10_000);
        ELITE_SEEKER_XP = b.comment("Defeating an elite hostile Seeker NPC (Enforcer/Pharaoh Suits, Casterwill Hunters, Klaus, Tantras).")
                .defineInRange("eliteSeekerXp", DEFAULT_ELITE_SEEKER_XP, 0, 10_000);
        BOSS_SEEKER_XP = b.comment("Defeating a boss Seeker NPC (Rassimov, the Professor).")
                .defineInRange("bossSeekerXp", DEFAULT_BOSS_SEEKER_XP, 0, 10_000);
        SPAWNED_ENTITY_XP = b
                .comment("Whether creatures made by spawn eggs, dispensers or commands give Seeker XP (off: no farming them).")
                .define("spawnedEntityXp", false);
        b.pop();
        // The milestone values are defined without comments but use the same 0 to 10,000 range.
        b.push("milestones");
        FIRST_SPELL_XP = b.defineInRange("firstSpellXp", DEFAULT_FIRST_SPELL_XP, 0, 10_000);
        FIRST_TITAN_SUMMON_XP = b.defineInRange("firstTitanSummonXp", DEFAULT_FIRST_TITAN_SUMMON_XP, 0, 10_000);
        FIRST_SEEKER_VICTORY_XP = b.defineInRange("firstSeekerVictoryXp", DEFAULT_FIRST_SEEKER_VICTORY_XP, 0, 10_000);
        FIRST_HUNTIK_STRUCTURE_XP = b.defineInRange("firstHuntikStructureXp", DEFAULT_FIRST_HUNTIK_STRUCTURE_XP, 0, 10_000);
        b.pop();
        // SPEC is assigned last, so any field read during this block would see SPEC still null.
        SPEC = b.build();
    }
}
