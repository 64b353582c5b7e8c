/*
 * Grounds the castle by reshaping terrain columns around its footprint so the land meets one
 * grounding level. findGroundY runs first, during structure placement, and picks that level from a
 * 5x5 height sample, or rejects the spot. The piece stores the footprint rectangle, the level and
 * a margin, and writes them to NBT and reads them back. On each chunk's postProcess, the columns
 * within the margin are handed to blendColumn. That method raises or cuts each column toward a
 * target height that equals the grounding level under the footprint and eases back to the natural
 * floor at the margin's edge.
 */
package com.jalmerel.world.structure;

import com.jalmerel.registry.ModWorldgen;

import java.util.Arrays;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/**
 * The invisible grounding piece set beside the castle footprint: carve down where the land sits above the grounding level and fill
 * up where it sits below, within a margin ring that fades out.
 */
public final class TerrainBlendPiece extends StructurePiece {

    private final int footMinX;
    private final int footMinZ;
    private final int footMaxX;
    private final int footMaxZ;
    private final int groundY;
    private final int margin;

    /**
     * The box reaches margin blocks past the footprint on X and Z, and from 24 below to 48 above
     * the grounding level; postProcess uses only its X and Z extent.
     */
    public TerrainBlendPiece(int footMinX, int footMinZ, int footMaxX, int footMaxZ, int groundY, int margin) {
        super(ModWorldgen.TERRAIN_BLEND_PIECE.get(), 0,
                new BoundingBox(footMinX - margin, groundY - 24, footMinZ - margin,
                        footMaxX + margin, groundY + 48, footMaxZ + margin));
        this.footMinX = footMinX;
        this.footMinZ = footMinZ;
        this.footMaxX = footMaxX;
        this.footMaxZ = footMaxZ;
        this.groundY = groundY;
        this.margin = margin;
        setOrientation(null);
    }

    /**
     * Rebuilds a saved piece; the keys must match those written by addAdditionalSaveData.
     */
    public TerrainBlendPiece(StructurePieceSerializationContext context, CompoundTag tag) {
        super(ModWorldgen.TERRAIN_BLEND_PIECE.get(), tag);
        this.footMinX = tag.getInt("FX0");
        this.footMinZ = tag.getInt("FZ0");
        this.footMaxX = tag.getInt("FX1");
        this.footMaxZ = tag.getInt("FZ1");
        this.groundY = tag.getInt("GY");
        this.margin = tag.getInt("M");
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putInt("FX0", footMinX);
        tag.putInt("FZ0", footMinZ);
        tag.putInt("FX1", footMaxX);
        tag.putInt("FZ1", footMaxZ);
        tag.putInt("GY", groundY);
        tag.putInt("M", margin);
    }

    /**
     * Samples the ocean floor on a 5x5 grid over the footprint. The grounding level is the median sample; the spot is rejected if
     * more than three samples lie under water, if the samples spread by more than {@code maxSpread}, or if the median is below sea
     * level.
     */
    public static Optional<Integer> findGroundY(Structure.GenerationContext context, int minX, int minZ,
            int footprintX, int footprintZ, int maxSpread) {
        ChunkGenerator chunkGenerator = context.chunkGenerator();
        int[] floors = new int[25];
        int flooded = 0;
        int index = 0;
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 5; j++) {
                // The five sample offsets span the footprint edge to edge; for a width of 88 they
                // are 87*i/4 = 0, 21, 43, 65, 87.
                int x = minX + (footprintX - 1) * i / 4;
                int z = minZ + (footprintZ - 1) * j / 4;
                // Heights are one above the top block, so subtracting one gives the top block's Y.
                int oceanFloor = chunkGenerator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG,
                        context.heightAccessor(), context.randomState()) - 1;
                int surface = chunkGenerator.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG,
                        context.heightAccessor(), context.randomState()) - 1;
                // WORLD_SURFACE_WG counts any non-air block while OCEAN_FLOOR_WG counts only
                // motion-blocking ones, so a higher surface means something like water sits over
                // the floor.
                if (surface > oceanFloor) {
                    flooded++;
                }
                floors[index++] = oceanFloor;
            }
        }
        java.util.Arrays.sort(floors);
        // After sorting, index 12 of the 25 samples is the median and indices 0 and 24 are the
        // lowest and highest.
        int median = floors[12];
        if (flooded > 3 || floors[24] - floors[0] > maxSpread || median < chunkGenerator.getSeaLevel()) {
            return Optional.empty();
        }
        return Optional.of(median);
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator chunkGenerator,
                            RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos sourcePos) {
        // Works only on the overlap of this chunk and the piece's box, so each chunk reshapes just
        // its own columns.
        int minX = Math.max(chunkBox.minX(), boundingBox.minX());
        int maxX = Math.min(chunkBox.maxX(), boundingBox.maxX());
        int minZ = Math.max(chunkBox.minZ(), boundingBox.minZ());
        int maxZ = Math.min(chunkBox.maxZ(), boundingBox.maxZ());
        BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                // dx and dz are the distances outside the footprint on each axis, so both are 0
                // inside it.
                int dx = Math.max(Math.max(footMinX - x, 0), x - footMaxX);
                int dz = Math.max(Math.max(footMinZ - z, 0), z - footMaxZ);
                double distance = Math.sqrt(dx * dx + dz * dz);
                // Corners of the box fall outside the circle: with margin 12, dx = dz = 9 gives
                // 12.73 and is skipped.
                if (distance > margin) {
                    continue;
                }
                blendColumn(level, scratch, x, z, distance);
            }
        }
    }

    private void blendColumn(WorldGenLevel level, BlockPos.MutableBlockPos scratch, int x, int z, double distance) {
        boolean underFootprint = distance == 0;
        int oceanFloor = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z) - 1;
        int surface = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
        if (!underFootprint && surface > oceanFloor) {
            return; // water stands over this column: outside the footprint it is left alone
        }
        int target;
        if (underFootprint) {
            // under the footprint the column is always brought to the grounding level
            target = groundY;
        } else {
            // Smoothstep eases the weight from 0 at the footprint to 1 at the margin; with margin
            // 12, distance 6, groundY 70 and floor 80, t = 0.5, weight = 0.5 and target = 75. At
            // distance == margin the target equals the floor, so the column is unchanged.
            double t = Mth.clamp(distance / margin, 0.0, 1.0);
            double weight = t * t * (3 - 2 * t); // smoothstep
            target = (int) Math.round(groundY + (oceanFloor - groundY) * weight);
        }

        // Air or fluid at the top is replaced by grass, so the new top is always a solid block.
        BlockState surfaceBlock = level.getBlockState(scratch.set(x, oceanFloor, z));
        if (surfaceBlock.isAir() || !surfaceBlock.getFluidState().isEmpty()) {
            surfaceBlock = Blocks.GRASS_BLOCK.defaultBlockState();
        }
        // The block below the top supplies fill under a soil skin; logs and air or fluid become
        // dirt.
        BlockState subsurfaceBlock = level.getBlockState(scratch.set(x, oceanFloor - 1, z));
        if (subsurfaceBlock.isAir() || !subsurfaceBlock.getFluidState().isEmpty()
                || subsurfaceBlock.is(net.minecraft.tags.BlockTags.LOGS)) {
            subsurfaceBlock = Blocks.DIRT.defaultBlockState();
        }
        // Under a soil top such as grass the fill is the block beneath it, and otherwise the top
        // block itself, so sand or stone columns are raised with more of the same.
        BlockState fill = isSoilTop(surfaceBlock) ? subsurfaceBlock : surfaceBlock;

        // Raising: with floor 64 and target 67, 64 becomes fill if it was soil, 65 and 66 get
        // fill, and 67 gets the top block. Flag 2 sends changes to clients without neighbour
        // updates.
        if (target > oceanFloor) {
            if (isSoilTop(surfaceBlock)) {
                // the old soil top ends up buried, so it becomes fill
                level.setBlock(scratch.set(x, oceanFloor, z), fill, 2);
            }
            for (int y = oceanFloor + 1; y < target; y++) {
                level.setBlock(scratch.set(x, y, z), fill, 2);
            }
            level.setBlock(scratch.set(x, target, z), surfaceBlock, 2);
        } else if (target < oceanFloor || (underFootprint && surface > target)) {
            // Under the footprint the clearing reaches the highest non-air block, so water or
            // other non-solid blocks above the floor go too; outside it stops at the floor.
            int clearTo = underFootprint ? Math.max(oceanFloor, surface) : oceanFloor;
            for (int y = target + 1; y <= clearTo; y++) {
                level.setBlock(scratch.set(x, y, z), Blocks.AIR.defaultBlockState(), 2);
            }
            // When the target equals the floor, the existing top block is kept and only what stood
            // above it was cleared.
            if (target < oceanFloor) {
                level.setBlock(scratch.set(x, target, z), surfaceBlock, 2);
            }
        }
    }

    /**
     * These six blocks count as a thin top layer, which is buried as fill when raised and put back
     * on the new top.
     */
    private static boolean isSoilTop(BlockState state) {
        return state.getBlock() == Blocks.GRASS_BLOCK
                || state.getBlock() == Blocks.PODZOL
                || state.getBlock() == Blocks.MYCELIUM
                || state.getBlock() == Blocks.SNOW_BLOCK
                || state.getBlock() == Blocks.MOSS_BLOCK
                || state.getBlock() == Blocks.DIRT_PATH;
    }
}
