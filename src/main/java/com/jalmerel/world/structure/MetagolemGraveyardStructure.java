/*
 * Decides whether and where a standalone graveyard starts, and emits its pieces. It first checks
 * the biome at the chunk centre, sampled at sea level, and then samples ground height over the 63
 * by 41 template footprint, which starts at the chunk's minimum corner. If either check fails, no
 * structure is placed. On success it adds a terrain blend piece over the footprint and then the
 * graveyard piece, with the graveyard lowered so that the template's ground layer lands on the
 * sampled height.
 */
package com.jalmerel.world.structure;

import com.jalmerel.registry.ModWorldgen;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.StructureType;

/** A tiled terrain-conforming Metagolem graveyard. */
public final class MetagolemGraveyardStructure extends HuntikStructure {
    public static final MapCodec<MetagolemGraveyardStructure> CODEC =
            simpleCodec(MetagolemGraveyardStructure::new);
    /** Template-local Y of the ground plane that is aligned with the sampled surface. */
    public static final int TEMPLATE_GROUND_PLANE_Y = 15;
    /**
     * Inclusive maximum local coordinates of the template, so the footprint is 63 by 41 blocks;
     * MetagolemVillageGraveyardStructure's sizes match these.
     */
    private static final int TEMPLATE_MAX_X = 62;
    private static final int TEMPLATE_MAX_Z = 40;

    public MetagolemGraveyardStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    public Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        ChunkPos chunk = context.chunkPos();
        int centerX = chunk.getMiddleBlockX();
        int centerZ = chunk.getMiddleBlockZ();
        int seaLevel = context.chunkGenerator().getSeaLevel();
        // Noise biome coordinates are quarter-block coordinates, so each block coordinate is
        // divided by four before the lookup.
        Holder<Biome> centerBiome = context.chunkGenerator().getBiomeSource().getNoiseBiome(
                QuartPos.fromBlock(centerX), QuartPos.fromBlock(seaLevel),
                QuartPos.fromBlock(centerZ), context.randomState().sampler());
        // Biome is tested before the costlier ground sampling, so chunks in invalid biomes are
        // skipped early.
        if (!context.validBiome().test(centerBiome)) return Optional.empty();

        int minX = chunk.getMinBlockX();
        int minZ = chunk.getMinBlockZ();
        // Samples the whole footprint (63 by 41) from the chunk's minimum corner; an empty result
        // means no usable ground, and the structure is skipped.
        Optional<Integer> ground = TerrainBlendPiece.findGroundY(context, minX, minZ,
                                                                 TEMPLATE_MAX_X + 1, TEMPLATE_MAX_Z + 1,
                                                                 14);
        if (ground.isEmpty()) return Optional.empty();

        int groundY = ground.get();
        // Align the template's authored terrain plane with the sampled surface.
        BlockPos stub = new BlockPos(minX, templateOriginY(groundY), minZ);
        return Optional.of(new GenerationStub(stub, builder -> {
            // Blend bounds are inclusive, spanning minX to minX + 62 and minZ to minZ + 40,
            // matching the template footprint at the unshifted ground height.
            builder.addPiece(new TerrainBlendPiece(minX, minZ, minX + TEMPLATE_MAX_X, minZ + TEMPLATE_MAX_Z,
                                                    groundY, 10));
            // The stub position doubles as the template origin, so its Y is the lowered origin,
            // not the ground height.
            builder.addPiece(new MetagolemGraveyardPiece(context.structureTemplateManager(), stub));
        }));
    }

    /**
     * Example: sampled ground 70 gives origin Y 55, so template layer 15 ends up at world Y 70.
     */
    public static int templateOriginY(int sampledGroundY) {
        return sampledGroundY - TEMPLATE_GROUND_PLANE_Y;
    }

    @Override
    public StructureType<?> type() {
        return ModWorldgen.METAGOLEM_GRAVEYARD_STRUCTURE.get();
    }
}
