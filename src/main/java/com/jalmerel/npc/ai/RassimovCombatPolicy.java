package com.jalmerel.npc.ai;

/** Pure Rassimov target-band calculations. */
public final class RassimovCombatPolicy {
    public static final double MELEE_DISTANCE = 3.0D;
    public static final double PREFERRED_MIN_DISTANCE = 6.0D;
    public static final double PREFERRED_MAX_DISTANCE = 12.0D;
    public static final double DARKWAVE_MAX_DISTANCE = 18.0D;
    public static final int DARKWAVE_PREPARATION_TICKS = 10;
    public static final int DARKWAVE_ATTEMPT_INTERVAL_TICKS = 60;
    public static final int TITAN_MAINTENANCE_INTERVAL_TICKS = 20;

    private RassimovCombatPolicy() {
    }

    public static CombatBand band(double distanceSq) {
        if (distanceSq < square(MELEE_DISTANCE)) {
            return CombatBand.MELEE;
        }
        if (distanceSq < square(PREFERRED_MIN_DISTANCE)) {
            return CombatBand.REPOSITION;
        }
        // PREFERRED is inclusive at both ends: exactly 6.0 blocks (36.0 squared) and exactly 12.0
        // blocks (144.0 squared) both count.
        if (distanceSq <= square(PREFERRED_MAX_DISTANCE)) {
            return CombatBand.PREFERRED;
        }
        return CombatBand.APPROACH;
    }

    public static boolean canBeginDarkwave(boolean targetValid, boolean seesTarget, boolean hasEnergy,
                                           boolean ready, boolean demandsPatience, double distanceSq) {
        // Darkwave may only begin inside the 6 to 12 block band, while finishing tolerates 3 to 18
        // blocks, so a target drifting during preparation does not cancel it.
        return targetValid && seesTarget && hasEnergy && ready && !demandsPatience
                && band(distanceSq) == CombatBand.PREFERRED;
    }

    /**
     * Finishing drops the energy, ready and patience checks that starting needs; only the target's
     * validity, line of sight and 3 to 18 block window (9.0 to 324.0 squared) are rechecked.
     */
    public static boolean canFinishDarkwavePreparation(boolean targetValid, boolean seesTarget, double distanceSq) {
        return targetValid && seesTarget && distanceSq >= square(MELEE_DISTANCE)
                && distanceSq <= square(DARKWAVE_MAX_DISTANCE);
    }

    public static boolean shouldPursueMeleeFallback(boolean darkwaveKnown) {
        // melee pursuit only when Darkwave is not known
        return !darkwaveKnown;
    }

    /**
     * Decides whether a Titan threat is adopted as a target; a range-limited check applies only when
     * both the second and fourth conditions hold.
     */
    public static boolean shouldAdoptTitanThreat(boolean directThreatActive, boolean hasCurrent,
                                                 boolean currentIsAttacker, boolean titanThreatActive,
                                                 double attackerDistanceSq, double currentDistanceSq) {
        // While a direct threat holds priority, a Titan threat is never adopted, whatever the other
        // flags say.
        if (directThreatActive) {
            return false;
        }
        if (currentIsAttacker) {
            return true;
        }
        // Both distances are squared, so the attacker must be within about 0.71 of the current
        // target's distance, e.g. a current target 10 blocks away lets in an attacker under 7.07.
        if (hasCurrent && titanThreatActive) {
            return attackerDistanceSq < currentDistanceSq * 0.5D;
        }
        return true;
    }

    private static double square(double value) {
        return value * value;
    }

    public enum CombatBand {
        MELEE,
        REPOSITION,
        PREFERRED,
        APPROACH
    }
}
