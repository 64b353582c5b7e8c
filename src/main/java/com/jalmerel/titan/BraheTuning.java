/*
 * Holds Brahe's balance values as compile-time constants, with a private constructor and no logic,
 * so all behaviour lives in the code that reads them. Attack timings come as impact/end tick pairs
 * with separate cooldowns, and distances come as min/max pairs. For each pair shown, impact comes
 * before end and min is below max; keep that ordering when tuning.
 */
package com.jalmerel.titan;

/**
 * Balance table for Brahe.
 */
public final class BraheTuning {
    public static final double WALK_SPEED_MODIFIER = 0.90D;
    public static final double RUN_SPEED_MODIFIER = 1.45D;

    /**
     * RUN_DISTANCE and COMMIT_DISTANCE share the same value of 9.
     */
    public static final double RUN_DISTANCE = 9.0D;
    public static final float TURN_SPEED = 6.0F;
    public static final float TURN_SPEED_ATTACKING = 3.0F;
    public static final double KNOCKBACK_RESISTANCE = 0.88D;
    public static final double INTERRUPT_HEALTH_FRACTION = 0.10D;
    public static final double INTERRUPT_TITAN_FRACTION = 0.06D;

    public static final double REACH_BONUS = 2.10D;
    public static final double SMASH_REACH_BONUS = 1.90D;

    /**
     * The punch lands at tick 12 of 24, halfway through its animation window.
     */
    public static final int PUNCH_IMPACT_TICK = 12;
    public static final int PUNCH_END_TICK = 24;
    public static final int PUNCH_COOLDOWN = 12;
    public static final double PUNCH_DAMAGE = 1.4D;
    public static final double PUNCH_KNOCKBACK = 2.4D;
    /**
     * The smash also lands halfway, at tick 22 of 44.
     */
    public static final int SMASH_IMPACT_TICK = 22;
    public static final int SMASH_END_TICK = 44;
    public static final int SMASH_COOLDOWN = 26;
    public static final double SMASH_DAMAGE = 1.8D;
    public static final double SMASH_KNOCKBACK = 1.6D;
    public static final double SMASH_POP = 0.38D;
    public static final int BACKHAND_IMPACT_TICK = 13;
    public static final int BACKHAND_END_TICK = 33;
    public static final int BACKHAND_COOLDOWN = 20;
    public static final double BACKHAND_DAMAGE = 1.0D;
    public static final double BACKHAND_KNOCKBACK = 1.9D;
    public static final double BACKHAND_ARC_REACH_BONUS = 1.2D;

    public static final double CLEAVE_FRACTION = 0.45D;
    public static final double CLEAVE_RADIUS = 2.75D;
    public static final double CLEAVE_KNOCKBACK = 0.80D;

    /**
     * Rock throws cover 13 to 40 blocks, above the 7–24 charge window, with the two overlapping
     * from 13 to 24.
     */
    public static final int ROCK_CHARGE_TICKS = 14;
    public static final int ROCK_COOLDOWN = 110;
    public static final double ROCK_DAMAGE = 1.10D;
    public static final float ROCK_SPEED = 1.05F;
    public static final float ROCK_INACCURACY = 5.0F;
    public static final double ROCK_MIN_DISTANCE = 13.0D;
    public static final double ROCK_MAX_DISTANCE = 40.0D;
    public static final double ARM_HEIGHT = 5.20D;
    /**
     * If these counts are game ticks at 20 per second, ROAR_COOLDOWN of 600 is 30 seconds.
     */
    public static final int ROAR_TICKS = 30;
    public static final int ROAR_COOLDOWN = 600;

    public static final double CHARGE_MIN = 7.0D;
    public static final double CHARGE_MAX = 24.0D;
    public static final double CHARGE_SPEED = 0.62D;
    public static final int CHARGE_MAX_TICKS = 45;
    public static final int CHARGE_COOLDOWN = 160;
    public static final double RAM_DAMAGE = 1.7D;
    public static final double RAM_KNOCKBACK = 3.4D;
    public static final double RAM_LIFT = 0.55D;
    public static final int RAM_IMPACT_TICK = 5;
    public static final int RAM_END_TICK = 18;
    public static final int POUND_IMPACT_TICK = 17;
    public static final int POUND_END_TICK = 32;
    public static final int POUND_COOLDOWN = 120;
    public static final double POUND_RADIUS = 5.50D;
    public static final double POUND_DAMAGE = 1.35D;
    public static final double POUND_LIFT = 0.65D;
    public static final double POUND_KNOCKBACK = 1.6D;
    /**
     * Grapple phases step every 10 ticks after the lock at 6: squeeze at 16, shove at 26, end at
     * 36.
     */
    public static final int GRAPPLE_LOCK_TICK = 6;
    public static final int GRAPPLE_SQUEEZE_TICK = 16;
    public static final int GRAPPLE_SHOVE_TICK = 26;
    public static final int GRAPPLE_END_TICK = 36;
    public static final int GRAPPLE_COOLDOWN = 140;
    public static final double GRAPPLE_SQUEEZE_DAMAGE = 0.60D;
    public static final double GRAPPLE_SHOVE_DAMAGE = 1.20D;
    public static final double GRAPPLE_SHOVE_KNOCKBACK = 3.0D;
    public static final double GRAPPLE_DRIVE = 0.09D;

    public static final double LEAP_MIN = 6.0D;
    public static final double LEAP_MAX = 16.0D;
    /**
     * The gap between take-off tick 7 and landing tick 19 is 12 ticks, and recovery runs on to 30.
     */
    public static final int LEAP_OFF_TICK = 7;
    public static final int LEAP_LAND_TICK = 19;
    public static final int LEAP_END_TICK = 30;
    public static final int LEAP_COOLDOWN = 180;
    public static final double LEAP_HEIGHT = 5.0D;
    public static final double LEAP_RADIUS = 4.0D;
    public static final double LEAP_DAMAGE = 1.5D;

    /**
     * The throw releases at tick 20 of 32.
     */
    public static final int THROW_RELEASE_TICK = 20;
    public static final int THROW_END_TICK = 32;

    public static final double TITAN_SEARCH_RANGE = 32.0D;
    public static final double COMMIT_DISTANCE = 9.0D;

    private BraheTuning() {
    }
}
