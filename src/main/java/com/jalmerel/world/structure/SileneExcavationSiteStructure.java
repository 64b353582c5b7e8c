package com.jalmerel.world.structure;

import com.jalmerel.registry.ModWorldgen;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * The Silene Excavation Site. It drops a {@link SileneExcavationSitePiece} on ground found by
 * {@link TerrainBlendPiece#findGroundY}, with a {@link TerrainBlendPiece} beneath it blending the surrounding terrain
 * into the footprint.
 *
 * <p>A chunk is rejected when the biome at its centre, sampled at sea level, isn't one of the structure's valid
 * biomes.
 */
public final class SileneExcavationSiteStructure extends HuntikStructure {
    public static final MapCodec<SileneExcavationSiteStructure> CODEC = simpleCodec(SileneExcavationSiteStructure::new);

    /** Site footprint in blocks. */
    private static final int TEMPLATE_SIZE_X = 60;
    private static final int TEMPLATE_SIZE_Z = 39;

    /** How far the site's floor sits above the template origin. */
    private static final int SURFACE_OFFSET = 15;

    public SileneExcavationSiteStructure(Structure.StructureSettings settings) {
        super(settings);
    }

    @Override
    public Optional<Structure.GenerationStub> findGenerationPoint(Structure.GenerationContext context) {
        ChunkPos chunkPos = context.chunkPos();
        // Anchor the template's NW corner at this chunk's minimum corner.
        int originX = chunkPos.getMinBlockX();
        int originZ = chunkPos.getMinBlockZ();

        RandomState randomState = context.randomState();
        int centerX = chunkPos.getMiddleBlockX();
        int centerZ = chunkPos.getMiddleBlockZ();
        int seaLevel = context.chunkGenerator().getSeaLevel();
        // The biome is sampled at sea level rather than at the surface, so a chunk whose surface
        // lies in a different biome can still pass or fail. Noise biomes are quarter-resolution,
        // hence QuartPos.
        Holder<Biome> biome = context.chunkGenerator().getBiomeSource().getNoiseBiome(QuartPos.fromBlock(centerX),
                QuartPos.fromBlock(seaLevel), QuartPos.fromBlock(centerZ), randomState.sampler());
        // The biome check runs before the costlier ground scan, so invalid chunks bail out early.
        if (!context.validBiome().test(biome)) {
            return Optional.empty();
        }

        // A scan inset of 14 is used here, larger than a third of the 39-block Z depth. An empty
        // result means no suitable ground was found, and the site is skipped.
        Optional<Integer> groundY = TerrainBlendPiece.findGroundY(context, originX, originZ,
                TEMPLATE_SIZE_X, TEMPLATE_SIZE_Z, 14);
        if (groundY.isEmpty()) return Optional.empty();
        int surfaceY = groundY.get();
        BlockPos templatePos = new BlockPos(originX, templateOriginY(surfaceY), originZ);
        BlockPos stubPos = new BlockPos(chunkPos.getMiddleBlockX(), surfaceY, chunkPos.getMiddleBlockZ());
        return Optional.of(new Structure.GenerationStub(stubPos, builder -> {
            // The blend box is inclusive, and the blend depth of 10 is shallower than the castle's
            // 14.
            builder.addPiece(new TerrainBlendPiece(originX, originZ, originX + TEMPLATE_SIZE_X - 1,
                    originZ + TEMPLATE_SIZE_Z - 1, surfaceY, 10));
            builder.addPiece(new SileneExcavationSitePiece(context.structureTemplateManager(), templatePos));
        }));
    }

    /** The template's origin Y for a site whose floor sits at {@code groundY}. */
    public static int templateOriginY(int groundY) {
        // For example, ground at 64 puts the origin at 49, because the floor lies 15 blocks up
        // inside the template.
        return groundY - SURFACE_OFFSET;
    }

    @Override
    public StructureType<?> type() {
        return ModWorldgen.SILENE_EXCAVATION_SITE_STRUCTURE.get();
    }
}
