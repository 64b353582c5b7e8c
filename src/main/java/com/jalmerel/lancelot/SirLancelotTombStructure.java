/*
 * Places Lancelot's tomb by searching the chunk for ground level enough for a 28×28 pedestal and,
 * only if it finds some, returning a stub whose builder adds a terrain blend piece, a burial piece
 * and the template piece. All three pieces share the same base corner, the found surface Y and
 * MAX_RELIEF. The pedestal offsets, 6–33 on X and 124–151 on Z, must therefore stay the same
 * across the ground search, the blend rectangle and the burial profile.
 */
package com.jalmerel.lancelot;

import com.jalmerel.world.structure.HuntikStructure;
import com.jalmerel.world.structure.StructureBounds;
import com.jalmerel.world.structure.StructureBurialPiece;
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
 * Lancelot's tomb.
 *
 * <p>One {@code .nbt} template, see {@link SirLancelotTombPiece}. It sits on a
 * 28×28 pedestal blended into the ground by {@link TerrainBlendPiece}, and
 * {@link StructureBurialPiece} buries its foundations in the surrounding terrain.
 */
public final class SirLancelotTombStructure extends HuntikStructure {

    public static final MapCodec<SirLancelotTombStructure> CODEC =
            simpleCodec(SirLancelotTombStructure::new);

    /** Relief tolerance used by the ground search, blending and burial. */
    private static final int MAX_RELIEF = 6;
    /** Offset from the fitted corner to the template origin. */
    public static final int SKIRT = 6;

    public SirLancelotTombStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    public Optional<GenerationStub> findGenerationPoint(GenerationContext ctx) {
        ChunkPos chunk = ctx.chunkPos();
        // Each axis offset comes from StructureBounds.fit with a pair of bounds and is added to
        // the chunk's minimum block corner. SKIRT then shifts this fitted corner to the template
        // origin.
        int worldX = chunk.getMinBlockX() + StructureBounds.fit(-18, 60);
        int worldZ = chunk.getMinBlockZ() + StructureBounds.fit(-136, 164);
        int mainX = worldX + SKIRT;
        int mainZ = worldZ + SKIRT;

        // Pedestal footprint is a 28×28 platform.
        Optional<Integer> surface = TerrainBlendPiece.findGroundY(ctx, mainX + 6, mainZ + 124, 28, 28, MAX_RELIEF);
        // If no ground within the relief tolerance is found, no tomb starts in this chunk.
        if (surface.isEmpty()) return Optional.empty();

        int surfaceY = surface.get();
        // The stub position sits near the pedestal's middle, since offsets 6–33 and 124–151 have
        // midpoints 19.5 and 137.5.
        BlockPos bb = new BlockPos(mainX + 20, surfaceY, mainZ + 138);

        var structureManager = ctx.structureTemplateManager();
        // The lambda captures the manager, the corner and the surface Y, so the pieces can be
        // built later from the stub alone.
        return Optional.of(new GenerationStub(bb,
                pieces -> addPieces(pieces, structureManager, mainX, mainZ, surfaceY)));
    }

    public static void addPieces(StructurePiecesBuilder pieces, StructureTemplateManager structureManager,
                            int worldX, int worldZ, int surfaceY) {
        // originY puts the origin 55 below the surface; for example, a surface at 70 gives origin
        // Y 15.
        BlockPos templateOrigin = new BlockPos(worldX, SirLancelotTombPiece.originY(surfaceY), worldZ);
        // The corners are inclusive offsets 6..33 and 124..151, 28 blocks each way, which is the
        // same rectangle the ground search checked.
        pieces.addPiece(new TerrainBlendPiece(
                worldX + 6, worldZ + 124,
                worldX + 33, worldZ + 151,
                surfaceY, MAX_RELIEF));
        // These are the same pedestal corners, given relative to the template origin rather than
        // in world coordinates.
        int[] profile = {
                6, 124,
                33, 151
        };
        pieces.addPiece(new StructureBurialPiece(
                SirLancelotTombPiece.TEMPLATE.toString(),
                templateOrigin,
                surfaceY, 48, 152, 56, MAX_RELIEF, profile));
        pieces.addPiece(new SirLancelotTombPiece(structureManager, templateOrigin));
    }

    @Override
    public StructureType<?> type() {
        return LancelotRegistry.STRUCTURE.get();
    }
}
