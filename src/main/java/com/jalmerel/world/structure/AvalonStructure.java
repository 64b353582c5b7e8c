package com.jalmerel.world.structure;

import com.jalmerel.registry.ModWorldgen;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * Generates Avalon in deep open ocean: every sampled point of the island's area
 * must have its ocean floor at most six blocks below sea level.
 */
public final class AvalonStructure extends HuntikStructure {

    public static final MapCodec<AvalonStructure> CODEC = simpleCodec(AvalonStructure::new);

    /** Blocks the island's corner lies before the chunk on each axis. */
    private static final int REACH = 128;

    public AvalonStructure(Structure.StructureSettings settings) {
        super(settings);
    }

    @Override
    public Optional<Structure.GenerationStub> findGenerationPoint(Structure.GenerationContext context) {
        ChunkPos chunk = context.chunkPos();
        // The sampled area starts 128 blocks before the chunk on x and z.
        int minX = chunk.getMinBlockX() - REACH;
        int minZ = chunk.getMinBlockZ() - REACH;

        int seaLevel = context.chunkGenerator().getSeaLevel();
        // Samples a 5 by 5 grid 64 blocks apart, offset 8 into the area; for example minX 0 gives
        // x 8, 72, 136, 200, 264.
        for (int cx = 0; cx < 5; cx++) {
            for (int cz = 0; cz < 5; cz++) {
                int x = minX + 8 + cx * 64;
                int z = minZ + 8 + cz * 64;
                int floor = context.chunkGenerator().getBaseHeight(
                    x, z, Heightmap.Types.OCEAN_FLOOR_WG, context.heightAccessor(), context.randomState());
                // One sample with its floor above sea level minus six is enough to reject the
                // site.
                if (floor > seaLevel - 6) {
                    return Optional.empty();
                }
            }
        }

        BlockPos origin = originFor(minX, seaLevel, minZ);
        // Rejects sites where the origin would fall below the build limit.
        if (origin.getY() < context.heightAccessor().getMinBuildHeight()) {
            return Optional.empty();
        }

        // The start points at the anvil holding the Willblade.
        BlockPos marker = origin.offset(AvalonPiece.ANVIL);
        return Optional.of(new Structure.GenerationStub(
            marker, builder -> builder.addPiece(new AvalonPiece(origin))));
    }

    /** Places the island's origin 62 blocks below sea level. */
    public static BlockPos originFor(int minX, int seaLevel, int minZ) {
        return new BlockPos(
            minX,
            seaLevel - 1 - AvalonIsland.SEA_SURFACE_Y,
            minZ);
    }

    @Override
    public StructureType<?> type() {
        return ModWorldgen.AVALON_STRUCTURE.get();
    }
}
