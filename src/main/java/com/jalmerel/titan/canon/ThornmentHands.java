package com.jalmerel.titan.canon;

/**
 * Thornment's hand tracks in model pixels, one row per tick and one track per vine strike (the
 * {@link ThornmentVines} strike codes). A row holds {right hand xyz, left hand xyz}: x to his
 * right, y up from the feet, z backward (negative z is in front). The values are neutral
 * placeholders: the hands held at the rest pose.
 */
public final class ThornmentHands {

    private ThornmentHands() {}

    /** Both hands at his sides, a little forward. */
    public static final float[] REST = {9, 30, -4, -9, 30, -4};

    /** Whip, slice, stab, entangle, trip, pull; as long as the moves (20, 22, 16, 28, 20, 24). */
    public static final float[][][] TRACKS = {hold(CanonTuning.WHIP_END), hold(CanonTuning.SLICE_END), hold(CanonTuning.STAB_END), hold(CanonTuning.ENTANGLE_END), hold(CanonTuning.TRIP_END), hold(CanonTuning.PULL_END)};

    private static float[][] hold(int frames) {
        float[][] track = new float[frames][];
        for (int i = 0; i < frames; i++) track[i] = REST.clone();
        return track;
    }
}
