/*
 * Gathers the combat tuning values as public static final fields, almost all primitives plus one
 * int array, on a final class whose only constructor is private, so callers read them statically
 * and never create an instance. Primitive fields with literal initialisers are compile-time
 * constants, which Java copies into every class that reads them, so a changed value takes effect
 * only after those classes are recompiled. Within each labelled section, every int timing mark
 * such as a HIT, RELEASE, FIRE or AT value is below the END value of the same move.
 */
package com.jalmerel.titan.canon;

/** Canon-tuned combat expressed through vanilla mechanics only. */
public final class CanonTuning {
    /**
     * The private constructor is the only one, so no CanonTuning object can exist and every field
     * is reached as CanonTuning.NAME.
     */
    private CanonTuning() {}

    /**
     * These three stand outside the creature sections; BURN_SHORT's 60 equals CONTACT_BURN below,
     * while VULCANA_BURN 140 and SWORD_BURN 50 differ from it.
     */
    public static final int DECISION_INTERVAL = 10;
    public static final int TARGET_SCAN = 24;
    public static final int BURN_SHORT = 60;

    // ===== BONELASHER =====
    public static final double BONELASHER_REACH = 1.6;
    /**
     * The charge speed 1.9 is about 1.31 times the chase speed 1.45.
     */
    public static final double BONELASHER_CHASE_SPEED = 1.45;
    public static final double BONELASHER_CHARGE_SPEED = 1.9;
    public static final double CHARGED_BLOW = 1.3;
    /**
     * The charge lasts 28, which is 6 more than the 22 between attacks.
     */
    public static final int BONELASHER_CHARGE_TICKS = 28;
    public static final int BONELASHER_ATTACK_GAP = 22;

    /**
     * PUNCH is the 1.0 base that CLAW and BITE below are written against.
     */
    public static final double PUNCH = 1.0;
    public static final double PUNCH_KNOCKBACK = 1.1;
    /**
     * Folds at compile time to 0.6, and BITE to 1.2, so a claw is 0.6 times and a bite 1.2 times
     * PUNCH's value.
     */
    public static final double CLAW = 1.0 * 0.6;
    public static final double BITE = 1.0 * 1.2;
    /**
     * The bite reaches 0.9, which is 0.7 short of BONELASHER_REACH 1.6.
     */
    public static final double BITE_REACH = 0.9;

    /**
     * The punch lands at 11 of 26, the claw twice at 8 and 14 of 20, and the bite at 12 of 26.
     */
    public static final int PUNCH_HIT = 11;
    public static final int PUNCH_END = 26;
    public static final int CLAW_HIT_1 = 8;
    public static final int CLAW_HIT_2 = 14;
    public static final int CLAW_END = 20;
    public static final int BITE_HIT = 12;
    public static final int BITE_END = 26;

    /**
     * The radius 12 matches AURA_RADIUS and OUTNUMBERED_RADIUS.
     */
    public static final double GUARD_RADIUS = 12;
    /**
     * GUARD_MEMORY 80 is exactly half of DEFENDER_COOLDOWN 160.
     */
    public static final int GUARD_MEMORY = 80;
    public static final int DEFENDER_COOLDOWN = 160;
    /**
     * The shove comes at 37 of the 48-long defender move, leaving 11 after it.
     */
    public static final int DEFENDER_SHOVE = 37;
    public static final int DEFENDER_END = 48;
    /**
     * This 1.8 is the same value as CHARGE_KNOCKBACK.
     */
    public static final double DEFENDER_SHOVE_KNOCKBACK = 1.8;

    // ===== SHAKRIT =====
    public static final double SHAKRIT_CRUISE = 9;
    /**
     * The cruise value 9 is smaller than the orbit value 16.
     */
    public static final double SHAKRIT_ORBIT = 16;
    public static final double SHAKRIT_SPEED = 0.9;
    /**
     * The dive speed 1.35 is exactly 1.5 times SHAKRIT_SPEED 0.9.
     */
    public static final double SHAKRIT_DIVE_SPEED = 1.35;
    public static final double SHAKRIT_BITE = 1.4;
    public static final double SHAKRIT_BITE_REACH = 3.0;
    /**
     * The bite lands at 11 of 26, and its cooldown of 40 is longer than that whole move.
     */
    public static final int SHAKRIT_BITE_HIT = 11;
    public static final int SHAKRIT_BITE_END = 26;
    public static final int SHAKRIT_BITE_COOLDOWN = 40;

    // ===== TAIL + BREATH =====
    public static final double TAIL = 1.0;
    /**
     * At 2.6 this is the largest of the knockback values in the file, ahead of BASH_KNOCKBACK 2.4.
     */
    public static final double TAIL_KNOCKBACK = 2.6;
    public static final double TAIL_REACH = 9.0;
    /**
     * Because this cosine is below zero, the arc it describes opens past the side line toward the
     * rear, unlike the positive BREATH_ARC_COS.
     */
    public static final double TAIL_ARC_COS = -0.2; // half-angle of ~101 degrees
    /**
     * The tail lands at 14 of 30 and then waits out a cooldown of 120.
     */
    public static final int TAIL_HIT = 14;
    public static final int TAIL_END = 30;
    public static final int TAIL_COOLDOWN = 120;

    public static final double BREATH_RANGE = 16.0;
    /**
     * Read as the cosine of a half-angle, 0.82 is about 35 degrees, a far narrower cone than the
     * tail's.
     */
    public static final double BREATH_ARC_COS = 0.82;
    public static final double BREATH = 0.45;
    /**
     * Stepping by BREATH_EVERY 10 from 12 through 42 gives the marks 12, 22, 32 and 42, four in
     * all, the last 8 before BREATH_END 50.
     */
    public static final int BREATH_FIRST = 12;
    public static final int BREATH_LAST = 42;
    public static final int BREATH_EVERY = 10;
    public static final int BREATH_END = 50;
    public static final int BREATH_COOLDOWN = 180;

    // ===== VULCANA =====
    public static final double VULCANA_MIN = 8;
    /**
     * VULCANA_MIN 8 and VULCANA_MAX 15 bound a band 7 wide.
     */
    public static final double VULCANA_MAX = 15;
    public static final double VULCANA_ALTITUDE = 4.5;
    public static final double VULCANA_SPEED = 0.9775;
    public static final double FIREBALL = 1.0;
    public static final double FIREBALL_SPEED = 1.7;
    public static final double FIREBALL_HOMING = 0.22;
    public static final int VULCANA_BURN = 140;
    /**
     * The fireball releases at 11 of 26, and its cooldown is 36.
     */
    public static final int FIREBALL_RELEASE = 11;
    public static final int FIREBALL_END = 26;
    public static final int FIREBALL_COOLDOWN = 36;

    public static final double RING_RADIUS = 4.0;
    public static final double RING_DAMAGE = 0.35;
    /**
     * The ring is cast at 24 of a 52-long move; its duration of 120 divided by RING_PULSE 10 gives
     * 12 intervals.
     */
    public static final int RING_CAST = 24;
    public static final int RING_END = 52;
    public static final int RING_DURATION = 120;
    public static final int RING_COOLDOWN = 240;
    public static final int RING_PULSE = 10;

    public static final double FLARE = 0.6;
    public static final double FLARE_RANGE = 4.5;
    public static final int FLARE_HIT = 10;
    public static final int FLARE_END = 30;
    public static final int FLARE_COOLDOWN = 80;

    /**
     * CONTACT_BURN holds the same 60 as BURN_SHORT.
     */
    public static final int CONTACT_BURN = 60;

    // ===== TAO =====
    public static final double TAO_MIN = 10;
    /**
     * TAO_MIN 10 and TAO_MAX 18 bound a band 8 wide.
     */
    public static final double TAO_MAX = 18;
    public static final double TAO_HOVER = 3;
    public static final double TAO_SPEED = 0.6;
    /**
     * The evade speed 0.55 is slightly below TAO_SPEED 0.6.
     */
    public static final double TAO_EVADE_SPEED = 0.55;
    public static final double TAO_RETREAT = 6.0;
    public static final double TAO_DODGE = 1.1;
    public static final int TAO_DODGE_COOLDOWN = 20;

    public static final double ENERGY_BLAST = 1.5;
    public static final double ENERGY_BLAST_SPEED = 1.4;
    /**
     * Release at 14 plus BEAM_TICKS 13 reaches 27, nine short of BLAST_END 36; a step of 5 inside
     * 13 fits the offsets 0, 5 and 10.
     */
    public static final int BLAST_RELEASE = 14;
    public static final int BEAM_TICKS = 13;
    public static final int BEAM_PULSE_EVERY = 5;
    public static final int BLAST_END = 36;
    public static final int BLAST_COOLDOWN = 60;
    public static final double BEAM_RANGE = 26.0;
    public static final double BEAM_WIDTH = 0.8;
    public static final double BEAM_FLASH_RADIUS = 3.0;
    public static final double TAO_LIFT = 0.6;

    public static final double AURA_RADIUS = 12.0;
    /**
     * AURA 2.0 is the largest damage value here, and AURA_COOLDOWN 460 is by far the longest wait
     * in the Tao block.
     */
    public static final double AURA = 2.0;
    public static final int AURA_BURST = 30;
    public static final int AURA_END = 60;
    public static final int AURA_COOLDOWN = 460;
    /**
     * Unlike its neighbours this is a count, not a duration or distance.
     */
    public static final int AURA_MIN_TITANS = 3;

    // ===== HIGH POWER + REPEL =====
    public static final double HIGH_POWER = 1.75;
    public static final double HIGH_POWER_RANGE = 20.0;
    public static final double HIGH_POWER_RADIUS = 3.0;
    /**
     * The impact lands at 12 of 32, and the cooldown of 160 is five times that move length.
     */
    public static final int HIGH_POWER_IMPACT = 12;
    public static final int HIGH_POWER_END = 32;
    public static final int HIGH_POWER_COOLDOWN = 160;
    /**
     * LAUNCH_MAX_TICKS 24 is 8 shorter than HIGH_POWER_END 32.
     */
    public static final int LAUNCH_MAX_TICKS = 24;
    public static final double HIGH_POWER_LAUNCH = 1.7;
    public static final double HIGH_POWER_LIFT = 0.75;
    public static final double HIGH_POWER_LANDING = 0.35;

    public static final double REPEL = 0.6;
    public static final double REPEL_KNOCKBACK = 2.2;
    /**
     * Repel lands at 10 of 24, and its knockback 2.2 equals HEAVY_KNOCKBACK.
     */
    public static final int REPEL_HIT = 10;
    public static final int REPEL_END = 24;
    public static final int REPEL_COOLDOWN = 100;

    // ===== CAVALIER =====
    public static final double CAVALIER_REACH = 1.6;
    public static final double CAVALIER_SPEED = 0.95;
    /**
     * Read as a cosine, 0.9 is about 26 degrees, a tight facing check.
     */
    public static final double CAVALIER_LOOK_COS = 0.9;
    /**
     * This one is a float, not a double, like SEK_HEAVY_BLOW and the chance values in the Sek
     * block.
     */
    public static final float CAVALIER_TURN = 30.0F;
    public static final double CAVALIER_SURE_HIT_SLACK = 6.0;
    public static final double CAVALIER_AGILITY = 1.15;
    /**
     * Two dual-slash hits of 0.7 at 9 and 14 of 24 add up to 1.4, the same as one CROSS_SLASH.
     */
    public static final double DUAL_SLASH = 0.7;
    public static final int SLASH_HIT_1 = 9;
    public static final int SLASH_HIT_2 = 14;
    public static final int SLASH_END = 24;
    public static final double CROSS_SLASH = 1.4;
    /**
     * Read as a cosine, 0.35 is about 69.5 degrees.
     */
    public static final double CROSS_ARC_COS = 0.35;
    public static final int CROSS_HIT = 16;
    public static final int CROSS_END = 30;
    public static final int CROSS_COOLDOWN = 100;
    public static final double DIVE = 1.25;
    public static final double DIVE_KNOCKBACK = 1.5;
    /**
     * The dive lands late, at 32 of 52, leaving 20 after the hit.
     */
    public static final int DIVE_HIT = 32;
    public static final int DIVE_END = 52;
    public static final int DIVE_COOLDOWN = 140;
    public static final int SWORD_BURN = 50;

    // ===== GYBOLG =====
    public static final double GYBOLG_REACH = 3.8;
    public static final double SWORD = 1.0;
    /**
     * The sword's 11-of-26 timing is identical to the punch's.
     */
    public static final int SWORD_HIT = 11;
    public static final int SWORD_END = 26;
    public static final double FURY_BLADE = 1.5;
    /**
     * Read as a cosine, 0.2 is about 78.5 degrees; the fury hit at 37 of 52 shares its 37 with
     * DEFENDER_SHOVE.
     */
    public static final double FURY_ARC_COS = 0.2;
    public static final int FURY_HIT = 37;
    public static final int FURY_END = 52;
    public static final int FURY_COOLDOWN = 120;
    /**
     * BERSERKER_BONUS is an int, and BERSERKER_TICKS 120 is shorter than BERSERKER_RESET 200.
     */
    public static final int BERSERKER_BONUS = 4;
    public static final int BERSERKER_TICKS = 120;
    public static final int BERSERKER_RESET = 200;
    /**
     * A cap of 6 with 2 per call is reached after 3 calls.
     */
    public static final int CALBOLG_CAP = 6;
    public static final int CALBOLG_PER_CALL = 2;
    public static final int CALBOLG_COOLDOWN = 400;
    /**
     * The summon happens at 24 of 52, the same end value as FURY_END.
     */
    public static final int SUMMON_AT = 24;
    public static final int SUMMON_END = 52;
    public static final double OUTNUMBERED_RADIUS = 12.0;

    // ===== BREAKER =====
    public static final double BREAKER_REACH = 1.8;
    /**
     * The swipe hits twice, at 8 and 16 of 26, for 0.8 each.
     */
    public static final double CLAW_SWIPE = 0.8;
    public static final int SWIPE_HIT_1 = 8;
    public static final int SWIPE_HIT_2 = 16;
    public static final int SWIPE_END = 26;
    public static final double SWIPE_FOLLOW = 2.5;
    /**
     * The grapple range 2.5 equals SWIPE_FOLLOW.
     */
    public static final double GRAPPLE_RANGE = 2.5;
    public static final double GRAPPLE_PULSE = 0.45;
    public static final double CRUSH_PULSE = 0.7;
    public static final double THROW_KNOCKBACK = 2.0;
    public static final int GRAPPLE_GRAB = 13;
    public static final int CRUSH_GRAB = 9;
    /**
     * Four pulses 14 apart span 3 × 14 = 42, and GRAPPLE_GRAB 13 + 42 = 55, which sits below
     * GRAPPLE_RELEASE 57 and GRAPPLE_END 68.
     */
    public static final int GRAPPLE_PULSES = 4;
    public static final int GRAPPLE_PULSE_EVERY = 14;
    public static final int GRAPPLE_RELEASE = 57;
    public static final int GRAPPLE_END = 68;
    public static final int GRAPPLE_COOLDOWN = 280;
    /**
     * The legendary finisher 0.8 is exactly half of CRUSH_FINISH 1.6.
     */
    public static final double CRUSH_FINISH = 1.6;
    public static final double CRUSH_FINISH_LEGENDARY = 0.8;
    public static final int CRUSH_COOLDOWN = 400;
    /**
     * The crush share 0.2 is larger than the grapple share 0.12.
     */
    public static final double GRAPPLE_BREAK_SHARE = 0.12;
    public static final double CRUSH_BREAK_SHARE = 0.2;
    /**
     * The crush size limit 1.8 is above the grapple limit 1.35.
     */
    public static final double GRAPPLE_MAX_SIZE = 1.35;
    public static final double CRUSH_MAX_SIZE = 1.8;
    public static final double SMELL_RANGE = 10.0;

    // ===== CONQUEROR =====
    public static final double CONQ_REACH = 2.4;
    public static final double HEAVY_SWORD = 1.5;
    /**
     * A cosine of 0.0 is exactly 90 degrees, the whole front half.
     */
    public static final double HEAVY_ARC_COS = 0.0;
    public static final double HEAVY_KNOCKBACK = 2.2;
    public static final int HEAVY_HIT = 12;
    public static final int HEAVY_END = 34;
    /**
     * The heavy swing lands at 12 of 34, and its cooldown of 50 is only 16 longer than the move.
     */
    public static final int HEAVY_COOLDOWN = 50;
    public static final double THRUST = 1.0;
    public static final int THRUST_HIT = 10;
    public static final int THRUST_END = 24;
    /**
     * The plant comes at 20 of 48.
     */
    public static final int PLANT_AT = 20;
    public static final int PLANT_END = 48;
    /**
     * GUARD_CHASE 18 is six times GUARD_HOME 3.
     */
    public static final double GUARD_CHASE = 18;
    public static final double GUARD_HOME = 3;
    /**
     * This resistance 0.9 is just above TRI_KNOCKBACK_RESISTANCE 0.85.
     */
    public static final double GUARD_KNOCKBACK_RESISTANCE = 0.9;
    public static final double CONQ_MOVEMENT_SPEED = 0.2788;
    /**
     * 3.5313 is exactly 1.25 times CONQ_FOOTFALL 2.82504.
     */
    public static final double CONQ_WALK_CLIP_SPEED = 3.5313;
    public static final double CONQ_FOOTFALL = 2.82504;

    // ===== OVERLOS =====
    public static final double OVERLOS_HOVER = 2.5;
    public static final double OVERLOS_SPEED = 0.45;
    public static final double SPEAR = 1.0;
    /**
     * The spear reach 6.0 is twice BASH_REACH 3.0.
     */
    public static final double SPEAR_REACH = 6.0;
    public static final int SPEAR_HIT = 12;
    public static final int SPEAR_END = 28;
    public static final int SPEAR_COOLDOWN = 30;

    public static final double SHIELD_BASH = 0.8;
    public static final double BASH_KNOCKBACK = 2.4;
    public static final double BASH_REACH = 3.0;
    public static final int BASH_HIT = 10;
    public static final int BASH_END = 24;
    public static final int BASH_COOLDOWN = 120;
    /**
     * The 0.6 reduction matches SEK_PARRY_REDUCTION, and SHIELD_ARC_COS 0.5 is exactly 60 degrees.
     */
    public static final double SHIELD_REDUCTION = 0.6;
    public static final double SHIELD_ARC_COS = 0.5;
    /**
     * SHIELD_TICKS 60 is shorter than SHIELD_COOLDOWN 140.
     */
    public static final int SHIELD_TICKS = 60;
    public static final int SHIELD_COOLDOWN = 140;

    // ===== RIFT =====
    public static final double RIFT_RANGE = 20.0;
    /**
     * The channel of 40 runs past RIFT_OPEN 32, and both are below RIFT_END 68; RIFT_COOLDOWN 1800
     * is the largest int in the file.
     */
    public static final int RIFT_CHANNEL = 40;
    public static final int RIFT_OPEN = 32;
    public static final int RIFT_END = 68;
    public static final int RIFT_COOLDOWN = 1800;

    // ===== THORN =====
    public static final double THORN_RANGE = 8;
    /**
     * Slice 6, stab 5 and trip 7 are all within THORN_RANGE 8.
     */
    public static final double SLICE_RANGE = 6.0;
    public static final double STAB_RANGE = 5.0;
    public static final double TRIP_RANGE = 7.0;
    public static final double WHIP = 1.0;
    public static final double SLICE = 1.0;
    public static final double STAB = 1.15;
    public static final double TRIP = 0.4;
    public static final double ENTANGLE = 0.5;
    public static final double PULL = 0.5;
    public static final double WHIP_KNOCKBACK = 0.5;
    public static final double SLICE_KNOCKBACK = 0.3;
    public static final double STAB_KNOCKBACK = 0.2;
    /**
     * Three targets here, the same count as PSI_SWING_MAX_TARGETS.
     */
    public static final int SLICE_MAX_TARGETS = 3;
    public static final int WHIP_HIT = 8;
    public static final int WHIP_END = 20;
    public static final int SLICE_HIT = 9;
    public static final int SLICE_END = 22;
    public static final int STAB_HIT = 6;
    public static final int STAB_END = 16;
    public static final int ENTANGLE_HIT = 10;
    public static final int ENTANGLE_END = 28;
    public static final int TRIP_HIT = 9;
    public static final int TRIP_END = 20;
    public static final int PULL_HIT = 7;
    public static final int PULL_END = 24;
    /**
     * PULL_HIT 7 plus PULL_TICKS 9 reaches 16, before PULL_END 24.
     */
    public static final int PULL_TICKS = 9;
    public static final int WHIP_COOLDOWN = 30;
    public static final int SLICE_COOLDOWN = 40;
    public static final int STAB_COOLDOWN = 30;
    public static final int ENTANGLE_COOLDOWN = 160;
    public static final int TRIP_COOLDOWN = 100;
    public static final int PULL_COOLDOWN = 120;
    /**
     * Mobs get 60 while players and titans get 50 each.
     */
    public static final int ENTANGLE_MOB_TICKS = 60;
    public static final int ENTANGLE_PLAYER_TICKS = 50;
    public static final int ENTANGLE_TITAN_TICKS = 50;
    /**
     * The distance 14 equals PSI_HOLD_BREAK_DISTANCE.
     */
    public static final double ENTANGLE_BREAK_DISTANCE = 14;
    /**
     * The three pull strengths fall in steps of 1.0, from 3.5 down to 1.5.
     */
    public static final double PULL_SMALL = 3.5;
    public static final double PULL_MEDIUM = 2.5;
    public static final double PULL_LARGE = 1.5;
    public static final double THORN_SPEED = 1.0;
    // ===== KOP =====
    public static final double KOP_CLAW = 1.0;
    /**
     * Two double hits of 0.8 at 6 and 13 add up to 1.6, above KOP_KHOPESH 1.35.
     */
    public static final double KOP_DOUBLE = 0.8;
    public static final double KOP_KHOPESH = 1.35;
    public static final double KOP_DIVE = 1.0;
    public static final int KOP_CLAW_HIT = 7;
    public static final int KOP_CLAW_END = 18;
    public static final int KOP_DOUBLE_HIT_1 = 6;
    public static final int KOP_DOUBLE_HIT_2 = 13;
    public static final int KOP_DOUBLE_END = 25;
    public static final int KOP_KHOPESH_HIT = 12;
    public static final int KOP_KHOPESH_END = 26;
    public static final int KOP_DIVE_HIT = 10;
    public static final int KOP_DIVE_END = 20;
    public static final int KOP_LOCUST_CAST = 17;
    public static final int KOP_LOCUST_END = 32;
    public static final int KOP_SLUDGE_RELEASE = 7;
    public static final int KOP_SLUDGE_END = 17;
    /**
     * Taken as offsets around a hit mark, 2 before and 3 after span six values counting both ends,
     * for example 5 to 10 around KOP_CLAW_HIT 7.
     */
    public static final int KOP_HIT_BEFORE = 2;
    public static final int KOP_HIT_AFTER = 3;
    public static final int KOP_KHOPESH_BEFORE = 3;
    public static final int KOP_KHOPESH_AFTER = 3;
    /**
     * The claw band from 0.4 to 3.4 is 3.0 wide; the blade band from 1.1 to 2.7 is 1.6 wide and
     * lies inside it.
     */
    public static final double KOP_CLAW_LOW = 0.4;
    public static final double KOP_CLAW_HIGH = 3.4;
    public static final double KOP_BLADE_LOW = 1.1;
    public static final double KOP_BLADE_HIGH = 2.7;
    /**
     * Read as a cosine, 0.64 is about 50 degrees.
     */
    public static final double KOP_KHOPESH_ARC_COS = 0.64;
    public static final double KOP_CLAW_REACH = 1.3;
    public static final double KOP_KHOPESH_REACH = 2.2;
    /**
     * The heavy recovery 38 is 8 longer than the melee recovery 30.
     */
    public static final int KOP_MELEE_RECOVERY = 30;
    public static final int KOP_HEAVY_RECOVERY = 38;
    public static final int KOP_DOUBLE_COOLDOWN = 60;
    public static final int KOP_KHOPESH_COOLDOWN = 80;
    public static final int KOP_DIVE_COOLDOWN = 100;
    public static final double LOCUST_RANGE = 16.0;
    public static final double LOCUST_RADIUS = 3.0;
    public static final double LOCUST_LEASH = 12;
    public static final double LOCUST_SPEED = 0.9;
    /**
     * Split evenly over LOCUST_PULSES 4, the total of 1.25 would be 0.3125 per pulse.
     */
    public static final double LOCUST_TOTAL = 1.25;
    public static final double LOCUST_SPLASH = 0.5;
    /**
     * Four pulses 20 apart span 80.
     */
    public static final int LOCUST_PULSES = 4;
    public static final int LOCUST_PULSE_EVERY = 20;
    public static final int LOCUST_TRAVEL_MAX = 20;
    public static final int LOCUST_COOLDOWN = 200;
    public static final double SLUDGE_RANGE = 12.0;
    public static final double SLUDGE_SPEED = 0.85;
    public static final double SLUDGE_GRAVITY = 0.02;
    public static final double SLUDGE_DIRECT = 0.6;
    /**
     * SLUDGE_SLOW_TICKS 40 is longer than both SLUDGE_TRIP_TICKS 14 and SLUDGE_LIFE 28.
     */
    public static final int SLUDGE_TRIP_TICKS = 14;
    public static final int SLUDGE_SLOW_TICKS = 40;
    public static final int SLUDGE_COOLDOWN = 160;
    public static final int SLUDGE_LIFE = 28;
    public static final double PUDDLE_RADIUS = 2.75;
    public static final double PUDDLE_STUMBLE_SPEED = 0.16;
    /**
     * This chance is a double, while the Sek chances are floats.
     */
    public static final double PUDDLE_STUMBLE_CHANCE = 0.6;
    public static final double PUDDLE_ACID = 0.06;
    public static final int PUDDLE_TICKS = 100;
    public static final double SPIRIT_RADIUS = 8.0;
    public static final int SPIRIT_COOLDOWN = 60;
    /**
     * SPIRIT_READY_BELOW is an int, unlike the double radius beside it.
     */
    public static final int SPIRIT_READY_BELOW = 8;
    public static final double KOP_HOVER = 3;
    public static final double KOP_SPEED = 0.75;
    /**
     * The ground speed 0.36 is less than half of KOP_SPEED 0.75.
     */
    public static final double KOP_GROUND_SPEED = 0.36;
    public static final double SAND_SPHERE = 1.0;
    public static final double SAND_BURST = 0.8;
    public static final double SAND_SPEED = 1.5;
    public static final double SAND_RANGE = 18.0;
    public static final double SAND_RADIUS = 0.45;
    public static final double SAND_KNOCKBACK = 0.8;
    /**
     * The sand shot fires at 8 of 16, and its cooldown is 45.
     */
    public static final int SAND_SHOT_FIRE = 8;
    public static final int SAND_SHOT_END = 16;
    public static final int SAND_SHOT_COOLDOWN = 45;

    /**
     * Unlike every other field this is an array reference, not a compile-time constant, so it is
     * not inlined and all readers see one array object; its three marks are 7 apart and all below
     * SWEEP_END 36.
     */
    public static final int[] SWEEP_FIRES = {14, 21, 28};
    public static final int SWEEP_END = 36;
    public static final int SWEEP_COOLDOWN = 140;
    /**
     * Stagger shrinks with target size: 25, 18, 10, then 3.
     */
    public static final int STAGGER_MOB = 25;
    public static final int STAGGER_TITAN = 18;
    public static final int STAGGER_LARGE = 10;
    public static final int STAGGER_COLOSSAL = 3;
    public static final int STAGGER_PLAYER_SLOW = 30;
    /**
     * The dash length times the top speed, 14 × 1.3 = 18.2, is larger than CHARGE_MAX_DISTANCE
     * 13.0; the windup 10 plus dash 14 gives 24, below CHARGE_END 28.
     */
    public static final double CHARGE_HIT = 1.25;
    public static final double CHARGE_KNOCKBACK = 1.8;
    public static final double CHARGE_TOP_SPEED = 1.3;
    public static final double CHARGE_MAX_DISTANCE = 13.0;
    public static final int CHARGE_WINDUP = 10;
    public static final int CHARGE_DASH = 14;
    public static final int CHARGE_END = 28;
    public static final int CHARGE_COOLDOWN = 160;
    /**
     * DP_MIN 7 and DP_MAX 14 bound a band 7 wide.
     */
    public static final double DP_MIN = 7;
    public static final double DP_MAX = 14;
    public static final double DP_SPEED = 0.45;

    // ===== PSI =====
    public static final double PSI_SNARE_RANGE = 9.0;
    /**
     * Snare and pierce reach 9, swing 6, disarm 8, and the laser 16.
     */
    public static final double PSI_PIERCE_RANGE = 9.0;
    public static final double PSI_SWING_RANGE = 6.0;
    public static final double PSI_DISARM_RANGE = 8.0;
    public static final double PSI_LASER_RANGE = 16.0;
    public static final double PSI_SNARE = 0.3;
    public static final double PSI_PIERCE = 1.15;
    public static final double PSI_SWING = 1.0;
    public static final double PSI_DISARM = 0.5;
    public static final double PSI_LASER = 0.9;
    public static final double PSI_BUMP = 0.3;
    public static final double PSI_PIERCE_KNOCKBACK = 0.4;
    public static final double PSI_SWING_KNOCKBACK = 0.6;
    public static final int PSI_SWING_MAX_TARGETS = 3;
    /**
     * Each EXTEND value is smaller than the gap between its RELEASE and END, for example 5 against
     * 20 − 9 = 11 for the snare.
     */
    public static final int PSI_SNARE_RELEASE = 9;
    public static final int PSI_SNARE_END = 20;
    public static final int PSI_SNARE_EXTEND = 5;
    public static final int PSI_PIERCE_RELEASE = 6;
    public static final int PSI_PIERCE_END = 18;
    public static final int PSI_PIERCE_EXTEND = 3;
    public static final int PSI_SWING_START = 7;
    public static final int PSI_SWING_STOP = 15;
    public static final int PSI_SWING_END = 22;
    public static final int PSI_DISARM_RELEASE = 6;
    public static final int PSI_DISARM_END = 22;
    public static final int PSI_DISARM_EXTEND = 3;
    /**
     * The drag runs from 2 to 16 inside its 20-long move.
     */
    public static final int PSI_DRAG_FROM = 2;
    public static final int PSI_DRAG_TO = 16;
    public static final int PSI_DRAG_END = 20;
    public static final int PSI_INTERCEPT_END = 12;
    public static final int PSI_LASER_FIRE = 10;
    public static final int PSI_LASER_END = 26;
    public static final int PSI_TRIP_END = 28;
    public static final int PSI_RETRACT = 6;
    public static final int PSI_CHAIN_RECOVERY = 10;
    public static final int PSI_SNARE_COOLDOWN = 70;
    public static final int PSI_PIERCE_COOLDOWN = 60;
    public static final int PSI_SWING_COOLDOWN = 50;
    public static final int PSI_DISARM_COOLDOWN = 160;
    public static final int PSI_DRAG_COOLDOWN = 40;
    public static final int PSI_INTERCEPT_COOLDOWN = 100;
    public static final int PSI_LASER_COOLDOWN = 140;
    /**
     * Holds shrink from mobs 60 through titans 50, players 40 and large 35 down to colossal 15.
     */
    public static final int PSI_HOLD_MOB = 60;
    public static final int PSI_HOLD_PLAYER = 40;
    public static final int PSI_HOLD_TITAN = 50;
    public static final int PSI_HOLD_LARGE = 35;
    public static final int PSI_HOLD_COLOSSAL = 15;
    public static final double PSI_HOLD_BREAK_DISTANCE = 14;
    public static final double PSI_GRAB_MAX_HEIGHT = 4.0;
    /**
     * Drag strengths drop from 5.0 for small targets to 4.0 for titans and 2.5 for large ones.
     */
    public static final double PSI_DRAG_SMALL = 5.0;
    public static final double PSI_DRAG_TITAN = 4.0;
    public static final double PSI_DRAG_LARGE = 2.5;
    /**
     * PSI_RECOVER 8 equals the drag, pierce and intercept costs and is 2 less than the snare and
     * disarm costs of 10.
     */
    public static final double PSI_COST_SNARE = 10;
    public static final double PSI_COST_DRAG = 8;
    public static final double PSI_COST_PIERCE = 8;
    public static final double PSI_COST_SWING = 6;
    public static final double PSI_COST_DISARM = 10;
    public static final double PSI_COST_INTERCEPT = 8;
    public static final double PSI_UPKEEP = 1.0;
    public static final double PSI_DOUBLE_UPKEEP = 1.0;
    public static final double PSI_RECOVER = 8;
    public static final double PSI_RECOVER_ONE = 1.0;
    /**
     * PSI_EXPOSED_DAMAGE 1.2 is above 1 and PSI_EXPOSED_SLOW 0.25 is a small fraction.
     */
    public static final double PSI_EXPOSED_DAMAGE = 1.2;
    public static final double PSI_EXPOSED_SLOW = 0.25;
    public static final double PSI_SPEED = 0.3;

    // ===== SEK =====
    public static final double SEK_SLASH = 1.0;
    /**
     * Two dual hits of 0.65 add up to 1.3, just above SEK_CROSS 1.25.
     */
    public static final double SEK_DUAL = 0.65;
    public static final double SEK_CROSS = 1.25;
    public static final double SEK_CLAW = 1.0;
    public static final double SEK_BITE = 0.8;
    /**
     * The backstab multiplier of 2.0 doubles whatever base it is applied to.
     */
    public static final double SEK_BACKSTAB_MULT = 2.0;
    /**
     * Read as cosines, 0.5 is 60 degrees, while SEK_FRONT_COS −0.25 is about 104.5 degrees.
     */
    public static final double SEK_REAR_ARC_COS = 0.5;
    public static final double SEK_FRONT_COS = -0.25;
    /**
     * Sek reaches run 0.7, 1.2, 1.8, 1.95 and 2.6, with SEK_TOO_CLOSE 0.9 and SEK_STEP_FROM 1.4
     * falling between them.
     */
    public static final double SEK_BACKSTAB_REACH = 2.6;
    public static final double SEK_SLASH_REACH = 1.95;
    public static final double SEK_CROSS_REACH = 1.8;
    public static final double SEK_CLAW_REACH = 1.2;
    public static final double SEK_BITE_REACH = 0.7;
    public static final double SEK_TOO_CLOSE = 0.9;
    public static final double SEK_STEP_FROM = 1.4;
    public static final int SEK_BACKSTAB_COOLDOWN = 120;
    public static final int SEK_BACKSTAB_MOVE_COOLDOWN = 20;
    public static final int SEK_SLASH_RECOVERY = 24;
    public static final int SEK_DUAL_COOLDOWN = 55;
    public static final int SEK_CROSS_COOLDOWN = 80;
    public static final int SEK_CLAW_COOLDOWN = 30;
    public static final int SEK_BITE_COOLDOWN = 140;
    public static final int SEK_PARRY_COOLDOWN = 100;
    public static final int SEK_DODGE_COOLDOWN = 80;
    public static final int SEK_LEAP_COOLDOWN = 70;
    /**
     * The cross parry's 0.75 is above the plain 0.6, and SEK_PARRY_ARC_COS 0.3 is about 72.5
     * degrees.
     */
    public static final double SEK_PARRY_REDUCTION = 0.6;
    public static final double SEK_PARRY_CROSS_REDUCTION = 0.75;
    public static final double SEK_PARRY_ARC_COS = 0.3;
    public static final float SEK_HEAVY_BLOW = 20.0F;
    /**
     * The counter window 25 is shorter than TRI_COUNTER_WINDOW 40.
     */
    public static final int SEK_COUNTER_WINDOW = 25;
    public static final double SEK_DODGE_DISTANCE = 2.0;
    public static final double SEK_LEAP_DISTANCE = 2.5;
    public static final double SEK_DODGE_SPEED = 0.36;
    public static final double SEK_LEAP_SPEED = 0.42;
    public static final double SEK_SPRING_LIFT = 0.22;
    public static final double SEK_STEP_IN = 0.3;
    /**
     * The telegraph of 6 is the shortest Sek timing here.
     */
    public static final int SEK_TELEGRAPH_TICKS = 6;
    public static final float SEK_DODGE_CHANCE = 0.55F;
    public static final double SEK_STEALTH_VISIBILITY = 0.5;
    public static final float SEK_STEALTH_DELAY_CHANCE = 0.6F;
    /**
     * The sense radius 14 is well inside the follow range 40.
     */
    public static final double SEK_SENSE_RADIUS = 14.0;
    public static final double SEK_FOLLOW_RANGE = 40.0;
    public static final double SEK_SPEED = 0.354;
    public static final double SEK_JUMP = 0.5;

    // ===== TRI =====
    public static final double TRI_PUNCH = 1.0;
    public static final double TRI_COUNTER = 1.2;
    public static final double TRI_BACKHAND = 0.88;
    public static final double TRI_THROW = 0.9;
    /**
     * Each low reach is exactly 0.2 short of its normal one: 2.4 against 2.2, and 2.0 against 1.8.
     */
    public static final double TRI_PUNCH_REACH = 2.4;
    public static final double TRI_PUNCH_LOW_REACH = 2.2;
    public static final double TRI_COUNTER_REACH = 2.0;
    public static final double TRI_COUNTER_LOW_REACH = 1.8;
    public static final double TRI_BACKHAND_REACH = 2.6;
    public static final double TRI_GRAB_REACH = 2.5;
    public static final double TRI_BACKHAND_PUSH = 1.6;
    public static final double TRI_THROW_SPEED = 1.5;
    public static final double TRI_THROW_LIFT = 0.55;
    public static final double TRI_SHOVE_SPEED = 0.6;
    /**
     * TRI_GRAB_COOLDOWN 140 is twice TRI_BACKHAND_COOLDOWN 70.
     */
    public static final int TRI_COUNTER_COOLDOWN = 100;
    public static final int TRI_BACKHAND_COOLDOWN = 70;
    public static final int TRI_GRAB_COOLDOWN = 140;
    public static final int TRI_PUNCH_RECOVERY = 28;
    public static final int TRI_DODGE_COOLDOWN = 25;
    public static final int TRI_COUNTER_WINDOW = 40;
    public static final double TRI_DODGE_DISTANCE = 3.2;
    public static final double TRI_DODGE_MAX_SPEED = 0.75;
    /**
     * The owner leash 18 equals GUARD_CHASE.
     */
    public static final double TRI_OWNER_LEASH = 18.0;
    public static final double TRI_SPEED = 0.26;
    /**
     * The resistance 0.85 is just below GUARD_KNOCKBACK_RESISTANCE 0.9.
     */
    public static final double TRI_KNOCKBACK_RESISTANCE = 0.85;
}
