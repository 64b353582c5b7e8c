/*
 * Decides where the monastery can generate in a chunk, and with which pieces. The footprint's
 * minimum corner is offset from the chunk's corner. The biome is sampled at three points along the
 * footprint at sea level, and the ground height under the whole footprint is searched within a
 * relief limit. Any failed check returns empty, so nothing generates. Otherwise a stub adds a
 * terrain blend piece around the footprint and the monastery piece above it.
 */
package com.jalmerel.batalha;

import com.jalmerel.world.structure.HuntikStructure;
import com.jalmerel.world.structure.StructureBounds;
import com.jalmerel.world.structure.TerrainBlendPiece;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * The Batalha monastery structure: a template piece over a terrain blend.
 */
public final class BatalhaMonasteryStructure extends HuntikStructure {
    public static final MapCodec<BatalhaMonasteryStructure> CODEC =
            simpleCodec(BatalhaMonasteryStructure::new);

    /** Relief limit passed to the ground search under the footprint. */
    private static final int MAX_RELIEF = 16;

    /** Width of the terrain blend around the footprint. */
    private static final int MARGIN = 8;

    public BatalhaMonasteryStructure(Structure.StructureSettings settings) {
        super(settings);
    }

    @Override
    public Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        ChunkPos chunk = context.chunkPos();

        // x and z become the footprint's minimum corner; they are shifted by MARGIN, the blend
        // band's width, and passed unchanged to addPieces.
        int x = chunk.getMinBlockX() + StructureBounds.fit(-42, 100)
                + MARGIN;
        int z = chunk.getMinBlockZ() + StructureBounds.fit(-65, 146)
                + MARGIN;

        int sea = context.chunkGenerator().getSeaLevel();

        // The three samples lie at x + 42, the middle of the 84-wide footprint, at depths 6, 65
        // and 122 of its 130. Every sample must pass validBiome.
        for (int[] corner : new int[][] { {42, 6}, {42, 65}, {42, 122} }) {
            Holder<Biome> biome = context.biomeSource().getNoiseBiome(
                    QuartPos.fromBlock(x + corner[0]),
                    QuartPos.fromBlock(sea),
                    QuartPos.fromBlock(z + corner[1]),
                    context.randomState().sampler());
            if (!context.validBiome().test(biome)) return Optional.empty();
        }

        Optional<Integer> surface = TerrainBlendPiece.findGroundY(
                context, x, z,
                BatalhaLayout.SIZE_X, BatalhaLayout.SIZE_Z, MAX_RELIEF);
        // Without a ground height within the relief limit, no monastery is placed in this chunk.
        if (surface.isEmpty()) return Optional.empty();
        int groundY = surface.get();

        StructureTemplateManager templates = context.structureTemplateManager();
        // The stub's position is the first biome sample point, raised to ground height.
        return Optional.of(new GenerationStub(
                new BlockPos(x + 42, groundY, z + 6),
                builder -> addPieces(builder, templates, x, z, groundY)));
    }

    public static void addPieces(StructurePiecesBuilder builder, StructureTemplateManager templates,
                                 int x, int z, int groundY) {
        // The max corner is inclusive: x + 84 - 1 is the last column of the footprint.
        builder.addPiece(new TerrainBlendPiece(
                x, z,
                x + BatalhaLayout.SIZE_X - 1,
                z + BatalhaLayout.SIZE_Z - 1,
                groundY, MARGIN));
        // The blend piece is added before the monastery piece, and the piece's origin sits
        // GROUND_LAYER blocks below groundY.
        builder.addPiece(new BatalhaMonasteryPiece(templates,
                new BlockPos(x, BatalhaMonasteryPiece.originY(groundY), z)));
    }

    @Override
    public StructureType<?> type() {
        return BatalhaRegistry.STRUCTURE.get();
    }
}
