/*
 * Chooses where a Nostradamus Tower may generate and builds its pieces. findGenerationPoint sets a
 * corner offset from the chunk's middle and samples the ground over the levelled footprint; if no
 * ground height comes back, the chunk gets no tower. Otherwise the stub is placed at the chunk's
 * middle at that height, and its builder callback runs addPieces with the same corner and height.
 */
package com.jalmerel.nostradamus;

import com.jalmerel.world.structure.HuntikStructure;
import com.jalmerel.world.structure.TerrainBlendPiece;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * The Nostradamus Tower: a terrain-levelling piece under the tower template, placed around the
 * chunk's middle.
 */
public final class NostradamusTowerStructure extends HuntikStructure {

    public static final MapCodec<NostradamusTowerStructure> CODEC =
            simpleCodec(NostradamusTowerStructure::new);

    public NostradamusTowerStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    public Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        ChunkPos chunk = context.chunkPos();
        // The corner sits 27 blocks west and 36 north of the chunk's middle: for chunk (0, 0),
        // whose middle is (8, 8), the corner is (-19, -28).
        int originX = chunk.getMiddleBlockX() - 27;
        int originZ = chunk.getMiddleBlockZ() - 36;

        // Sample the ground across the levelled footprint.
        Optional<Integer> surface = TerrainBlendPiece.findGroundY(context,
                originX + NostradamusTowerPiece.GROUND_X0, originZ + NostradamusTowerPiece.GROUND_Z0,
                NostradamusTowerPiece.GROUND_X1 - NostradamusTowerPiece.GROUND_X0 + 1,
                NostradamusTowerPiece.GROUND_Z1 - NostradamusTowerPiece.GROUND_Z0 + 1, MAX_RELIEF);
        // An empty result means the footprint gave no usable ground height within MAX_RELIEF, so
        // the chunk is skipped.
        if (surface.isEmpty()) {
            return Optional.empty();
        }

        int y = surface.get();
        StructureTemplateManager manager = context.structureTemplateManager();
        // The stub is anchored at the chunk's middle, while the pieces are laid out from the
        // shifted corner.
        return Optional.of(new GenerationStub(
                new BlockPos(chunk.getMiddleBlockX(), y, chunk.getMiddleBlockZ()),
                builder -> addPieces(builder, manager, originX, originZ, y)));
    }

    /**
     * Both pieces, in this order: the terrain blend first, then the tower template over it.
     */
    public static void addPieces(StructurePiecesBuilder pieces, StructureTemplateManager manager,
                                 int originX, int originZ, int surfaceY) {
        // Covers the footprint from x 4 to 51 and z 2 to 71 relative to the corner, inclusive at
        // both ends, which is the same 48 by 70 area that was sampled.
        pieces.addPiece(new TerrainBlendPiece(
                originX + NostradamusTowerPiece.GROUND_X0, originZ + NostradamusTowerPiece.GROUND_Z0,
                originX + NostradamusTowerPiece.GROUND_X1, originZ + NostradamusTowerPiece.GROUND_Z1,
                surfaceY, 8));
        // The template origin is the corner lowered by OY, so the tower sits 2 blocks below the
        // sampled ground height.
        pieces.addPiece(new NostradamusTowerPiece(manager,
                NostradamusTowerPiece.origin(originX, surfaceY, originZ)));
    }

    /**
     * The relief limit passed to findGroundY for the footprint sample.
     */
    private static final int MAX_RELIEF = 10;

    @Override
    public StructureType<?> type() {
        return NostradamusRegistry.STRUCTURE.get();
    }
}
