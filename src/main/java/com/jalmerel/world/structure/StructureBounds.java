package com.jalmerel.world.structure;

import com.jalmerel.HuntikMod;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * The window around a structure's start chunk that world generation places its blocks in. Blocks
 * reaching past {@link #FIRST_BLOCK}..{@link #LAST_BLOCK} from the start chunk's corner are never
 * generated, so origins are chosen through {@link #fit} using the template's full span, and
 * {@link #verify} reports a piece that still reaches outside.
 */
public final class StructureBounds {

    /** Chunks on each side of the start chunk that generation reaches. */
    public static final int REFERENCE_RADIUS = 8;
    /** Block offsets from the start chunk's corner that generation reaches on each axis. */
    public static final int FIRST_BLOCK = -16 * REFERENCE_RADIUS;
    /**
     * With a radius of 8, the window runs from -128 to 143 on each axis, so WINDOW is 272 blocks.
     */
    public static final int LAST_BLOCK = 16 * (REFERENCE_RADIUS + 1) - 1;
    public static final int WINDOW = LAST_BLOCK - FIRST_BLOCK + 1;

    private static final Set<String> REPORTED = ConcurrentHashMap.newKeySet();

    private StructureBounds() {}

    /**
     * Clamps {@code offset} so that a run of {@code span} blocks starting there stays inside the
     * window. A span wider than the window starts at {@link #FIRST_BLOCK}.
     */
    public static int fit(int offset, int span) {
        // hiSpace is the last start at which the span still ends on LAST_BLOCK. A span of 134
        // gives 143 - 133 = 10.
        int hiSpace = LAST_BLOCK - Math.max(span - 1, 0);
        // A span wider than WINDOW leaves no valid start, so it begins at the window's near edge
        // and overhangs only the far side.
        if (hiSpace < FIRST_BLOCK) {
            return FIRST_BLOCK;
        }
        return Mth.clamp(offset, FIRST_BLOCK, hiSpace);
    }

    /** Whether {@code box} is fully inside the window generation will place it in. */
    public static boolean fits(ChunkPos origin, BoundingBox box) {
        int x = box.minX() - origin.getMinBlockX();
        int xEnd = box.maxX() - origin.getMinBlockX();
        int z = box.minZ() - origin.getMinBlockZ();
        int zEnd = box.maxZ() - origin.getMinBlockZ();
        return x >= FIRST_BLOCK && xEnd <= LAST_BLOCK && z >= FIRST_BLOCK && zEnd <= LAST_BLOCK;
    }

    /** Logs, once per {@code key}, a box that does not fit the window. */
    public static void verify(String key, ChunkPos origin, BoundingBox box) {
        if (fits(origin, box)) {
            return;
        }
        int x = box.minX() - origin.getMinBlockX();
        int xEnd = box.maxX() - origin.getMinBlockX();
        int z = box.minZ() - origin.getMinBlockZ();
        int zEnd = box.maxZ() - origin.getMinBlockZ();
        // The bounds are computed before the once-per-key check. REPORTED is a concurrent set
        // because pieces can be checked from several generation threads.
        if (!REPORTED.add(key)) {
            return;
        }
        HuntikMod.LOGGER.error(
                "{} reaches outside the {} blocks around its start chunk that world generation can "
                + "place ({}..{} on each axis, measured from the start chunk's corner): x is {}..{}, "
                + "z is {}..{} (over by {} west, {} east, {} north, {} south). The chunks past that "
                + "edge are never told about the structure, so they keep their natural terrain and "
                + "the building will have raw stone standing inside it there. Move its origin "
                + "through StructureBounds.fit using the template's full span.",
                key, WINDOW, FIRST_BLOCK, LAST_BLOCK, x, xEnd, z, zEnd,
                Math.max(FIRST_BLOCK - x, 0), Math.max(xEnd - LAST_BLOCK, 0),
                Math.max(FIRST_BLOCK - z, 0), Math.max(zEnd - LAST_BLOCK, 0));
    }
}
