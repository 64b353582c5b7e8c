package com.jalmerel.world.structure;

import com.jalmerel.registry.ModWorldgen;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/** Places {@link ProfessorCastlePiece}, centred on the structure's chunk, on ground found by
 * {@link TerrainBlendPiece#findGroundY}, with a {@link TerrainBlendPiece} beneath it blending the surrounding terrain
 * into the castle's footprint. */
public final class ProfessorCastleStructure extends HuntikStructure {
    public static final MapCodec<ProfessorCastleStructure> CODEC = simpleCodec(ProfessorCastleStructure::new);

    public ProfessorCastleStructure(Structure.StructureSettings settings) {
        super(settings);
    }

    @Override
    public Optional<Structure.GenerationStub> findGenerationPoint(Structure.GenerationContext context) {
        // Anchor the template corner so the template is centred on this chunk.
        ChunkPos chunkPos = context.chunkPos();
        // Half of SIZE_X and SIZE_Z is taken with integer division. For example, 114/2 = 57 and
        // 126/2 = 63, so the middle block sits 57 blocks in from the west edge and 63 from the
        // north edge.
        int originX = chunkPos.getMiddleBlockX() - (ProfessorCastlePiece.SIZE_X / 2);
        int originZ = chunkPos.getMiddleBlockZ() - (ProfessorCastlePiece.SIZE_Z / 2);
        // Find the ground over the castle's whole footprint, then seat the template's floor (GROUND_Y) on it.
        return TerrainBlendPiece.findGroundY(context, originX, originZ,
            ProfessorCastlePiece.SIZE_X, ProfessorCastlePiece.SIZE_Z, CASTLE_SCAN_INSET).map(groundY -> {
                BlockPos templatePos = new BlockPos(originX, templateOriginY(groundY), originZ);
                // The stub position is at ground level at the chunk centre, not at the template
                // origin, which lies GROUND_Y blocks lower.
                BlockPos stubPos = new BlockPos(chunkPos.getMiddleBlockX(), groundY, chunkPos.getMiddleBlockZ());
                return new Structure.GenerationStub(stubPos, builder -> {
                    // The blend piece is added before the castle so the terrain is shaped first.
                    // Its box is inclusive, hence the -1 on the far corners. For example, an
                    // origin x of 0 ends at x = 113.
                    builder.addPiece(new TerrainBlendPiece(originX, originZ,
                        originX + ProfessorCastlePiece.SIZE_X - 1,
                        originZ + ProfessorCastlePiece.SIZE_Z - 1, groundY, CASTLE_BLEND_DEPTH));
                    builder.addPiece(new ProfessorCastlePiece(context.structureTemplateManager(), templatePos));
                });
            });
    }

    /** The scan inset passed to {@link TerrainBlendPiece#findGroundY}. */
    private static final int CASTLE_SCAN_INSET = 24;

    /** The castle ramp's blend depth. */
    private static final int CASTLE_BLEND_DEPTH = 14;

    /** The castle template's origin Y for a castle whose floor sits at {@code groundY}: the floor is
     * {@code GROUND_Y} above the template origin. */
    public static int templateOriginY(int groundY) {
        // For example, ground at 70 puts the origin at 68, so the castle's floor lands at 70.
        return groundY - ProfessorCastlePiece.GROUND_Y;
    }

    @Override
    public StructureType<?> type() {
        return ModWorldgen.PROFESSOR_CASTLE_STRUCTURE.get();
    }
}
