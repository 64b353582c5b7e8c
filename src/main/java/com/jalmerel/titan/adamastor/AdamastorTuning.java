/*
 * Collects fixed numbers for Adamastor's storm, movement, punch and slam timing, target search and
 * decision pacing as public constants; the private constructor keeps the class from being
 * instantiated. Names ending in TICK or TICKS are counted in game ticks, at 20 per second.
 */
package com.jalmerel.titan.adamastor;

public final class AdamastorTuning {

    /**
     * 200 ticks is 10 seconds.
     */
    public static final int STORM_DURATION_TICKS = 200;
    public static final float STORM_DAMAGE_PER_SECOND = 5.0F;
    public static final int STORM_DAMAGE_INTERVAL = 20;
    /**
     * 5 damage per second times 200 ticks divided by 20 ticks per second gives 50, the damage
     * taken over a whole storm.
     */
    public static final float STORM_MAX_FULL_DURATION_DAMAGE = STORM_DAMAGE_PER_SECOND * STORM_DURATION_TICKS / 20.0F;
    public static final double STORM_RADIUS = 24.0;
    public static final double STORM_BELOW = 8.0;
    public static final double STORM_ABOVE = 28.0;
    /**
     * 600 ticks is 30 seconds.
     */
    public static final int STORM_COOLDOWN_TICKS = 600;
    /**
     * Within a storm cast, tick 49 comes before the end at tick 68.
     */
    public static final int STORM_CAST_ACTIVATION_TICK = 49;
    public static final int STORM_CAST_END_TICK = 68;

    public static final double MOVEMENT_SPEED = 0.20;
    public static final double WALK_SPEED_MODIFIER = 1.0;
    public static final float MAX_BODY_TURN = 6.0F;
    public static final float TURN_SPEED = 5.0F;
    public static final float TURN_SPEED_ATTACKING = 2.5F;
    public static final double STEP_HEIGHT = 2.1;
    public static final double KNOCKBACK_RESISTANCE = 0.85;
    public static final double HAND_REACH_BONUS = 4.5;

    public static final double HAND_HEIGHT = 12.0;
    /**
     * The punch's impact tick, 12, comes before its end at tick 26; the slam below follows the
     * same pattern with 21 and 44.
     */
    public static final int PUNCH_IMPACT_TICK = 12;
    public static final int PUNCH_END_TICK = 26;
    public static final int PUNCH_COOLDOWN = 12;

    public static final int SLAM_IMPACT_TICK = 21;
    public static final int SLAM_END_TICK = 44;
    public static final int SLAM_COOLDOWN = 20;

    public static final double STRIKE_DAMAGE = 1.0;
    public static final double STRIKE_KNOCKBACK = 1.6;
    public static final int SLAM_EVERY = 3;

    public static final double TITAN_SEARCH_RANGE = 32.0;
    public static final double COMMIT_DISTANCE = 12.0;

    public static final int DECISION_INTERVAL = 10;
    public static final int STUCK_LIMIT = 60;

    public static final int ENTRANCE_TICKS = 52;

    private AdamastorTuning() {
    }
}
