package com.jalmerel.world.structure;

import com.jalmerel.registry.ModWorldgen;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * Vlad Dracul's Castle: the castle template piece, grounded by a {@link TerrainBlendPiece} around its footprint.
 */
public final class VladDraculCastleStructure extends HuntikStructure {
    public static final MapCodec<VladDraculCastleStructure> CODEC = simpleCodec(VladDraculCastleStructure::new);

    /**
     * The castle's size in blocks; the footprint and the height check depend on it.
     */
    public static final int SIZE_X = 88, SIZE_Y = 165, SIZE_Z = 69;

    /** How far below the grounding level the template origin sits. */
    private static final int SURFACE_OFFSET = 0;

    public VladDraculCastleStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    public java.util.Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        ChunkPos chunkPos = context.chunkPos();
        // The footprint starts at the chunk's minimum corner and spreads into the chunks that
        // follow.
        int originX = chunkPos.getMinBlockX(), originZ = chunkPos.getMinBlockZ();

        // The biome is checked at the footprint centre, at sea level.
        int centreX = originX + SIZE_X / 2, centreZ = originZ + SIZE_Z / 2;
        // Noise biomes are sampled in quarter-block cells, so the block coordinates are converted
        // first.
        Holder<Biome> biome = context.chunkGenerator().getBiomeSource().getNoiseBiome(QuartPos.fromBlock(centreX),
                QuartPos.fromBlock(context.chunkGenerator().getSeaLevel()), QuartPos.fromBlock(centreZ),
                context.randomState().sampler());
        if (!context.validBiome().test(biome)) {
            return java.util.Optional.empty();
        }

        // The floor under the footprint may vary by at most 14 blocks.
        java.util.Optional<Integer> sampledGroundY = TerrainBlendPiece.findGroundY(context, originX, originZ, SIZE_X, SIZE_Z, 14);
        if (sampledGroundY.isEmpty()) {
            return java.util.Optional.empty();
        }
        int topY = sampledGroundY.get();
        // The full template height must fit below the build limit.
        if (templateOriginY(topY) + SIZE_Y > context.heightAccessor().getMaxBuildHeight()) {
            return java.util.Optional.empty();
        }
        BlockPos origin = new BlockPos(originX, templateOriginY(topY), originZ);
        // The stub sits at the footprint centre on the grounding level.
        BlockPos stubPos = new BlockPos(centreX, topY, centreZ);

        return java.util.Optional.of(new GenerationStub(stubPos, builder -> {
            builder.addPiece(new TerrainBlendPiece(originX, originZ, originX + SIZE_X - 1, originZ + SIZE_Z - 1,
                    topY, 12));
            builder.addPiece(new VladDraculCastlePiece(context.structureTemplateManager(), origin));
        }));
    }

    /** The template origin's Y for a given grounding level: {@link #SURFACE_OFFSET} blocks below it. */
    public static int templateOriginY(int groundY) {
        return groundY - SURFACE_OFFSET;
    }

    @Override
    public StructureType<?> type() {
        return ModWorldgen.VLAD_DRACUL_CASTLE_STRUCTURE.get();
    }
}
