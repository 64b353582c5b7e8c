/*
 * Picks where Lok's House goes in a chunk and assembles its two pieces. findGenerationPoint
 * offsets the template origin from the chunk's middle block, asks TerrainBlendPiece for a ground
 * height over only the house's inner footprint, and gives up when none is found. Otherwise the
 * stub's factory calls addPieces with that height as the deck. The terrain blend over the whole
 * template area is added first, then the template piece at the same origin.
 */
package com.jalmerel.world.structure;

import com.jalmerel.registry.ModWorldgen;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Lok's House. The templated house's footprint is scanned and blended into the
 * terrain by {@link TerrainBlendPiece}; the template sits on the blended deck.
 */
public final class LokHouseStructure extends HuntikStructure {

    public static final MapCodec<LokHouseStructure> CODEC = simpleCodec(LokHouseStructure::new);

    private static final int SIZE_X_CENTRE = 23;
    private static final int SIZE_Z_CENTRE = 13;

    public LokHouseStructure(Structure.StructureSettings settings) {
        super(settings);
    }

    @Override
    public Optional<Structure.GenerationStub> findGenerationPoint(Structure.GenerationContext context) {
        final ChunkPos chunkPos = context.chunkPos();
        // For chunk (0,0) the middle block is (8,8), giving origin (-15,-5). The scanned footprint
        // then starts at (-6,-2) and spans 30 by 22 blocks (HOUSE_X1 - HOUSE_X0 + 1 = 30, HOUSE_Z1
        // - HOUSE_Z0 + 1 = 22).
        final int originX = chunkPos.getMiddleBlockX() - SIZE_X_CENTRE;
        final int originZ = chunkPos.getMiddleBlockZ() - SIZE_Z_CENTRE;

        Optional<Integer> groundY = TerrainBlendPiece.findGroundY(
                context,
                originX + LokHouseTemplatePiece.HOUSE_X0,
                originZ + LokHouseTemplatePiece.HOUSE_Z0,
                LokHouseTemplatePiece.HOUSE_X1 - LokHouseTemplatePiece.HOUSE_X0 + 1,
                LokHouseTemplatePiece.HOUSE_Z1 - LokHouseTemplatePiece.HOUSE_Z0 + 1,
                6);
        // An empty result means no structure is placed for this chunk.
        if (groundY.isEmpty()) {
            return Optional.empty();
        }

        int minY = groundY.get();
        // The stub sits at the chunk middle at ground height, while the pieces use the offset
        // origin captured by the lambda.
        return Optional.of(new Structure.GenerationStub(
                new BlockPos(chunkPos.getMiddleBlockX(), minY, chunkPos.getMiddleBlockZ()),
                pieces -> addPieces(
                        pieces,
                        context.structureTemplateManager(),
                        originX,
                        originZ,
                        minY)));
    }

    @Override
    public StructureType<?> type() {
        return ModWorldgen.LOK_HOUSE_STRUCTURE.get();
    }

    /** Adds the terrain blend and the house template on the deck. */
    public static void addPieces(StructurePiecesBuilder pieces, StructureTemplateManager templates,
                                 int originX, int originZ, int deckY) {
        // The blend covers the full template area from origin to origin + SIZE - 1 inclusive (45
        // by 30 blocks) at deckY, and it is added before the house template.
        pieces.addPiece(new TerrainBlendPiece(
                originX,
                originZ,
                originX + LokHouseTemplatePiece.SIZE_X - 1,
                originZ + LokHouseTemplatePiece.SIZE_Z - 1,
                deckY,
                5));
        pieces.addPiece(new LokHouseTemplatePiece(templates, new BlockPos(originX, deckY, originZ)));
    }
}
