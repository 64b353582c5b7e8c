package com.jalmerel.titan.behemoth;

/**
 * Every number of the Behemoth's physical game, in one place.
 */
public final class BehemothTuning {
    private BehemothTuning() {
    }

    // Locomotion.
    public static final double MOVEMENT_SPEED = 0.21D;
    /**
     * Multiplier on MOVEMENT_SPEED; 1.0 walks at the base attribute.
     */
    public static final double WALK_SPEED_MODIFIER = 1.0D;
    /**
     * Degrees per tick passed to the rotlerp cap in BehemothMoveControl.
     */
    public static final float MAX_BODY_TURN = 9.0F;
    public static final float TURN_SPEED = 8.0F;
    public static final float TURN_SPEED_ATTACKING = 5.0F;
    /** Step height clears terrain a large body would otherwise be balked by. */
    public static final double STEP_HEIGHT = 2.1D;
    /**
     * 0.80 cancels most, not all, incoming knockback.
     */
    public static final double KNOCKBACK_RESISTANCE = 0.80D;

    // Reach.
    public static final double SMALL_BODY_RATIO = 0.5D;
    public static final double REACH_BONUS = 7.5D;

    // Forward Swipe — the standard active.
    public static final double SWIPE_ARC_COS = Math.cos(Math.toRadians(55D));
    public static final double SWIPE_DAMAGE_MULTIPLIER = 1.0D;
    public static final double SWIPE_KNOCKBACK = 1.1D;
    /**
     * Impact and end ticks count from the start of the animation; impact must stay before end.
     */
    public static final int SWIPE_IMPACT_TICK = 11;
    public static final int SWIPE_END_TICK = 28;
    public static final int SWIPE_COOLDOWN = 14;

    // Earth Globe.
    public static final double GLOBE_DAMAGE_MULTIPLIER = 1.5D;
    public static final double GLOBE_IMPACT_RADIUS = 6.0D;
    public static final double GLOBE_IMPACT_FORWARD = 3.0D;
    public static final double GLOBE_KNOCKBACK = 1.8D;
    public static final int GLOBE_IMPACT_TICK = 35;
    public static final int GLOBE_END_TICK = 60;
    public static final int GLOBE_COOLDOWN = 80;

    // Stomp — the melee-range impact.
    public static final double STOMP_DAMAGE_MULTIPLIER = 1.25D;
    public static final double STOMP_TARGET_MAX_HEIGHT_RATIO = 0.5D;
    public static final double STOMP_RANGE = 3.5D;
    public static final double STOMP_KNOCKBACK = 1.2D;
    public static final int STOMP_IMPACT_TICK = 15;
    public static final int STOMP_END_TICK = 28;
    public static final int STOMP_COOLDOWN = 60;

    // Earthshaker — a ground strike with inner, middle and outer damage rings.
    public static final double EARTHSHAKER_RADIUS = 12.0D;
    public static final float EARTHSHAKER_INNER_DAMAGE = 30.0F;
    public static final float EARTHSHAKER_MIDDLE_DAMAGE = 20.0F;
    public static final float EARTHSHAKER_OUTER_DAMAGE = 10.0F;
    public static final double EARTHSHAKER_INNER = 4.0D;
    public static final double EARTHSHAKER_MIDDLE = 8.0D;
    public static final double EARTHSHAKER_KNOCKBACK_INNER = 1.6D;
    public static final double EARTHSHAKER_KNOCKBACK_MIDDLE = 1.0D;
    public static final double EARTHSHAKER_KNOCKBACK_OUTER = 0.5D;
    public static final double EARTHSHAKER_VERTICAL = 4.0D;
    /**
     * 360 ticks is 18 seconds.
     */
    public static final int EARTHSHAKER_COOLDOWN = 360;
    public static final int EARTHSHAKER_IMPACT_TICK = 20;
    public static final int EARTHSHAKER_END_TICK = 52;
    /** Minimum number of enemies in reach before Earthshaker is used. */
    public static final int EARTHSHAKER_MIN_ENEMIES = 2;

    /** Health at which an enemy Titan counts as strong for Earthshaker. */
    public static final float EARTHSHAKER_STRONG_TITAN_HP = 150.0F;

    /** Range within which a strong enemy Titan counts for Earthshaker. */
    public static final double EARTHSHAKER_STRONG_TITAN_RANGE = 7.0D;

    // Earth Globe guard: damage multiplier and rear-arc cosine.
    public static final float GLOBE_GUARD_MULTIPLIER = 0.5F;
    /**
     * Negative cosine: only hits from well behind the facing direction, beyond about 110°, fall in
     * the rear arc.
     */
    public static final double GLOBE_GUARD_REAR_COS = -0.35D;

    // Thick Skin and regeneration.
    public static final boolean THICK_SKIN_ENABLED = true;
    /**
     * Regeneration waits 100 ticks (5 s), then heals 1 HP every 20 ticks.
     */
    public static final int REGEN_DELAY_TICKS = 100;
    public static final float REGEN_AMOUNT = 1.0F;
    public static final int REGEN_INTERVAL = 20;

    // Brain.
    public static final double TITAN_SEARCH_RANGE = 36.0D;
    public static final double COMMIT_DISTANCE = 15.0D;
    public static final int DECISION_INTERVAL = 10;
    public static final int STUCK_LIMIT = 60;
}
