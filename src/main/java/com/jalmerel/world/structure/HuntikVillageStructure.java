package com.jalmerel.world.structure;

import com.jalmerel.registry.ModWorldgen;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * Places the Huntik village: skips chunks near a village graveyard candidate,
 * checks the biome at the village centre, blends the terrain under the footprint
 * and adds the village template.
 */
public final class HuntikVillageStructure extends HuntikStructure {

    public static final MapCodec<HuntikVillageStructure> CODEC = simpleCodec(HuntikVillageStructure::new);

    // Footprint of the village template in blocks.
    public static final int SIZE_X = 116;
    public static final int SIZE_Z = 83;

    /**
     * The template origin sits this many blocks below the found surface, so the lowest template
     * layers are buried under the ground.
     */
    private static final int SURFACE_OFFSET = 5;

    public HuntikVillageStructure(Structure.StructureSettings settings) {
        super(settings);
    }

    @Override
    public Optional<Structure.GenerationStub> findGenerationPoint(Structure.GenerationContext context) {
        ChunkPos chunk = context.chunkPos();

        // A chunk within 8 of a village graveyard candidate gets no village, so the two structures
        // do not overlap.
        if (MetagolemVillageGraveyardStructure.villageCandidateNear(context, chunk, 8)) {
            return Optional.empty();
        }

        // The template's corner sits on the chunk's corner; the biome is read at its centre
        int originX = chunk.getMinBlockX();
        int originZ = chunk.getMinBlockZ();
        // Integer division: with 116 by 83 the centre lies 58 and 41 blocks in from the corner.
        int centreX = originX + SIZE_X / 2;
        int centreZ = originZ + SIZE_Z / 2;

        // The biome is sampled at sea level, not at the found ground height, because the ground is
        // only looked up after this test.
        Holder<net.minecraft.world.level.biome.Biome> biome = context.chunkGenerator().getBiomeSource().getNoiseBiome(
                QuartPos.fromBlock(centreX),
                QuartPos.fromBlock(context.chunkGenerator().getSeaLevel()),
                QuartPos.fromBlock(centreZ),
                context.randomState().sampler());
        if (!context.validBiome().test(biome)) {
            return Optional.empty();
        }

        Optional<Integer> ground = TerrainBlendPiece.findGroundY(
                context, originX, originZ, SIZE_X, SIZE_Z, 16);
        if (ground.isEmpty()) {
            return Optional.empty();
        }
        int surfaceY = ground.get();

        int originY = templateOriginY(surfaceY);
        BlockPos templateOrigin = new BlockPos(originX, originY, originZ);
        // The stub sits at the footprint centre on the surface, while the template itself starts
        // at the chunk corner.
        BlockPos stubPos = new BlockPos(centreX, surfaceY, centreZ);

        return Optional.of(new Structure.GenerationStub(stubPos, builder -> {
            builder.addPiece(new TerrainBlendPiece(
                    originX, originZ, originX + SIZE_X - 1, originZ + SIZE_Z - 1, surfaceY,
                    14));
            builder.addPiece(new HuntikVillagePiece(context.structureTemplateManager(), templateOrigin));
        }));
    }

    /** Y of the template origin for the given surface height. */
    public static int templateOriginY(int surfaceY) {
        // Example: a surface at Y 70 puts the template origin at Y 65.
        return surfaceY - SURFACE_OFFSET;
    }

    @Override
    public StructureType<?> type() {
        return ModWorldgen.HUNTIK_VILLAGE_STRUCTURE.get();
    }
}
