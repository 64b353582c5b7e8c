package com.jalmerel.newgrange;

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
 * Places the Newgrange stone passage tomb: the ground under the footprint is blended first,
 * then the tomb template is set down at the found ground level.
 */
public final class NewgrangeStructure extends HuntikStructure {

    /**
     * The structure has no settings of its own beyond the shared structure settings.
     */
    public static final MapCodec<NewgrangeStructure> CODEC = simpleCodec(NewgrangeStructure::new);

    /** Relief limit for the footprint's ground search, also used for the terrain blend. */
    private static final int MAX_RELIEF = 8;

    public NewgrangeStructure(Structure.StructureSettings settings) {
        super(settings);
    }

    @Override
    public Optional<Structure.GenerationStub> findGenerationPoint(Structure.GenerationContext ctx) {
        ChunkPos cp = ctx.chunkPos();
        // Offset the footprint from the chunk's middle block.
        int ox = cp.getMiddleBlockX() - NewgrangePiece.SIZE_X / 2;
        // 26 is half of SIZE_X, not SIZE_Z (56), so the footprint is placed off-centre along Z.
        int oz = cp.getMiddleBlockZ() - 26;
        // Skip sites where no ground level is found within the relief limit.
        Optional<Integer> ground = TerrainBlendPiece.findGroundY(ctx, ox + NewgrangePiece.GROUND_X0, oz + NewgrangePiece.GROUND_Z0,
                NewgrangePiece.GROUND_X1, NewgrangePiece.GROUND_Z1, MAX_RELIEF);
        // With no ground level found, this chunk gets no tomb.
        if (ground.isEmpty()) return Optional.empty();
        int ty = ground.get();
        StructureTemplateManager mgr = ctx.structureTemplateManager();
        // The stub position is the chunk middle at ground level, not the template origin.
        BlockPos centre = new BlockPos(cp.getMiddleBlockX(), ty, cp.getMiddleBlockZ());
        return Optional.of(new Structure.GenerationStub(centre, b -> addPieces(b, mgr, ox, oz, ty)));
    }

    /**
     * Order matters: the blend piece is added first so the ground is shaped before the tomb is
     * placed over it.
     */
    public static void addPieces(StructurePiecesBuilder pieces, StructureTemplateManager mgr, int ox, int oz, int ty) {
        // Shape the ground first, then place the tomb on top.
        pieces.addPiece(new TerrainBlendPiece(ox + NewgrangePiece.GROUND_X0, oz + NewgrangePiece.GROUND_Z0,
                ox + NewgrangePiece.GROUND_X1, oz + NewgrangePiece.GROUND_Z1, ty, MAX_RELIEF));
        pieces.addPiece(new NewgrangePiece(mgr, NewgrangePiece.origin(ox, ty, oz)));
    }

    @Override
    public StructureType<?> type() {
        return NewgrangeRegistry.STRUCTURE.get();
    }
}
