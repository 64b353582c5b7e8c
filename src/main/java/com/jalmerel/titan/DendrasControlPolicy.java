package com.jalmerel.titan;

/** Pure branch logic for Dendras control eligibility and interruption. */
public final class DendrasControlPolicy {
    public static final int DURATION = 600;
    public static final int COOLDOWN = 300;
    /** Best candidate is determined by attack+defense, then defense, attack,
     *  health, and finally nearer range. */
    public record Candidate(int attack, int defense, double health, double distanceSquared)
            implements Comparable<Candidate> {
        /**
         * Ascending order means a greater value is a better candidate. (5,3) and (4,4) tie on a
         * sum of 8, then the higher defence of 4 wins. If everything else ties, the nearer one
         * wins, because distance is compared in reverse.
         */
        @Override
        public int compareTo(Candidate other) {
            int sum = Integer.compare(attack + defense, other.attack + other.defense);
            if (sum != 0) return sum;
            int defensiveEffectiveness = Integer.compare(defense, other.defense);
            if (defensiveEffectiveness != 0) return defensiveEffectiveness;
            int attackPower = Integer.compare(attack, other.attack);
            if (attackPower != 0) return attackPower;
            int health = Double.compare(this.health, other.health);
            return health != 0 ? health : Double.compare(other.distanceSquared, distanceSquared);
        }
    }

    private DendrasControlPolicy() {
    }

    /**
     * now equal to cooldownUntil counts as ready, and a busy caster is never ready.
     */
    public static boolean ready(long now, long cooldownUntil, boolean busy) {
        return !busy && now >= cooldownUntil;
    }

    /**
     * A distance exactly equal to maximumDistance still holds control, while now equal to end
     * already counts as expired.
     */
    public static boolean expired(long now, long end, double distance, double maximumDistance, boolean alive) {
        return !alive || now >= end || distance > maximumDistance;
    }
}
