package com.jalmerel.world.structure;

import com.jalmerel.registry.ModWorldgen;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * Dante House, placed at a fixed distance from a village start on one of eight
 * compass bearings. It only generates where
 * {@link MetagolemVillageGraveyardStructure#villageStartsHere} accepts the chunk.
 */
public final class DanteHouseStructure extends HuntikStructure {
    public static final MapCodec<DanteHouseStructure> CODEC = simpleCodec(DanteHouseStructure::new);

    /** Footprint of {@code huntik:dante_house}. */
    private static final int TEMPLATE_MAX_X = 24;
    private static final int TEMPLATE_MAX_Z = 24;

    /** Distance in blocks between the village chunk center and the house center. */
    private static final int DISTANCE_FROM_VILLAGE_CENTER = 88;

    /**
     * Settings come from the codec; placement rules live in the base constructor and the structure
     * set.
     */
    public DanteHouseStructure(Structure.StructureSettings settings) {
        super(settings);
    }

    @Override
    public Optional<Structure.GenerationStub> findGenerationPoint(Structure.GenerationContext context) {
        final ChunkPos chunkPos = context.chunkPos();
        final int chunkCenterX = chunkPos.getMiddleBlockX();
        final int chunkCenterZ = chunkPos.getMiddleBlockZ();

        // Same gate as the graveyard: only chunks where the village starts.
        if (!MetagolemVillageGraveyardStructure.villageStartsHere(context, chunkPos)) {
            return Optional.empty();
        }

        // One of eight bearings, 45 degrees apart.
        final double bearing = ((context.random().nextInt(8) + 4) % 8) * (Math.PI / 4D);
        // At 45 degrees the offset is round(88 * 0.7071) = 62 blocks on each axis, so diagonal
        // houses sit 88 blocks away, not 124.
        final int buildX = chunkCenterX + (int)Math.round(DISTANCE_FROM_VILLAGE_CENTER
            * Math.cos(bearing));
        final int buildZ = chunkCenterZ + (int)Math.round(DISTANCE_FROM_VILLAGE_CENTER
            * Math.sin(bearing));

        // Center the 24-block footprint on the bearing point: a build X of 100 gives a min X of
        // 88.
        final int minX = buildX - TEMPLATE_MAX_X / 2;
        final int minZ = buildZ - TEMPLATE_MAX_Z / 2;

        // Reject the spot if no suitable ground is found under the footprint.
        Optional<Integer> ground = TerrainBlendPiece.findGroundY(context, minX, minZ,
            TEMPLATE_MAX_X + 1, TEMPLATE_MAX_Z + 1, 10);
        if (ground.isEmpty()) {
            return Optional.empty();
        }
        final int groundY = ground.get();

        // The house template is anchored at its min corner, while the start position stays at the
        // footprint center on the ground.
        final BlockPos houseOrigin = new BlockPos(minX, groundY, minZ);
        final BlockPos startPos = new BlockPos(buildX, groundY, buildZ);
        return Optional.of(new Structure.GenerationStub(startPos, builder -> {
            // The blend piece is added before the house so the terrain is shaped before the
            // template is placed over it.
            builder.addPiece(new TerrainBlendPiece(minX, minZ,
                minX + TEMPLATE_MAX_X, minZ + TEMPLATE_MAX_Z, groundY, 8));
            builder.addPiece(new DanteHousePiece(context.structureTemplateManager(), houseOrigin));
        }));
    }

    @Override
    public StructureType<?> type() {
        return ModWorldgen.DANTE_HOUSE_STRUCTURE.get();
    }

    /** SplitMix64 finalizer. */
    private static long mix64(long value) {
        long mixed = (value ^ value >>> 30) * -4658895280553007687L;
        mixed = (mixed ^ mixed >>> 27) * -7723592293110705685L;
        return mixed ^ mixed >>> 31;
    }
}
