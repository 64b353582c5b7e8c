package com.jalmerel.poseidon;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/**
 * The paved path that joins the Temple of Poseidon to Baselaird's lair: straight runs between the
 * given points, three blocks wide, laid on the surface.
 */
public final class PoseidonPathPiece extends StructurePiece {
    /** Blocks of path on each side of the centre line. */
    private static final int HALF_WIDTH = 1;

    /**
     * These are the path corners, in order. Only as many corners as the shorter array holds are
     * used, so extra entries in the longer array are ignored.
     */
    private final int[] pointX;
    private final int[] pointZ;

    public PoseidonPathPiece(int[] pointX, int[] pointZ) {
        super(PoseidonRegistry.PATH_PIECE.get(), 0, box(pointX, pointZ));
        // The arrays are copied, so later changes to the caller's arrays cannot move the path.
        this.pointX = pointX.clone();
        this.pointZ = pointZ.clone();
        // With no orientation, the corners are used as given and are not rotated or mirrored.
        setOrientation(null);
    }

    public PoseidonPathPiece(StructurePieceSerializationContext context, CompoundTag tag) {
        super(PoseidonRegistry.PATH_PIECE.get(), tag);
        this.pointX = tag.getIntArray("PX");
        this.pointZ = tag.getIntArray("PZ");
    }

    /** The points' footprint widened by the path's half width, over the whole build height. */
    private static BoundingBox box(int[] xs, int[] zs) {
        // These start as sentinels, so the first point sets all four bounds.
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (int i = 0; i < Math.min(xs.length, zs.length); i++) {
            minX = Math.min(minX, xs[i]);
            maxX = Math.max(maxX, xs[i]);
            minZ = Math.min(minZ, zs[i]);
            maxZ = Math.max(maxZ, zs[i]);
        }
        if (minX > maxX) {
            // No points: an empty spot at the origin.
            minX = maxX = minZ = maxZ = 0;
        }
        // The box covers Y -64 to 319, so every chunk the path crosses calls postProcess. Example:
        // corners (0,0) and (10,4) give X -1..11 and Z -1..5.
        return new BoundingBox(minX - HALF_WIDTH, -64, minZ - HALF_WIDTH, maxX + HALF_WIDTH, 319, maxZ + HALF_WIDTH);
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putIntArray("PX", pointX);
        tag.putIntArray("PZ", pointZ);
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                            RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos sourcePos) {
        BlockState paving = PoseidonRegistry.POSEIDON_PAVING.get().defaultBlockState();
        BlockState cracked = PoseidonRegistry.POSEIDON_PAVING_CRACKED.get().defaultBlockState();
        BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
        int points = Math.min(pointX.length, pointZ.length);
        // One corner, or none, lays no path.
        for (int i = 0; i + 1 < points; i++) {
            int x0 = pointX[i], z0 = pointZ[i], x1 = pointX[i + 1], z1 = pointZ[i + 1];
            // Example: (0,0) to (10,4) takes 10 steps and 11 centres. z moves 0.4 per step and is
            // rounded, so it goes 0, 0, 1, 1, 2...
            int steps = Math.max(Math.abs(x1 - x0), Math.abs(z1 - z0));
            for (int s = 0; s <= steps; s++) {
                // Evenly spaced samples along the run, one per block of its longer side.
                int cx = steps == 0 ? x0 : x0 + Math.round((x1 - x0) * (float) s / steps);
                int cz = steps == 0 ? z0 : z0 + Math.round((z1 - z0) * (float) s / steps);
                for (int dx = -HALF_WIDTH; dx <= HALF_WIDTH; dx++) {
                    for (int dz = -HALF_WIDTH; dz <= HALF_WIDTH; dz++) {
                        int x = cx + dx, z = cz + dz;
                        // Only cells inside the chunk being generated are set. Each neighbouring
                        // chunk lays its own share of the same run.
                        if (x < chunkBox.minX() || x > chunkBox.maxX() || z < chunkBox.minZ() || z > chunkBox.maxZ()) {
                            continue;
                        }
                        // The surface block is replaced, so the path lies flush with the ground.
                        int y = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
                        cell.set(x, y, z);
                        // A surface block holding any fluid, water included, is left alone, so the
                        // path breaks off there.
                        if (!level.getBlockState(cell).getFluidState().isEmpty()) {
                            continue;
                        }
                        // About one block in five is cracked. Flag 2 updates clients without
                        // causing neighbour updates.
                        level.setBlock(cell, random.nextInt(5) == 0 ? cracked : paving, 2);
                    }
                }
            }
        }
    }
}
