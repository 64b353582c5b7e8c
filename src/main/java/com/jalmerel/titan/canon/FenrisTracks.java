package com.jalmerel.titan.canon;

// Fenris move timings: end frame of each move and the frames its hits land on.
public final class FenrisTracks {

    private FenrisTracks() {}

    /** length of the capture. */
    public static final int CAPTURE_END = 160;

    // strike kinds
    public static final int CLAW = 0, BITE = 1, HAMMER = 2, CRUSH = 3;

    public static final int LEAD = 7;

    // claw
    public static final int CLAW_END = 16;
    public static final int CLAW_HIT = 8;

    // bite
    public static final int BITE_END = 14;
    public static final int BITE_HIT = 7;

    // double strike
    public static final int DOUBLE_END = 20;
    public static final int DOUBLE_HIT_1 = 7;
    /**
     * Both hits, 7 and then 12, fall inside DOUBLE_END (20).
     */
    public static final int DOUBLE_HIT_2 = 12;

    // snarl
    public static final int SNARL_END = 24;

    // roar
    public static final int ROAR_END = 40;
    public static final int ROAR_BURST = 13;

    // maul
    public static final int MAUL_END = 22;
    public static final int MAUL_HIT = 11;

    // pounce
    public static final int POUNCE_END = 26;
    public static final int POUNCE_OFF = 7;
    /**
     * Must follow POUNCE_OFF and stay below POUNCE_END.
     */
    public static final int POUNCE_LAND = 17;

    // fury: hit frames, each paired with its strike kind
    public static final int FURY_END = 112;
    /**
     * Ascending frames, all below FURY_END (the last is 84, within 112).
     */
    public static final int[] FURY_HITS  = {20, 26, 32, 40, 46, 52, 60, 66, 84};
    /**
     * Must have the same length as FURY_HITS (9): index i gives the kind of hit i, using the CLAW,
     * BITE, HAMMER, CRUSH values, so 2 is HAMMER.
     */
    public static final int[] FURY_KINDS = { 0,  0,  1,  0,  0,  1,  0,  0,  2};

    // primal: hit frames, each paired with its strike kind
    public static final int PRIMAL_END = 100;
    /**
     * The first fury hit at 20 lands after this frame, 16.
     */
    public static final int FURY_WIND = 16;
    /**
     * The first primal hit at 13 lands after this frame, 10.
     */
    public static final int PRIMAL_WIND = 10;
    /**
     * Ascending frames, all below PRIMAL_END (the last is 72, within 100).
     */
    public static final int[] PRIMAL_HITS  = {13, 18, 22, 27, 31, 36, 41, 45, 50, 54, 59, 72};
    /**
     * Must have the same length as PRIMAL_HITS (12). The final 3 is CRUSH.
     */
    public static final int[] PRIMAL_KINDS = { 0,  0,  1,  0,  0,  1,  0,  0,  0,  0,  1,  3};
}
