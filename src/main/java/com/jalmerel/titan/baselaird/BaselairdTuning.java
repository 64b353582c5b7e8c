/*
 * Holds Baselaird's fixed tuning numbers as constants in a class that cannot be instantiated, and
 * maps titan actions to damage multipliers. Other code reads the fields directly: the focus-blade
 * handler reads FOCUS_BLADE_BONUS, and the Dendras synergy reads the two DENDRAS_SYNERGY values.
 */
package com.jalmerel.titan.baselaird;

import com.jalmerel.entity.TitanEntity;

public final class BaselairdTuning {

    public static final double MOVEMENT_SPEED = 0.3875;
    public static final double KNOCKBACK_RESISTANCE = 0.40;
    public static final double WALK_SPEED_MODIFIER = 1.0;
    public static final double RUN_SPEED_MODIFIER = 1.3;
    /**
     * Each attacking, blocking or charging variant is lower than its base value, except
     * FACE_TURN_CHARGING at 17.5, which exceeds FACE_TURN at 15.
     */
    public static final float TURN_SPEED = 37.5f;
    public static final float TURN_SPEED_ATTACKING = 17.5f;
    public static final float FACE_TURN = 15.0f;
    public static final float FACE_TURN_ATTACKING = 7.5f;
    public static final float FACE_TURN_BLOCKING = 12.5f;
    public static final float FACE_TURN_CHARGING = 17.5f;
    public static final int DECISION_INTERVAL = 6;
    public static final double FACING_DOT = 0.60;

    public static final double SWORD_REACH = 4.5;
    /**
     * 0.574 is the cosine of about 55 degrees; each impact tick comes before its matching end tick
     * (9 before 20, and 10 before 22).
     */
    public static final double SWORD_ARC_COS = 0.574;
    public static final int SLASH_IMPACT_TICK = 9;
    public static final int SLASH_END_TICK = 20;
    public static final double SLASH_KNOCKBACK = 0.5;
    public static final int STRIKE_IMPACT_TICK = 10;
    public static final int STRIKE_END_TICK = 22;
    public static final double STRIKE_KNOCKBACK = 0.95;
    public static final int BLOW_RECOVERY = 8;

    public static final double SHIELD_SPIKE_MULTIPLIER = 0.25;
    public static final double SPIKE_CONTACT = 3.0;
    /**
     * 0.5 is the cosine of 60 degrees; BLOCK_MIN_TICKS at 16 stays below BLOCK_MAX_TICKS at 40.
     */
    public static final double DEFENDER_ARC_COS = 0.5;
    public static final int BLOCK_MIN_TICKS = 16;
    public static final int BLOCK_MAX_TICKS = 40;
    public static final int BLOCK_COOLDOWN = 50;
    public static final double BLOCK_KNOCKBACK_SHARE = 0.15;

    /**
     * 0.342 is the cosine of about 70 degrees, a wider angle than DEFENDER_ARC_COS;
     * damageMultiplier returns 0.75 for a bash, the only value below 1.0 besides the shield
     * spike's 0.25.
     */
    public static final double TOTAL_DEFENSE_ARC_COS = 0.342;
    public static final int TOTAL_DEFENSE_MAX_TICKS = 60;
    public static final int TOTAL_DEFENSE_COOLDOWN = 160;
    public static final double TOTAL_DEFENSE_SPEED = -0.75;
    public static final double BASH_DAMAGE_MULTIPLIER = .75;
    public static final double BASH_REACH = 2.9;
    public static final double BASH_KNOCKBACK = 1.5;
    public static final int BASH_IMPACT_TICK = 8;
    public static final int BASH_END_TICK = 18;
    public static final int BASH_COOLDOWN = 80;

    /**
     * The tackle and charge distance windows overlap from 6 to 10; the charge reaches farther (18
     * against 10) and runs longer (50 ticks against 34).
     */
    public static final double TACKLE_MIN = 5.0;
    public static final double TACKLE_MAX = 10.0;
    public static final double TACKLE_SPEED_MODIFIER = 1.4;
    public static final double TACKLE_KNOCKBACK = 1.6;
    public static final int TACKLE_MAX_TICKS = 34;
    public static final int TACKLE_COOLDOWN = 140;
    public static final double CHARGE_MIN = 6.0;
    public static final double CHARGE_MAX = 18.0;
    public static final double CHARGE_SPEED_MODIFIER = 1.5;
    public static final double CHARGE_DAMAGE_MULTIPLIER = 1.25;
    public static final double CHARGE_KNOCKBACK = 2.1;
    public static final int CHARGE_MAX_TICKS = 50;
    public static final int CHARGE_COOLDOWN = 160;
    public static final double CHARGE_CONTACT = 1.3;
    public static final int TACKLE_INTERRUPT_TICKS = 10;
    public static final int CHARGE_STAGGER_TICKS = 16;

    public static final double STOMP_HEIGHT_RATIO = 0.5;
    public static final double STOMP_RANGE = 2.2;
    public static final double STOMP_DAMAGE_MULTIPLIER = 1.25;
    public static final double STOMP_KNOCKBACK = 0.9;
    public static final int STOMP_IMPACT_TICK = 12;
    public static final int STOMP_END_TICK = 24;
    public static final int STOMP_COOLDOWN = 70;
    public static final double STUCK_SOLID_SHARE = 0.40;
    public static final int STUCK_TICKS = 26;
    public static final int RECOVER_TICKS = 12;
    /**
     * STUCK_SPEED and TOTAL_DEFENSE_SPEED are the only negative values in this class.
     */
    public static final double STUCK_SPEED = -0.7;

    public static final double SHOOTING_SLASH_DAMAGE_MULTIPLIER = 1.25;
    public static final double SHOOTING_SLASH_RANGE = 20.0;
    public static final double SHOOTING_SLASH_SPEED = 1.0;
    public static final double SHOOTING_SLASH_RADIUS = 1.1;
    public static final int SHOOTING_SLASH_IMPACT_TICK = 12;
    public static final int SHOOTING_SLASH_END_TICK = 23;
    /**
     * SHOOTING_SLASH_MIN at 5 and SHOOTING_SLASH_RANGE at 20 span 15; the ground slash shares
     * impact tick 12 but ends at 26 instead of 23.
     */
    public static final int GROUND_SLASH_IMPACT_TICK = 12;
    public static final int GROUND_SLASH_END_TICK = 26;
    public static final int SHOOTING_SLASH_COOLDOWN = 100;
    public static final double SHOOTING_SLASH_MIN = 5.0;
    public static final double DOUBLE_AGGRESSION_RADIUS = 12.0;
    public static final int DOUBLE_AGGRESSION_SCAN = 10;
    public static final int DOUBLE_AGGRESSION_ENEMIES = 2;
    public static final int DOUBLE_AGGRESSION_GRACE = 60;
    public static final double DOUBLE_AGGRESSION_RECOVERY = 0.85;
    public static final double DOUBLE_AGGRESSION_SPEED = 0.10;
    public static final int FOCUS_BLADE_DURATION = 200;
    /**
     * The cooldown of 600 is three times the 200 duration.
     */
    public static final int FOCUS_BLADE_COOLDOWN = 600;
    /**
     * The focus-blade handler widens this float to double, so incoming damage is multiplied by 1.0
     * + 0.25 = 1.25.
     */
    public static final float FOCUS_BLADE_BONUS = 0.25f;
    public static final int FOCUS_BLADE_IMPACT_TICK = 21;
    public static final int FOCUS_BLADE_END_TICK = 32;
    public static final double FOCUS_BLADE_RANGE = 16.0;
    public static final float FOCUS_BLADE_DANGER_HEALTH = 40.0f;

    public static final double LEASH = 16.0;
    public static final double MAX_FROM_SEEKER = 22.0;
    public static final double DEFEND_RADIUS = 10.0;
    public static final double TITAN_SEARCH_RANGE = 16.0;

    /**
     * With a same-owner Baselaird within 24, the Dendras synergy raises the duration multiplier
     * from 1.0 to 1.5.
     */
    public static final double DENDRAS_SYNERGY_DURATION_MULTIPLIER = 1.5;
    public static final double DENDRAS_SYNERGY_RANGE = 24.0;

    public static final int SUMMON_CLIP_TICKS = 40;

    private BaselairdTuning() {
    }

    /**
     * Only five actions get their own multiplier; any other action falls to the default of 1.0.
     */
    public static double damageMultiplier(TitanEntity.TitanAction action) {
        return switch (action) {
            case BASELAIRD_BASH -> BASH_DAMAGE_MULTIPLIER;
            case BASELAIRD_LEADING_CHARGE -> CHARGE_DAMAGE_MULTIPLIER;
            case BASELAIRD_STOMP -> STOMP_DAMAGE_MULTIPLIER;
            case BASELAIRD_SLASH_WAVE -> SHOOTING_SLASH_DAMAGE_MULTIPLIER;
            // A shield spike gets a quarter of the base damage, the lowest of the five values.
            case BASELAIRD_SHIELD_SPIKE -> SHIELD_SPIKE_MULTIPLIER;
            default -> 1.0;
        };
    }
}
