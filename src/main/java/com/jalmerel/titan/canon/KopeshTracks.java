package com.jalmerel.titan.canon;

/**
 * Kopesh's blade and hand tracks in model pixels, one row per tick: x to his right, y up from the
 * feet, z backward (negative z is in front of him). A blade frame is {top, bottom}, each {x, y, z}.
 * The values are neutral placeholders: each blade held still at its striking spot in front of him.
 */
public final class KopeshTracks {

    private KopeshTracks() {}

    /**
     * Row count is the strike's length in ticks, so this is an 18-tick slash. Right-hand tracks
     * sit at x = 8, their left mirrors at x = -8, and the bottom point is always further forward
     * (more negative z).
     */
    public static final float[][][] CLAW_SLASH_RIGHT = hold(18, new float[]{8, 40, -12}, new float[]{8, 26, -24});
    public static final float[][][] DOUBLE_CLAW_RIGHT = hold(25, new float[]{8, 40, -12}, new float[]{8, 26, -24});
    public static final float[][][] DOUBLE_CLAW_LEFT = hold(25, new float[]{-8, 40, -12}, new float[]{-8, 26, -24});
    public static final float[][][] HEAD_KHOPESH_BLADE = hold(26, new float[]{0, 52, -10}, new float[]{0, 30, -26});
    public static final float[][][] CLAW_DIVE_RIGHT = hold(20, new float[]{8, 24, -12}, new float[]{8, 6, -22});
    public static final float[][][] CLAW_DIVE_LEFT = hold(20, new float[]{-8, 24, -12}, new float[]{-8, 6, -22});

    /** Where the swarm gathers: between his hands, in front of the chest. */
    public static final float[][] LOCUST_HANDS = hold(32, new float[]{0, 38, -12});
    /** The throwing hand for the sludge glob. */
    public static final float[][] BLACK_SLUDGE_HAND = hold(17, new float[]{8, 44, -8});

    /**
     * Every frame gets its own clones of the two points, so editing one frame never moves another.
     */
    private static float[][][] hold(int frames, float[] top, float[] bottom) {
        float[][][] track = new float[frames][][];
        for (int i = 0; i < frames; i++) track[i] = new float[][]{top.clone(), bottom.clone()};
        return track;
    }

    /**
     * The single-point form for hand tracks: one {x, y, z} per tick, each row its own clone.
     */
    private static float[][] hold(int frames, float[] point) {
        float[][] track = new float[frames][];
        for (int i = 0; i < frames; i++) track[i] = point.clone();
        return track;
    }
}
