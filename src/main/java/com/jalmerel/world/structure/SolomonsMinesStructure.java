/*
 * Chooses where a Solomon's Mines start goes within its start chunk, finds a ground height across
 * the template footprint, and on success returns a stub that adds three pieces in order: a terrain
 * blend, a burial fill and the template piece. The fill and the template share one origin, so the
 * fill's footprint lines up with the template's blocks. When no ground height is found, the chunk
 * gets no structure.
 */
package com.jalmerel.world.structure;

import com.jalmerel.registry.ModWorldgen;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/** Starts the Solomon's Mines structure. */
public final class SolomonsMinesStructure extends HuntikStructure {

    /**
     * Built with simpleCodec, so the codec carries only the structure settings; placement is
     * worked out again in findGroundPoint.
     */
    public static final MapCodec<SolomonsMinesStructure> CODEC =
            simpleCodec(SolomonsMinesStructure::new);

    /**
     * Passed to findGroundY as its last argument; an empty result there cancels the start.
     */
    private static final int MAX_RELIEF = 20;

    public SolomonsMinesStructure(Structure.StructureSettings settings) {
        super(settings);
    }

    @Override
    public Optional<Structure.GenerationStub> findGenerationPoint(Structure.GenerationContext context) {
        ChunkPos chunk = context.chunkPos();
        // The template spans 134 blocks on x and 167 on z.
        int originX = chunk.getMinBlockX()
                + StructureBounds.fit(-14, SolomonsMinesPiece.TEMPLATE_SIZE_X);
        // fit keeps the whole span within -128..143 of the chunk corner. For a 134-block span -14
        // is kept, since the far edge lands at 119; a 167-block span is pulled back to -23, so its
        // far edge lands exactly at 143.
        int originZ = chunk.getMinBlockZ()
                + StructureBounds.fit(-14, SolomonsMinesPiece.TEMPLATE_SIZE_Z);

        Optional<Integer> ground = TerrainBlendPiece.findGroundY(context, originX, originZ,
                SolomonsMinesPiece.TEMPLATE_SIZE_X, SolomonsMinesPiece.TEMPLATE_SIZE_Z, MAX_RELIEF);
        if (ground.isEmpty()) {
            return Optional.empty();
        }
        // The same height feeds the template's y, the blend piece and the fill cap.
        int surface = ground.get();
        BlockPos structureOrigin = new BlockPos(
                originX, SolomonsMinesPiece.originY(surface), originZ);
        // 22 is half of the 44-block square the blend piece covers, so the stub sits over its
        // middle at ground height.
        BlockPos terrainCore = new BlockPos(originX + 22, surface,
                originZ + 22);
        return Optional.of(new Structure.GenerationStub(terrainCore, builder -> {
            // Covers originX..originX+43 and originZ..originZ+43 inclusive, which is 44 blocks a
            // side.
            builder.addPiece(new TerrainBlendPiece(originX, originZ,
                    originX + 44 - 1,
                    originZ + 44 - 1, surface, 8));
            // The six-argument constructor gives a skirt of 0 and no open boxes, so the fill stops
            // at the footprint and never rises above the ground height.
            builder.addPiece(new StructureBurialPiece(
                    SolomonsMinesPiece.TEMPLATE.toString(),
                    structureOrigin, surface, SolomonsMinesPiece.TEMPLATE_SIZE_X, SolomonsMinesPiece.TEMPLATE_SIZE_Z,
                    SolomonsMinesPiece.GROUND_LAYER));
            // Added last, after the blend and fill pieces.
            builder.addPiece(new SolomonsMinesPiece(context.structureTemplateManager(), structureOrigin));
        }));
    }

    @Override
    public StructureType<?> type() {
        return ModWorldgen.SOLOMONS_MINES_STRUCTURE.get();
    }
}
