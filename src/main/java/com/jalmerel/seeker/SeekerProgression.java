package com.jalmerel.seeker;

/**
 * The Seeker level curve and what each level grants. Levels run from 1 (0 XP) to the cap of 100;
 * XP is stored as a running total and the level is derived from it.
 *
 * <ul>
 *   <li>Level L to L + 1 costs {@code 100 + 20 * (L - 1)} XP, so level 2 needs 100 XP and level 100
 *       needs {@link #maximumSeekerXp()} in total.</li>
 *   <li>Each level after the first earns one stat point.</li>
 *   <li>Bonds, active Titans, learned spells, willpower, energy and health grow in steps with the
 *       level; see the methods below.</li>
 * </ul>
 */
public final class SeekerProgression {
    private static final int MIN_LEVEL = 1;
    private static final int MAX_LEVEL = 100;
    /** XP from level 1 to level 2. */
    private static final long BASE_LEVEL_XP = 100L;
    /** Extra XP each further level costs over the one before it. */
    private static final long LEVEL_XP_STEP = 20L;
    /** The save format whose stored XP is the running total of the current curve. */
    private static final int CURRENT_PROGRESSION_VERSION = 3;

    private SeekerProgression() {
    }

    public static int clampLevel(int level) {
        // Every method below treats a level outside 1..100 as the nearest bound.
        return Math.clamp(level, MIN_LEVEL, MAX_LEVEL);
    }

    /** XP from {@code level} to the next level; 0 at the cap. */
    public static long xpToNextLevel(int level) {
        int clamped = clampLevel(level);
        // Example: level 2 to 3 costs 120, and level 99 to 100 costs 2060.
        return clamped >= MAX_LEVEL ? 0L : BASE_LEVEL_XP + LEVEL_XP_STEP * (clamped - 1);
    }

    /** Total XP at which {@code level} is reached: 0 for level 1. */
    public static long xpForLevel(int level) {
        long steps = clampLevel(level) - 1;
        // This is the sum of per-level costs for n = level − 1: 100n + 20n(n − 1)/2. Level 3 needs
        // 220, and level 100 needs 9900 + 97020 = 106920.
        return BASE_LEVEL_XP * steps + LEVEL_XP_STEP * steps * (steps - 1) / 2L;
    }

    /** Total XP at which the level after {@code level} is reached; the maximum XP at the cap. */
    public static long nextLevelXp(int level) {
        return xpForLevel(Math.min(MAX_LEVEL, clampLevel(level) + 1));
    }

    /** The total XP of level 100; XP is never stored above it. */
    public static long maximumSeekerXp() {
        return xpForLevel(MAX_LEVEL);
    }

    /**
     * Negative XP gives level 1, and XP past the maximum gives level 100.
     */
    public static int levelForXp(long xp) {
        int level = MIN_LEVEL;
        // 219 XP is level 2 and 220 XP is level 3. The loop makes at most 99 checks.
        while (level < MAX_LEVEL && xp >= xpForLevel(level + 1)) {
            level++;
        }
        return level;
    }

    /** How far {@code xp} is into its level, from 0.0 to 1.0; 1.0 at the cap. */
    public static double progressFraction(long xp) {
        int level = levelForXp(xp);
        if (level >= MAX_LEVEL) {
            return 1.0D;
        }
        // Example: 160 XP is level 2, which starts at 100. That is 60 of its 120, so the result is
        // 0.5.
        double into = xp - xpForLevel(level);
        return Math.clamp(into / xpToNextLevel(level), 0.0D, 1.0D);
    }

    /**
     * Stored XP written before progression version 3 is kept as it is: it is already a running
     * total, and its level is read from the current curve.
     */
    public static long migrateStoredXp(long storedXp, int version) {
        // Saves at the current version pass through unclamped.
        if (version >= CURRENT_PROGRESSION_VERSION) {
            return storedXp;
        }
        // Older saves are clamped into 0..106920, so a negative total becomes 0.
        return Math.min(Math.max(0L, storedXp), maximumSeekerXp());
    }

    /** Two bonds at level 1, one more every 10 levels: 12 at level 100. */
    public static int maxTitanBonds(int level) {
        // Integer division: level 9 gives 2 bonds and level 10 gives 3.
        return 2 + clampLevel(level) / 10;
    }

    /** One active Titan at level 1, one more every 25 levels: 5 at level 100. */
    public static int maxActiveTitans(int level) {
        return 1 + clampLevel(level) / 25;
    }

    /** Four spells at level 1, one more every 5 levels: 24 at level 100. */
    public static int maxLearnedSpells(int level) {
        return 4 + clampLevel(level) / 5;
    }

    /** 10 willpower at level 1, one more every 2 levels: 60 at level 100. */
    public static int maxWillpower(int level) {
        return 10 + clampLevel(level) / 2;
    }

    /** 50 energy plus 2 per level: 52 at level 1, 250 at level 100. */
    public static int maxEnergy(int level) {
        return 50 + 2 * clampLevel(level);
    }

    /** The vanilla 20 health plus one per 5 levels: 40 at level 100. */
    public static int maxHealth(int level) {
        return 20 + clampLevel(level) / 5;
    }

    /** One stat point for every level after the first. */
    public static int statPointsEarned(int level) {
        return clampLevel(level) - 1;
    }

    /** Just over one energy a second at level 1, rising to 5 at level 100. */
    public static double energyRegenPerSecond(int level) {
        // Level 1 gives 1.04 energy a second, and level 100 gives exactly 5.0.
        return 1.0D + clampLevel(level) * 0.04D;
    }

    /** 45 health per defense point, at least one point: defense 3 gives 135. */
    public static float titanMaxHealth(int defense) {
        return Math.max(1, defense) * 45.0F;
    }

    /** Max health / divisor, rounded, and at least 1. */
    public static int titanXpForMaxHealth(float maxHealth, double divisor) {
        // The divisor is floored at 0.5, so zero or a negative divisor gives twice the health. 135
        // / 10 = 13.5 rounds up to 14.
        return (int) Math.max(1L, Math.round(maxHealth / Math.max(0.5D, divisor)));
    }

    /** max(1, max health / divisor), rounded down. */
    public static int mobXpForMaxHealth(float maxHealth, double divisor) {
        // This truncates instead of rounding: 135 / 10 gives 13.
        return Math.max(1, (int) (maxHealth / Math.max(0.5D, divisor)));
    }
}
