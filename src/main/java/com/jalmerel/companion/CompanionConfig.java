/*
 * Declares the companion balance settings as one NeoForge ModConfigSpec, built once in a static
 * initialiser, and exposes each setting as a typed handle. All keys sit in the "companions"
 * section, which is opened by push and closed by pop before SPEC is built. defineInRange bounds
 * each value: maxActiveCompanions defaults to 6 and is limited to 1 to 32. Callers read values
 * through the get overloads and pass their own fallback.
 */
package com.jalmerel.companion;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Companion / village / Seeker-generation balance values. Read defensively: if
 * the config cannot be read, the caller's fallback is returned instead of throwing.
 */
public final class CompanionConfig {

    /**
     * The spec to register for this mod's config. It holds every value defined in the static
     * block.
     */
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.IntValue MAX_ACTIVE_COMPANIONS;
    public static final ModConfigSpec.IntValue RECRUIT_TRUST;
    public static final ModConfigSpec.IntValue SEEKER_RECRUIT_TRUST;
    public static final ModConfigSpec.IntValue DEFECTOR_RECRUIT_TRUST;
    public static final ModConfigSpec.IntValue AWAKENING_THRESHOLD;
    public static final ModConfigSpec.IntValue DOWNED_DURATION_TICKS;
    public static final ModConfigSpec.IntValue GUARD_RADIUS;
    public static final ModConfigSpec.IntValue FOLLOW_TELEPORT_DISTANCE;
    public static final ModConfigSpec.IntValue CIVILIANS_PER_VILLAGE;
    public static final ModConfigSpec.IntValue GIFT_TRUST_PER_DAY;
    public static final ModConfigSpec.IntValue REVIVE_TICKS;
    public static final ModConfigSpec.IntValue INCAPACITATED_RECOVERY_TICKS;
    public static final ModConfigSpec.IntValue POWERBOND_PROGRESS_MAX;
    public static final ModConfigSpec.BooleanValue PERMANENT_DEATH;
    public static final ModConfigSpec.BooleanValue DEBUG_LOG;

    // Generation rarity weights and chances.
    public static final ModConfigSpec.DoubleValue POTENTIAL_LOW;
    public static final ModConfigSpec.DoubleValue POTENTIAL_NORMAL;
    public static final ModConfigSpec.DoubleValue POTENTIAL_HIGH;
    public static final ModConfigSpec.DoubleValue POTENTIAL_EXCEPTIONAL;
    public static final ModConfigSpec.DoubleValue DEFECTOR_CHANCE;
    public static final ModConfigSpec.DoubleValue WANDERING_SEEKER_CHANCE;

    static {
        // Each define call must sit between push and pop so its key lands under the companions
        // section.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        b.push("companions");
        MAX_ACTIVE_COMPANIONS = b
                .comment("How many recruits may follow one player at the same time (others stay home).")
                .defineInRange("maxActiveCompanions", 6, 1, 32);
        RECRUIT_TRUST = b
                .comment("Trust a civilian needs before they agree to join.")
                .defineInRange("recruitTrustThreshold", 60, 1, 100);
        SEEKER_RECRUIT_TRUST = b
                .comment("Trust an experienced Seeker needs before they agree to join.")
                .defineInRange("seekerRecruitTrustThreshold", 70, 1, 100);
        DEFECTOR_RECRUIT_TRUST = b
                .comment("Trust an Organization / Blood Spiral defector needs.")
                .defineInRange("defectorRecruitTrustThreshold", 75, 1, 100);
        AWAKENING_THRESHOLD = b
                .comment("Awakening Progress at which a civilian becomes Seeker Ready.")
                .defineInRange("awakeningThreshold", 100, 10, 1000);
        // Ticks run at 20 per second, so the default of 1200 gives a downed companion 60 seconds
        // to be revived.
        DOWNED_DURATION_TICKS = b
                .comment("Ticks a downed companion waits for a revive.")
                .defineInRange("downedDurationTicks", 1200, 100, 12000);
        REVIVE_TICKS = b
                .comment("Ticks of held interaction needed to revive.")
                .defineInRange("reviveTicks", 80, 20, 400);
        // The default of 6000 ticks is five minutes at 20 ticks per second.
        INCAPACITATED_RECOVERY_TICKS = b
                .comment("Without permanent death: ticks before an incapacitated companion is back home.")
                .defineInRange("incapacitatedRecoveryTicks", 6000, 200, 72000);
        GUARD_RADIUS = b
                .defineInRange("guardRadius", 16, 4, 64);
        FOLLOW_TELEPORT_DISTANCE = b
                .comment("Follow mode: distance after which a stuck companion may catch up by teleport.")
                .defineInRange("followTeleportDistance", 32, 12, 128);
        // Defined with define rather than defineInRange, so it takes only true or false and
        // defaults to true.
        PERMANENT_DEATH = b
                .comment("If true a companion that is not revived in time dies for good.")
                .define("companionsCanPermanentlyDie", true);
        CIVILIANS_PER_VILLAGE = b
                .comment("Extra human NPCs placed in each village (civilians and the occasional Seeker).")
                .defineInRange("civilianVillageSpawnCount", 3, 0, 12);
        GIFT_TRUST_PER_DAY = b
                .comment("Maximum Trust one player can earn from gifts per Minecraft day.")
                .defineInRange("giftTrustPerDay", 8, 1, 50);
        POWERBOND_PROGRESS_MAX = b
                .comment("Bond Progress a Titan needs for its Powerbond breakthrough.")
                .defineInRange("powerbondProgressRequired", 500, 10, 50000);

        // The four potential weights default to 0.25, 0.50, 0.20 and 0.05, which sum to 1.0. Each
        // is bounded to 0 to 1 on its own, so the ranges do not keep the sum at 1.
        POTENTIAL_LOW = b.defineInRange("potentialWeightLow", 0.25, 0.0, 1.0);
        POTENTIAL_NORMAL = b.defineInRange("potentialWeightNormal", 0.50, 0.0, 1.0);
        POTENTIAL_HIGH = b.defineInRange("potentialWeightHigh", 0.20, 0.0, 1.0);
        POTENTIAL_EXCEPTIONAL = b.defineInRange("potentialWeightExceptional", 0.05, 0.0, 1.0);
        DEFECTOR_CHANCE = b
                .comment("Chance a generated village Seeker is an Organization / Blood Spiral defector.")
                .defineInRange("defectorChance", 0.08, 0.0, 1.0);
        WANDERING_SEEKER_CHANCE = b
                .comment("Chance one of the village humans is already a Seeker.")
                .defineInRange("villageSeekerChance", 0.30, 0.0, 1.0);
        DEBUG_LOG = b.define("debugLog", false);
        b.pop();
        // build runs after pop, once the section is closed, and fixes every definition into SPEC.
        SPEC = b.build();
    }

    private CompanionConfig() {}

    // ----- defensive accessors: the fallback is used if the config cannot be read -----

    public static int get(ModConfigSpec.IntValue value, int fallback) {
        // Catches any Throwable from reading the handle and returns the caller's fallback instead,
        // for instance when a value is read before the config has loaded. In that case
        // get(AWAKENING_THRESHOLD, 100) yields 100.
        try { return value.get(); } catch (Throwable t) { return fallback; }
    }

    /**
     * Uses the same fallback rule as the int overload, for decimal weights and chances.
     */
    public static double get(ModConfigSpec.DoubleValue value, double fallback) {
        try { return value.get(); } catch (Throwable t) { return fallback; }
    }

    /**
     * Uses the same fallback rule for on/off settings, such as permanent death or debug logging.
     */
    public static boolean get(ModConfigSpec.BooleanValue value, boolean fallback) {
        try { return value.get(); } catch (Throwable t) { return fallback; }
    }
}
