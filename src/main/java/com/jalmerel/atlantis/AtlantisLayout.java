package com.jalmerel.atlantis;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/**
 * The fixed coordinates of the city, its buildings, the dome and the arrival bubble.
 */
public final class AtlantisLayout {
    private AtlantisLayout() {
    }

    // ---------------------------------------------------------------- the city

    /** The city's ground level; the dome is centred on it. */
    public static final int G = 34;

    /** The dome's radius. */
    public static final int DOME_R = 58;

    /** The height the structure's template starts at. */
    public static final int TEMPLATE_Y = G - 4;

    /** The arrival bubble. */
    public static final int BUBBLE_X = 0;

    /**
     * The bubble's lowest point, y 101, is above the dome's top at G + DOME_R = 92, so the two
     * never overlap.
     */
    public static final int BUBBLE_Y = 101;

    public static final int BUBBLE_Z = -62;

    public static final int BUBBLE_R = 6;

    /** The plaza's level. */
    public static final int PLAZA_Y = G + 4;

    /** The upper floor's level. */
    public static final int UPPER_Y = PLAZA_Y + 11;

    /** Where an arriving player is placed, inside the bubble. */
    public static final double ARRIVE_X = 0.5;

    public static final double ARRIVE_Y = BUBBLE_Y;

    /**
     * Gives (0.5, 101, -61). Its squared distance from the bubble centre is 0.25 + 0 + 1 = 1.25,
     * under 36, so insideBubble holds.
     */
    public static final double ARRIVE_Z = BUBBLE_Z + 1.0;

    // ----------------------------------------------------------- the buildings

    /** The stone table. */
    public static final BlockPos TABLE = new BlockPos(0, G + 5, -11);

    /** Where the spirit stands, just north of the table. */
    public static final BlockPos SPIRIT = new BlockPos(0, G + 5, -14);

    /** The throne. */
    public static final BlockPos THRONE = new BlockPos(24, G + 6, -10);

    public static final BlockPos PEDESTAL = new BlockPos(0, G + 5, -34);

    /** The glyph dial. */
    public static final BlockPos DIAL = new BlockPos(0, G + 10, -46);

    // ---------------------------------------------------------------- the trials

    /** Court below, truth chamber above it. */
    public static final AABB COURT = new AABB(-7, G + 5, -17, 8, UPPER_Y, -2);

    /**
     * Starts one block above COURT's top, UPPER_Y = 49, so the court (39 to 49) and the truth
     * chamber (50 to 58) do not overlap.
     */
    public static final AABB TRUTH = new AABB(-7, UPPER_Y + 1, -17, 8, UPPER_Y + 9, -2);

    /** The arena. */
    public static final AABB ARENA = new AABB(-25, G + 5, -16, -9, G + 18, -3);

    /** The part of the arena that counts as having entered it. */
    public static final AABB ARENA_START = new AABB(-25, G + 5, -16, -9 - 1.7, G + 18, -3);

    /**
     * The door sits on ARENA's east face at x = -9 and spans z -12 to -10. ARENA_START ends 1.7
     * blocks short of it.
     */
    public static final int ARENA_DOOR_X = -9;

    public static final int ARENA_DOOR_Z0 = -12;

    public static final int ARENA_DOOR_Z1 = -10;

    /** The throne hall. */
    public static final AABB THRONE_HALL = new AABB(10, G + 5, -16, 26, G + 18, -3);

    /** The hall. */
    public static final AABB HALL = new AABB(-12, G + 5, -45, 13, G + 18, -22);

    /** The plaza. */
    public static final AABB PLAZA = new AABB(-20, G + 5, -1, 21, G + 10, 21);

    /** The whole city. */
    public static final AABB CITY = new AABB(-58, G, -58, 59, G + 59, 59);

    // -------------------------------------------------------------- the geometry

    public static final int SEAL_Z = -18;

    public static final double SEAL_HALL_Z = -20.5;

    public static final double SEAL_COURT_Z = -15.5;

    public static final BlockPos[] ARENA_RINGS = {
        new BlockPos(-22, G + 5, -10),
        new BlockPos(-17, G + 5, -14),
        new BlockPos(-17, G + 5, -6),
    };

    public static final BlockPos AMBUSH = new BlockPos(0, G + 5, 15);

    // ------------------------------------------------------------------- shapes

    public static boolean insideDome(double x, double y, double z) {
        // Only the upper half counts, centred on x = 0, z = 0. The test is strict, so (57, G, 0)
        // is inside but (58, G, 0) is not.
        return y >= G && x * x + (y - G) * (y - G) + z * z < (double) DOME_R * DOME_R;
    }

    public static boolean insideBubble(double x, double y, double z) {
        double dx = x - BUBBLE_X;
        double dy = y - BUBBLE_Y;
        double dz = z - BUBBLE_Z;
        // Same rule as the dome: nothing below BUBBLE_Y counts, and the rim itself is outside.
        return y >= BUBBLE_Y && dx * dx + dy * dy + dz * dz < (double) BUBBLE_R * BUBBLE_R;
    }
}
