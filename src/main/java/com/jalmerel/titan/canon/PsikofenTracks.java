package com.jalmerel.titan.canon;

/**
 * Psikofen's hand and head tracks in model pixels, one row per tick. Clips: 0 ready (looped),
 * 1 snare left, 2 snare right, 3 pierce, 4 swing, 5 disarm, 6 drag left, 7 drag right,
 * 8 intercept, 9 laser, 10 trip, 11 hold. A {@link #CHAINS} row is {left fist, right fist}, each
 * {forward, up, right}; a {@link #HEAD} row is the forehead {forward, up, right}. The values are
 * neutral placeholders: fists and forehead at rest.
 */
public final class PsikofenTracks {

    private PsikofenTracks() {}

    /**
     * Both fists in one row: left {6, 28, -8}, right {6, 28, 8}. With right as the third axis, the
     * left fist sits at -8.
     */
    private static final float[] FISTS = {6, 28, -8, 6, 28, 8};

    /** The forehead (the laser's launch point) at rest. */
    public static final float[] FOREHEAD_REST = {3, 56, 0};

    /**
     * Indexed by clip number as listed in the class comment; the count must match the twelve
     * clips. Hold is a single tick.
     */
    private static final int[] LENGTHS = {40, 20, 20, 18, 22, 22, 20, 20, 12, 26, 28, 1};

    public static final float[][][] CHAINS = tracks(FISTS);
    public static final float[][][] HEAD = tracks(FOREHEAD_REST);

    /**
     * Each row is its own clone, so CHAINS and HEAD never share an array.
     */
    private static float[][][] tracks(float[] rest) {
        float[][][] clips = new float[LENGTHS.length][][];
        for (int c = 0; c < LENGTHS.length; c++) {
            clips[c] = new float[LENGTHS[c]][];
            for (int i = 0; i < LENGTHS[c]; i++) clips[c][i] = rest.clone();
        }
        return clips;
    }
}
