/*
 * Places a small archive near the chunk middle. Ground height is sampled over a 19 by 20 area
 * whose north edge lies five blocks north of the archive origin, and generation is skipped when no
 * ground is found. On success, the stub and the archive piece sit directly at the sampled ground
 * height. A terrain blend piece covers the same area as the sampling.
 */
package com.jalmerel.world.structure;

import com.jalmerel.registry.ModWorldgen;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

/** A small, deterministic Portuguese archive placed against sampled terrain. */
public final class PortugueseArchiveStructure extends HuntikStructure {
    public static final MapCodec<PortugueseArchiveStructure> CODEC =
            simpleCodec(PortugueseArchiveStructure::new);

    public PortugueseArchiveStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    public Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        ChunkPos chunk = context.chunkPos();
        // The sampled terrain area reaches five blocks further north than the archive origin.
        int minX = chunk.getMiddleBlockX() - 9;
        // Origin Z is middle - 7, so the sampled rows run from middle - 12 to middle + 7.
        int minZ = chunk.getMiddleBlockZ() - 7;
        Optional<Integer> ground = TerrainBlendPiece.findGroundY(context, minX, minZ - 5,
                                                                 19, 20, 6);
        if (ground.isEmpty()) return Optional.empty();
        // Unlike the graveyard, no ground-plane offset is applied: the ground height is used as
        // the archive's Y directly.
        return Optional.of(new GenerationStub(new BlockPos(minX, ground.get(), minZ),
                                              builder -> addPieces(builder, minX, minZ, ground.get())));
    }

    static void addPieces(StructurePiecesBuilder builder, int minX, int minZ, int groundY) {
        // Inclusive bounds minX to minX + 18 and minZ - 5 to minZ + 14 match the 19 by 20 sampled
        // area.
        builder.addPiece(new TerrainBlendPiece(minX, minZ - 5, minX + 18, minZ + 14, groundY, 6));
        builder.addPiece(new PortugueseArchivePiece(new BlockPos(minX, groundY, minZ)));
    }

    @Override
    public StructureType<?> type() {
        return ModWorldgen.PORTUGUESE_ARCHIVE_STRUCTURE.get();
    }
}
