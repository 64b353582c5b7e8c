/*
 * Holds constant tuning values for the Hearthwarden, and the private constructor stops it being
 * instantiated. Values are in ticks where noted, at 20 ticks per second.
 */
package com.jalmerel.titan.hearthwarden;

/**
 * Tuning numbers for the Hearthwarden, in one place. Timings are in ticks.
 */
public final class HearthwardenTuning {
    private HearthwardenTuning() {}

    // --- Movement ---
    public static final double MOVEMENT_SPEED = 0.36;
    public static final double KNOCKBACK_RESISTANCE = 0.5;
    public static final double WALK_SPEED_MODIFIER = 1.0;
    public static final double RUN_SPEED_MODIFIER = 1.45;
    public static final double LEASH = 14.0;
    public static final double MAX_FROM_SEEKER = 18.0;
    /** Ticks between decisions. */
    public static final int DECISION_INTERVAL = 8;
    public static final float TURN_SPEED = 30.0F;
    public static final float TURN_SPEED_ATTACKING = 12.0F;

    // --- Strike ---
    public static final double STAFF_REACH = 3.7;
    /**
     * The strike lands on tick 7 of a 15-tick move, and the sweep lands on tick 9 of 18.
     */
    public static final int STRIKE_IMPACT_TICK = 7;
    public static final int STRIKE_END_TICK = 15;
    public static final double STRIKE_KNOCKBACK = 0.45;

    // --- Sweep ---
    public static final int SWEEP_IMPACT_TICK = 9;
    public static final int SWEEP_END_TICK = 18;
    public static final double SWEEP_ARC_COS = 0.26; // ~75 degree half arc
    public static final double SWEEP_REACH = 4.0;
    public static final double SWEEP_SECONDARY_MULTIPLIER = 0.5;
    public static final double SWEEP_KNOCKBACK = 0.85;

    // --- Brace ---
    public static final int BLOW_RECOVERY = 6;
    public static final int BRACE_END_TICK = 20;
    /**
     * Bracing counts only from tick 3 to tick 18 of the 20-tick brace.
     */
    public static final int BRACE_FROM_TICK = 3;
    public static final int BRACE_UNTIL_TICK = 18;
    /** Damage multipliers while bracing, for blows from the front and from other directions. */
    public static final float BRACE_FRONT_MULTIPLIER = 0.50F;
    public static final float BRACE_OTHER_MULTIPLIER = 0.80F;
    public static final double BRACE_FRONT_COS = 0.20;
    /**
     * 80 ticks is 4 seconds between braces.
     */
    public static final int BRACE_COOLDOWN = 80;

    // --- Guardian sweep ---
    public static final double GUARDIAN_SWEEP_RANGE = 5.0;
    /** Forward half-cone. */
    public static final double GUARDIAN_SWEEP_ARC_COS = 0.0;
    public static final double GUARDIAN_SWEEP_DAMAGE_MULTIPLIER = 1.2;
    public static final double GUARDIAN_SWEEP_KNOCKBACK = 1.8;
    /**
     * The guardian sweep lands on tick 12 of 24, with a 200-tick (10-second) cooldown.
     */
    public static final int GUARDIAN_SWEEP_IMPACT_TICK = 12;
    public static final int GUARDIAN_SWEEP_END_TICK = 24;
    public static final int GUARDIAN_SWEEP_COOLDOWN = 200;
    public static final int GUARDIAN_SWEEP_MIN_ENEMIES = 2;

    // --- Formation break ---
    public static final double FORMATION_BREAK_RANGE = 6.0;
    /**
     * Formation break lands on tick 15 of 28, and its 360-tick cooldown is 18 seconds.
     */
    public static final int FORMATION_BREAK_IMPACT_TICK = 15;
    public static final int FORMATION_BREAK_END_TICK = 28;
    public static final int FORMATION_BREAK_COOLDOWN = 360;
    public static final int FORMATION_BREAK_INTERRUPT_TICKS = 8;
    public static final double FORMATION_BREAK_KNOCKBACK = 0.6;

    // --- Intercept ---
    public static final double INTERCEPT_RADIUS = 8.0;
    /**
     * 240 ticks is a 12-second cooldown; one intercept runs at most 50 ticks (2.5 seconds).
     */
    public static final int INTERCEPT_COOLDOWN = 240;
    public static final int INTERCEPT_MAX_TICKS = 50;
    /**
     * The arrival distance of 1.6 is shorter than the stand-off distance of 2.0.
     */
    public static final double INTERCEPT_STAND_OFF = 2.0;
    public static final double INTERCEPT_ARRIVED = 1.6;

    /**
     * 40 ticks is 2 seconds.
     */
    public static final int SUMMON_CLIP_TICKS = 40;
}
