/*
 * Holds fixed nose keyframe tables, one { x, y, z } row per frame, with the three components read
 * by index 0, 1 and 2. NOSE_SHOT has 17 rows and NOSE_SWEEP has 37. Both open and close on the
 * same values as NOSE_REST, so either track can start from rest and hand back to rest without a
 * jump. In the sweep, the rows from -0.63 to -0.24 and those from 0.63 to 0.24 share Y and Z with
 * X negated, so the two swings mirror each other. The static arrays are shared by every reader,
 * and final fixes only the references, not the stored values.
 */
package com.jalmerel.titan.canon;

// Dark Pharaoh nose animation tracks: one { x, y, z } position per frame.
public final class DarkPharaohTracks {

    /**
     * The private constructor means the class can't be instantiated, so the tables are reached
     * only through the static fields.
     */
    private DarkPharaohTracks() {}

    /** nose positions for the shot, starting and ending at rest. */
    public static final float[][] NOSE_SHOT = {
        { 0.0f, 46.9f, -8.3f },
        { 0.0f, 47.16f, -8.2f },
        { 0.0f, 47.85f, -7.91f },
        { 0.0f, 48.69f, -7.46f },
        { 0.0f, 49.35f, -7.03f },
        { 0.0f, 49.59f, -6.85f },
        { 0.0f, 48.98f, -7.28f },
        { 0.0f, 48.28f, -7.72f },
        { 0.0f, 44.5f, -9.16f },
        { 0.0f, 45.01f, -9.05f },
        { 0.0f, 45.9f, -8.69f },
        { 0.0f, 46.16f, -8.44f },
        { 0.0f, 46.27f, -8.44f },
        { 0.0f, 46.47f, -8.41f },
        { 0.0f, 46.68f, -8.36f },
        { 0.0f, 46.84f, -8.32f },
        { 0.0f, 46.9f, -8.3f },
    };
    /** nose positions for the sweep: rises, swings from side to side along X,
     *  then settles back to rest. */
    public static final float[][] NOSE_SWEEP = {
        { 0.0f, 46.9f, -8.3f },
        { 0.0f, 46.91f, -8.28f },
        { 0.0f, 47.03f, -8.22f },
        { 0.0f, 47.29f, -8.12f },
        { 0.0f, 47.69f, -7.98f },
        { 0.0f, 48.17f, -7.79f },
        { 0.0f, 48.7f, -7.56f },
        { 0.0f, 49.21f, -7.29f },
        { 0.0f, 49.67f, -7.03f },
        { 0.0f, 50.02f, -6.8f },
        { 0.0f, 50.24f, -6.65f },
        { 0.0f, 50.32f, -6.6f },
        { -0.37f, 49.55f, -7.13f },
        { -0.63f, 48.68f, -7.64f },
        { -0.6f, 44.26f, -9.03f },
        { -0.5f, 44.83f, -8.96f },
        { -0.33f, 45.79f, -8.66f },
        { -0.24f, 46.22f, -8.45f },
        { 0.12f, 47.29f, -8.29f },
        { 0.51f, 48.58f, -7.7f },
        { 0.63f, 48.68f, -7.64f },
        { 0.6f, 44.26f, -9.03f },
        { 0.5f, 44.83f, -8.96f },
        { 0.33f, 45.79f, -8.66f },
        { 0.24f, 46.22f, -8.45f },
        { -0.12f, 47.29f, -8.29f },
        { -0.51f, 48.58f, -7.7f },
        { -0.63f, 48.68f, -7.64f },
        { -0.6f, 44.26f, -9.03f },
        { -0.5f, 44.83f, -8.96f },
        { -0.33f, 45.79f, -8.66f },
        { -0.31f, 46.07f, -8.42f },
        { -0.26f, 46.19f, -8.42f },
        { -0.18f, 46.41f, -8.4f },
        { -0.09f, 46.65f, -8.36f },
        { -0.02f, 46.83f, -8.32f },
        { 0.0f, 46.9f, -8.3f },
    };
    /** nose rest position. */
    public static final float[] NOSE_REST = { 0.0f, 46.9f, -8.3f };
}
