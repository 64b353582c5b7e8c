/*
 * Fixed positions and boxes of the temple, in build-space block coordinates, grouped by room. Most
 * heights are given relative to FLOOR (y 20), so a value such as FLOOR + 1 is the first block
 * above the floor.
 */
package com.jalmerel.nefertiti;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/**
 * Fixed coordinates of the temple build.
 */
public final class NefertitiLayout {
    /**
     * Holds constants only and is never instantiated.
     */
    private NefertitiLayout() {
    }

    // ---- the temple footprint in the build space ----
    public static final int SIZE_X = 170;
    public static final int SIZE_Y = 58;
    public static final int SIZE_Z = 240;
    public static final int GROUND_LAYER = 40;
    public static final int FLOOR = 20;        // build y of the floor

    // site bounds
    public static final int SITE_X0 = 72, SITE_Z0 = 188, SITE_X1 = 140, SITE_Z1 = 239;

    /**
     * Two blocks above the floor, at y 22.
     */
    public static final BlockPos OBELISK = new BlockPos(100, FLOOR + 2, 156);

    // ---- the Great Hall and the cage ----
    public static final AABB GREAT_HALL = new AABB(85, 21, 148, 116, 39, 190);
    /**
     * Five blocks wide on x (98 to 103); CAGE_TRIGGER below lies inside it, covering only its
     * lowest two blocks and z 136 to 139.
     */
    public static final AABB CAGE_ZONE = new AABB(98, 21, 134, 103, 29, 141);
    public static final AABB CAGE_TRIGGER = new AABB(98, 21, 136, 103, 23, 139);
    public static final BlockPos CAGE_SOUTH = new BlockPos(98, FLOOR + 1, 133);
    public static final BlockPos CAGE_NORTH = new BlockPos(102, FLOOR + 1, 141);
    /**
     * Eight above the floor, at y 28.
     */
    public static final BlockPos TRAP_PANEL = new BlockPos(103, FLOOR + 8, 137);

    // ---- the pit ----
    public static final int PIT_X0 = 98, PIT_X1 = 102;
    public static final int PIT_Z0 = 126, PIT_Z1 = 130; // 5x5 opening
    public static final int PIT_FLOOR = 4;              // build y
    /**
     * The far x and z bounds are PIT_X1 + 1 and PIT_Z1 + 1 because an AABB's max is the far corner
     * of the last block; y spans 5 to 21.
     */
    public static final AABB PIT = new AABB(PIT_X0, PIT_FLOOR + 1, PIT_Z0, 103, FLOOR + 1, 131);
    /**
     * Both are centred over the pit (x 100, z 128), at y 8 and y 14.
     */
    public static final BlockPos[] PIT_LIGHTS = {
        new BlockPos(100, PIT_FLOOR + 4, 128), new BlockPos(100, FLOOR - 6, 128)
    };
    /**
     * One block past PIT_Z0 on z, at y 17.
     */
    public static final BlockPos SAND_HOLE = new BlockPos(100, PIT_FLOOR + 13, 125);
    /**
     * Covers y 4 to 30 and z 116 to 147, so it holds both the pit and the cage zone.
     */
    public static final AABB TRAP_CORRIDOR = new AABB(97, PIT_FLOOR, 116, 104, 30, 147);

    // ---- the long corridor ----
    public static final AABB LONG_CORRIDOR = new AABB(98, 21, 60, 103, 28, 116);
    /**
     * Lies within the long corridor's z range of 60 to 116.
     */
    public static final int RAIDER_TRIGGER_Z = 100;
    public static final BlockPos RAIDERS = new BlockPos(100, FLOOR + 1, 66);
    /**
     * At z 49, the pillar chamber's far z bound.
     */
    public static final BlockPos SLAB_DOOR = new BlockPos(99, FLOOR + 1, 49);
    public static final BlockPos DRAWER = new BlockPos(111, FLOOR + 3, 35);

    // ---- the pillar chamber and the scale chamber ----
    public static final AABB PILLAR_CHAMBER = new AABB(90, 21, 30, 111, 30, 49);
    public static final AABB SCALE_CHAMBER = new AABB(47, 21, 26, 70, 35, 53);
    public static final BlockPos SCALE = new BlockPos(52, FLOOR + 3, 39);
    /**
     * At x 46, just below the scale chamber's lowest x of 47.
     */
    public static final BlockPos EIGHT_DOOR = new BlockPos(46, FLOOR + 1, 41);

    // ---- the Golden Hall ----
    public static final AABB GOLDEN_HALL = new AABB(6, 21, 32, 40, 33, 47);
    /**
     * 12 through 35 inclusive is 24 blocks.
     */
    public static final int TILES_X0 = 12, TILES_X1 = 35; // 24 wide
    public static final int TILES_Z0 = 32, TILES_Z1 = 46; // 15 deep
    public static final int CHASM_FLOOR = 5;               // build y
    /**
     * Like PIT, the max bounds are the tile edges plus one (36, 47); it spans y 21 to 24 above the
     * floor.
     */
    public static final AABB TILE_FLOOR = new AABB(TILES_X0, FLOOR + 1, TILES_Z0, 36, FLOOR + 4, 47);
    /**
     * The chasm fills the same x and z span from y 6 up to the floor, under the tiles.
     */
    public static final AABB CHASM = new AABB(TILES_X0, CHASM_FLOOR + 1, TILES_Z0, 36, FLOOR, 47);
    public static final BlockPos SCEPTRE = new BlockPos(8, FLOOR + 1, 39);
    /**
     * At z 47, the Golden Hall's far z bound.
     */
    public static final BlockPos EXIT_WALL = new BlockPos(9, FLOOR + 1, 47);

    // ---- the grotto below ----
    public static final AABB GROTTO = new AABB(2, 12, 61, 45, 37, 101);
    /**
     * One block below the floor at y 19, inside the grotto's y span of 12 to 37.
     */
    public static final BlockPos PROFESSOR = new BlockPos(38, FLOOR - 1, 75);

    /**
     * At z 147, one short of the Great Hall's lowest z of 148.
     */
    public static final BlockPos SECRET_WALL = new BlockPos(99, FLOOR + 1, 147);
}
