package com.jalmerel.lancelot;

import net.minecraft.core.BlockPos;

/** Layout of Sir Lancelot's tomb. Positions and boxes are local to the tomb piece's
    origin (global = origin + local). */
public final class LancelotLayout {

    // === structure size ===================================
    public static final int SIZE_X = 48;
    /**
     * The structure spans 48 x 84 x 152 blocks in local X, Y, Z.
     */
    public static final int SIZE_Y = 84;
    public static final int SIZE_Z = 152;
    /**
     * Local Y of the ground surface.
     */
    public static final int GROUND_LAYER = 56;

    /** Footprint of the surface site. */
    public static final int SITE_X0 = 6, SITE_Z0 = 124, SITE_X1 = 33, SITE_Z1 = 151;

    /**
     * Local positions; the world position is the tomb origin plus these.
     */
    public static final BlockPos SECRET_DOOR = new BlockPos(7, 41, 110);

    public static final BlockPos LOOSE_STONE = new BlockPos(7, 44, 107);

    // Local boxes, inclusive on both ends.
    public static final int GALLERY_X0 = 6,  GALLERY_Y0 = 39, GALLERY_Z0 = 81;
    /**
     * The gallery and the hall overlap on Z 81-82, X 22-38 and Y 39-53.
     */
    public static final int GALLERY_X1 = 38, GALLERY_Y1 = 53, GALLERY_Z1 = 97;

    public static final int HALL_X0 = 22, HALL_Y0 = 3,  HALL_Z0 = 0;
    /**
     * The hall's floor, HALL_FLOOR_Y 40, lies inside Y 3-54.
     */
    public static final int HALL_X1 = 47, HALL_Y1 = 54, HALL_Z1 = 82;

    /** The sealed chamber; reaching it advances the mission. */
    public static final int CHAMBER_X0 = 2, CHAMBER_Y0 = 29, CHAMBER_Z0 = 6;
    public static final int CHAMBER_X1 = 20, CHAMBER_Y1 = 50, CHAMBER_Z1 = 30;

    public static final BlockPos HALL_ENTRY = new BlockPos(34, 41, 67);

    /** Knight posts: three columns by five ranks. */
    public static final int[] KNIGHT_X = {29, 34, 39};
    /**
     * Ranks step back by 5 from Z 62 to Z 42, in front of HALL_ENTRY at Z 67.
     */
    public static final int[] KNIGHT_Z = {62, 57, 52, 47, 42};
    public static final int KNIGHT_Y = 34;

    /** Local Y of the hall floor. */
    public static final int HALL_FLOOR_Y = 40;

    private LancelotLayout() {}
}
