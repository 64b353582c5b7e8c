/*
 * Decides whether a chunk's center is a shore fit for the Cape of Storms and which way the cape
 * should face. The center must not be far below sea level. For each horizontal direction, the
 * ground 12 blocks behind must be near sea level or higher. The five samples ahead must be deep
 * water, flanked on both sides by water at least two blocks deep. The direction with the greatest
 * summed depth wins and is passed to the piece along with the sea level.
 */
package com.jalmerel.world.structure;

import com.jalmerel.registry.ModWorldgen;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/** Places the Cape of Storms on a shore, facing the direction where the sea ahead is deepest. */
public final class CapeOfStormsStructure extends HuntikStructure {
    public static final MapCodec<CapeOfStormsStructure> CODEC = simpleCodec(CapeOfStormsStructure::new);

    public CapeOfStormsStructure(Structure.StructureSettings settings) {
        super(settings);
    }

    @Override
    public Optional<Structure.GenerationStub> findGenerationPoint(Structure.GenerationContext context) {
        ChunkPos chunk = context.chunkPos();
        int centerX = chunk.getMiddleBlockX();
        int centerZ = chunk.getMiddleBlockZ();
        int sea = context.chunkGenerator().getSeaLevel();
        // Rejects a center whose top floor block is more than three blocks below sea level.
        if (floor(context, centerX, centerZ) < sea - 3) {
            return Optional.empty();
        }

        Direction bestDirection = null;
        // Starting at zero means a direction must score above zero to be chosen; on a tie the
        // earlier direction in the horizontal order stays.
        int bestScore = 0;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (floor(context, centerX - direction.getStepX() * 12, centerZ - direction.getStepZ() * 12) < sea - 2) {
                continue;
            }
            int score = 0;
            boolean rejected = false;
            // Samples at 24, 34, 44, 54 and 64 blocks out; the side points lie 14 blocks to either
            // side of each.
            for (int distance = 24; distance <= 64; distance += 10) {
                int center = floor(context, centerX + direction.getStepX() * distance, centerZ + direction.getStepZ() * distance);
                Direction side = direction.getClockWise();
                int leftFloor = floor(context,
                        centerX + direction.getStepX() * distance + side.getStepX() * 14,
                        centerZ + direction.getStepZ() * distance + side.getStepZ() * 14);
                int rightFloor = floor(context,
                        centerX + direction.getStepX() * distance - side.getStepX() * 14,
                        centerZ + direction.getStepZ() * distance - side.getStepZ() * 14);
                // Each center floor must be at least four blocks below sea level and each side at
                // least two; a single failure rejects the whole direction.
                if (center > sea - 4 || leftFloor > sea - 2 || rightFloor > sea - 2) {
                    rejected = true;
                    break;
                }
                // For example, sea level 63 with every center floor at 55 gives 5 × 8 = 40.
                score += sea - center;
            }
            if (!rejected && score > bestScore) {
                bestDirection = direction;
                bestScore = score;
            }
        }
        if (bestDirection == null) {
            return Optional.empty();
        }

        // Copied into a local that is never reassigned so the lambda can capture it.
        Direction resolved = bestDirection;
        BlockPos origin = new BlockPos(centerX, sea, centerZ);
        return Optional.of(new Structure.GenerationStub(
                origin,
                builder -> builder.addPiece(new CapeOfStormsPiece(origin, resolved, sea))));
    }

    private static int floor(Structure.GenerationContext context, int x, int z) {
        // The OCEAN_FLOOR_WG height is one above the top solid block, so subtracting one gives
        // that block's y.
        return context.chunkGenerator().getBaseHeight(
                x, z, Heightmap.Types.OCEAN_FLOOR_WG, context.heightAccessor(), context.randomState()) - 1;
    }

    @Override
    public StructureType<?> type() {
        return ModWorldgen.CAPE_OF_STORMS_STRUCTURE.get();
    }
}
