package com.jalmerel.world.structure;

import com.jalmerel.registry.ModWorldgen;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

/**
 * King Solomon's Tao Mines: a sandstone court on the surface with the mine
 * and its vaults far below.
 */
public final class TaoMinesStructure extends HuntikStructure {

    public static final MapCodec<TaoMinesStructure> CODEC = simpleCodec(TaoMinesStructure::new);

    public TaoMinesStructure(Structure.StructureSettings settings) {
        super(settings);
    }

    @Override
    public Optional<Structure.GenerationStub> findGenerationPoint(Structure.GenerationContext ctx) {
        ChunkPos chunkpos = ctx.chunkPos();
        // The chunk's middle block coordinates are the court centre.
        int centreX = chunkpos.getMiddleBlockX();
        int centreZ = chunkpos.getMiddleBlockZ();
        int r = 4; // the bounds ring is 9x9
        // The ground height is sampled over the 9x9 court footprint, from centre - 4 to centre +
        // 4; with no usable ground, this chunk gets no mine.
        Optional<Integer> groundY = TerrainBlendPiece.findGroundY(
                ctx, centreX - r, centreZ - r, (2 * r) + 1, (2 * r) + 1, 6);
        if (groundY.isEmpty()) return Optional.empty();

        return Optional.of(new Structure.GenerationStub(
                new BlockPos(centreX, groundY.get(), centreZ),
                builder -> addPieces(builder, centreX, centreZ, groundY.get())));
    }

    /** Adds the terrain blend around the court and the mine piece itself. */
    static void addPieces(StructurePiecesBuilder builder, int centreX, int centreZ, int groundY) {
        int r = 4;
        // The blend piece covers the same 9x9 area as the ground search, so the court sits on
        // leveled terrain.
        builder.addPiece(new TerrainBlendPiece(
                centreX - r, centreZ - r, centreX + r, centreZ + r, groundY, 6));
        // The mine itself sinks below the anchor; everything else is ground-relative.
        builder.addPiece(new TaoMinesPiece(new BlockPos(centreX, groundY, centreZ)));
    }

    @Override
    public StructureType<?> type() {
        return ModWorldgen.TAO_MINES_STRUCTURE.get();
    }
}
