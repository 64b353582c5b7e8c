package com.jalmerel.client;

/**
 * Geometry tables of Thornment's vines, read by {@link ThornVineClient}.
 *
 * <p>A stem row is its length followed by six UV rectangles (x, y, width, height) on the
 * 1024-pixel texture: bottom, top, +r, -r, tip cap and tail cap. A thorn row is its length, its
 * place along the stem (0 to 1), its tilt off the stem and its turn around it in degrees, then the
 * same six rectangles. A chain lists stem ids in order. Stems shorter than 1.5 are the thin tips.
 * The values are placeholders until the vine model's own numbers are available.
 */
final class ThornVineShape {
    private ThornVineShape() {}

    private static float[] stem(float length, float u, float v) {
        // 25 = the length plus 6 faces of 4 values each.
        float[] row = new float[25];
        row[0] = length;
        for (int face = 0; face < 6; face++) {
            row[1 + face * 4] = u;
            // The faces are stacked 8 pixels apart down the texture, so face 2 sits at v + 16.
            row[2 + face * 4] = v + face * 8;
            row[3 + face * 4] = 8;
            row[4 + face * 4] = 8;
        }
        return row;
    }

    private static float[] thorn(float length, float at, float tilt, float turn) {
        // 28 = 4 leading values plus 6 faces of 4.
        float[] row = new float[28];
        row[0] = length;
        row[1] = at;
        row[2] = tilt;
        row[3] = turn;
        for (int face = 0; face < 6; face++) {
            row[4 + face * 4] = 64;
            row[5 + face * 4] = face * 4;
            row[6 + face * 4] = 4;
            row[7 + face * 4] = 4;
        }
        return row;
    }

    /**
     * The index here is the stem id used by CHAINS. THORNS holds one list per stem in the same
     * order. Ids 3 and 4 are under 1.5 long, so they are thin tips.
     */
    static final float[][] STEMS = {
            stem(2.0f, 0, 0),
            stem(1.8f, 16, 0),
            stem(2.2f, 32, 0),
            stem(1.0f, 48, 0),
            stem(0.6f, 48, 64),
    };

    static final float[][][] THORNS = {
            { thorn(0.35f, 0.3f, 55f, 0f), thorn(0.3f, 0.7f, 50f, 180f) },
            { thorn(0.3f, 0.5f, 60f, 90f) },
            { thorn(0.35f, 0.25f, 55f, 270f), thorn(0.3f, 0.75f, 45f, 45f) },
            { thorn(0.2f, 0.5f, 40f, 135f) },
            {},
    };

    /**
     * Each chain uses all five stems once and ends on the two tips, 3 then 4.
     */
    static final int[][] CHAINS = {
            { 0, 1, 2, 3, 4 },
            { 2, 0, 1, 3, 4 },
    };
}
