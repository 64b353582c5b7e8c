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

    public static boolean canBeginDarkwave(boolean ready, boolean titanActive, boolean targetInBand,
                                           boolean losAndAimSettled, boolean pacified, double distanceSq) {
        // Darkwave may only begin inside the 6 to 12 block band, while finishing tolerates 3 to 18
        // blocks, so a target drifting during preparation does not cancel it.
        return ready && titanActive && targetInBand && losAndAimSettled && !pacified
                && band(distanceSq) == CombatBand.PREFERRED;
    }

    /**
     * Finishing drops the ready, line-of-sight and pacified checks that starting needs; only the
     * Titan, target band and 3 to 18 block window (9.0 to 324.0 squared) are rechecked.
     */
    public static boolean canFinishDarkwavePreparation(boolean titanActive, boolean targetInBand, double distanceSq) {
        return titanActive && targetInBand && distanceSq >= square(MELEE_DISTANCE)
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
    public static boolean shouldAdoptTitanThreat(boolean targetIsTitan, boolean targetIsOwnTitan,
                                                 boolean ownerWithinProtection, boolean targetHostileToOwner,
                                                 double targetDistanceSq, double protectionRange) {
        // A Titan target is never adopted, whatever the other flags say.
        if (targetIsTitan) {
            return false;
        }
        if (ownerWithinProtection) {
            return true;
        }
        // Note the comparison is squared distance against half the raw range, e.g. range 32 gives
        // a 16.0 limit, about 4 blocks.
        if (targetIsOwnTitan && targetHostileToOwner) {
            return targetDistanceSq < protectionRange * 0.5D;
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
