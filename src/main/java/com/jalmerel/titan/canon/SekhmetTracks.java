package com.jalmerel.titan.canon;

/**
 * Sekhmet's blade tracks in model pixels, one row per tick. A row holds both blades as
 * {left root xyz, left tip xyz, right root xyz, right tip xyz}: x to his right, y up from the
 * feet, z backward (negative z is in front). Tracks: 0 slash left, 1 slash right, 2 dual slash,
 * 3 cross cut, 4 backstab. The values are neutral placeholders: both blades held forward at
 * chest height.
 */
public final class SekhmetTracks {

    private SekhmetTracks() {}

    /**
     * Each blade runs from root z -4 to tip z -22, pointing 18 pixels forward. The left blade is
     * at x -6, the right at x 6.
     */
    private static final float[] GUARD = {-6, 30, -4, -6, 30, -22, 6, 30, -4, 6, 30, -22};

    /**
     * Order is the track number: slash left 12, slash right 12, dual slash 19, cross cut 18,
     * backstab 15 ticks.
     */
    public static final float[][][] BLADES = {hold(12), hold(12), hold(19), hold(18), hold(15)};

    private static float[][] hold(int frames) {
        float[][] track = new float[frames][];
        for (int i = 0; i < frames; i++) track[i] = GUARD.clone();
        return track;
    }
}
