/*
 * Maps eight glyph names to fixed indices, where each int constant is the position of its name in
 * NAMES, so NAMES[EYE] is "eye".
 */
package com.jalmerel.atlantis;

/**
 * The eight glyph names and their indices into {@link #NAMES}.
 */
public final class AtlantisGlyphs {
    private AtlantisGlyphs() {
    }

    public static final String[] NAMES = {
        "sun", "wave", "trident", "spiral", "eye", "crescent", "hand", "waters"
    };

    /**
     * COUNT is read from the array length, which is 8 here.
     */
    public static final int COUNT = NAMES.length;

    public static final int SUN = 0;
    public static final int WAVE = 1;
    public static final int TRIDENT = 2;
    public static final int SPIRAL = 3;
    public static final int EYE = 4;
    public static final int CRESCENT = 5;
    public static final int HAND = 6;
    public static final int WATERS = 7;
}
