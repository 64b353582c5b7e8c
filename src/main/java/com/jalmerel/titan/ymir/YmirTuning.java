package com.jalmerel.titan.ymir;

/**
 * Every tuning value for Ymir, in one place.
 */
public final class YmirTuning {
    private YmirTuning() {}

    // ── the walker ────────────────────────────────────────────────────────
    /** Base movement speed. */
    public static final double MOVEMENT_SPEED = 0.20;
    /**
     * Multiplies MOVEMENT_SPEED; 1.0 walks at base speed.
     */
    public static final double WALK_SPEED_MODIFIER = 1.0;
    /** Maximum body yaw change per tick. */
    public static final float MAX_BODY_TURN = 7f;
    public static final float TURN_SPEED = 5f;
    public static final float TURN_SPEED_ATTACKING = 2.5f;
    /** Step height, in blocks. */
    public static final double STEP_HEIGHT = 2.1;
    /** Nearly immune to knockback, but not fully. */
    public static final double KNOCKBACK_RESISTANCE = 0.82;
    /** Ticks between footfalls. */
    public static final int STEP_INTERVAL = 20;
    /** Extra reach, in blocks, for the sweep. */
    public static final double SWEEP_REACH_BONUS = 3.1;
    /** Extra reach, in blocks, for the stomp. */
    public static final double STOMP_REACH_BONUS = 2.2;
    /** Height of his arms above his feet, in blocks. */
    public static final double ARM_HEIGHT = 8.5;

    // ── the sweep: the signature backhand ─────────────────────────────────
    public static final double STRIKE_ANIMATION_SPEED = 1.25;
    /** Tick of the sweep on which the hit lands. */
    public static final int SWEEP_IMPACT_TICK = 10;
    /** Tick on which the sweep ends. */
    public static final int SWEEP_END_TICK = 22;
    /**
     * Keep SWEEP_IMPACT_TICK below SWEEP_END_TICK, or the hit would fall after the sweep has
     * ended.
     */
    public static final int SWEEP_COOLDOWN = 16;
    public static final double SWEEP_DAMAGE = 1.0;
    public static final double SWEEP_KNOCKBACK = 2.2;
    public static final double SWEEP_POP = 0.3;
    public static final double SWEEP_CLEAVE_FRACTION = 0.5;

    // ── the stomp: the signature shockwave ────────────────────────────────
    /** Tick of the stomp on which the shockwave lands. */
    public static final int STOMP_IMPACT_TICK = 16;
    /**
     * Must stay above STOMP_IMPACT_TICK (16), or the shockwave tick is never reached.
     */
    public static final int STOMP_END_TICK = 35;
    public static final int STOMP_COOLDOWN = 26;
    public static final double STOMP_DAMAGE = 0.75;
    public static final double STOMP_RADIUS = 4.6;
    public static final double STOMP_KNOCKBACK = 1.4;
    public static final double STOMP_POP = 0.45;

    // ── the summons ───────────────────────────────────────────────────────
    /** Ticks into the summon when the ground and air summons land, and when it ends. */
    public static final int SUMMON_GROUND_TICK = 20;
    public static final int SUMMON_AIR_TICK = 24;
    /**
     * Must stay above both SUMMON_GROUND_TICK and SUMMON_AIR_TICK.
     */
    public static final int SUMMON_END_TICK = 44;

    // ── the mind ──────────────────────────────────────────────────────────
    /** Range, in blocks, within which he looks for titans. */
    public static final double TITAN_SEARCH_RANGE = 32;
    /**
     * Smaller than TITAN_SEARCH_RANGE (32), which the search range has to exceed.
     */
    public static final double COMMIT_DISTANCE = 10;
    /** Ticks between decisions. */
    public static final int DECISION_INTERVAL = 10;
    /** Ticks without progress before he counts as stuck. */
    public static final int STUCK_LIMIT = 60;
}
