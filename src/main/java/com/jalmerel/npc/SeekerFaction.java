/*
 * Lists the Seeker factions with each one's base stats and decides who fights whom. isAlliedWith
 * pairs each faction with itself, and pairs the Organization with Professor Castle's guard.
 * isHostileToward first rules out allies and null, then applies a rule for each faction.
 */
package com.jalmerel.npc;

/**
 * The combat factions Seekers can fight for, with their base stats.
 */
public enum SeekerFaction {
    /**
     * Arguments in order: hostile flag, max health, attack damage, armor, movement speed,
     * experience reward; for example, DANTE is not hostile and has 85 health, 8 damage, 5 armor,
     * 0.3 speed and 20 XP.
     */
    BLOOD_SPIRAL(true, 65.0D, 6.0D, 3.0D, 0.300D, 12),
    ORGANIZATION(true, 55.0D, 5.5D, 4.0D, 0.290D, 12),
    INDEPENDENT(false, 60.0D, 4.0D, 1.0D, 0.280D, 8),
    CASTERWILL(true, 75.0D, 4.5D, 2.0D, 0.280D, 9),
    DANTE(false, 85.0D, 8.0D, 5.0D, 0.300D, 20),
    PROFESSOR_CASTLE_GUARD(true, 55.0D, 7.0D, 6.0D, 0.270D, 16);

    private final boolean hostile;
    private final double maxHealth;
    private final double attackDamage;
    private final double armor;
    private final double movementSpeed;
    private final int experienceReward;

    SeekerFaction(final boolean hostile, final double maxHealth, final double attackDamage,
                  final double armor, final double movementSpeed, final int experienceReward) {
        this.hostile = hostile;
        this.maxHealth = maxHealth;
        this.attackDamage = attackDamage;
        this.armor = armor;
        this.movementSpeed = movementSpeed;
        this.experienceReward = experienceReward;
    }

    public boolean hostile() {
        return this.hostile;
    }

    /**
     * Matches exactly the four factions whose hostile flag is true.
     */
    public boolean targetsCustomNpcs() {
        return this == BLOOD_SPIRAL || this == ORGANIZATION
                || this == CASTERWILL || this == PROFESSOR_CASTLE_GUARD;
    }

    /**
     * A faction is allied with itself; the Organization and Professor Castle's guard are also
     * allied with each other.
     */
    public boolean isAlliedWith(final SeekerFaction other) {
        return other != null && (other == this
                || this == ORGANIZATION && other == PROFESSOR_CASTLE_GUARD
                || this == PROFESSOR_CASTLE_GUARD && other == ORGANIZATION);
    }

    /**
     * Hostility is one-sided: Blood Spiral, Organization and the guard are hostile to every
     * non-allied faction, Independent and Dante included, while Independent and Dante are hostile
     * to none. So BLOOD_SPIRAL toward INDEPENDENT is true, but INDEPENDENT toward BLOOD_SPIRAL is
     * false. Casterwill opposes only those three aggressive factions.
     */
    public boolean isHostileToward(final SeekerFaction other) {
        if (other == null || isAlliedWith(other)) {
            return false;
        }
        return switch (this) {
            case BLOOD_SPIRAL, ORGANIZATION, PROFESSOR_CASTLE_GUARD -> true;
            case CASTERWILL -> other == BLOOD_SPIRAL || other == ORGANIZATION
                    || other == PROFESSOR_CASTLE_GUARD;
            default -> false;
        };
    }

    public double maxHealth() {
        return this.maxHealth;
    }

    public double attackDamage() {
        return this.attackDamage;
    }

    public double armor() {
        return this.armor;
    }

    public double movementSpeed() {
        return this.movementSpeed;
    }

    public int experienceReward() {
        return this.experienceReward;
    }
}
