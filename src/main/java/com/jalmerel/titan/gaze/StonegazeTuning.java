/*
 * Numeric settings for the stone gaze. Stonegaze uses RANGE as the eye-to-eye distance limit in
 * blocks and NOT_WORTH_BELOW as a fraction of maximum health.
 */
package com.jalmerel.titan.gaze;

public final class StonegazeTuning {

    private StonegazeTuning() {
    }

    public static final double RANGE = 14;
    public static final int WINDUP = 16;
    public static final int CAST_END = 33;
    public static final double CLIP_SPEED = 1.6;
    public static final int COOLDOWN = 240;
    public static final int COOLDOWN_MISSED = 160;

    public static final int POWERBOND_COOLDOWN = 180;

    /**
     * Minimum cosine between a viewer's look and the direction to the gazer's eyes: 0.574 for
     * players, 0.5 for other creatures.
     */
    public static final double PLAYER_LOOK_COS = 0.574;
    public static final double CREATURE_LOOK_COS = 0.5;

    public static final int DURATION = 200;
    public static final float NOT_WORTH_BELOW = 0.15F;
    public static final int TITAN = 200;
    public static final int LARGE_TITAN = 200;
    public static final int LEGENDARY_TITAN = 200;
    public static final int MOB = 200;
    public static final int PLAYER = 200;
    public static final int SEEKER_NPC = 200;
}
