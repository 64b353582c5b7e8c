package com.jalmerel.nefertiti;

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
 * The Tomb of Nefertiti structure: a single template ({@link TombOfNefertitiPiece})
 * sunk into the ground, with a terrain blend around its footprint and a burial
 * pass over it.
 */
public final class TombOfNefertitiStructure extends HuntikStructure {
    public static final MapCodec<TombOfNefertitiStructure> CODEC =
            simpleCodec(TombOfNefertitiStructure::new);

    /** Largest ground height spread accepted across the sampled footprint. */
    private static final int MAX_RELIEF = 12;

    /** Blocks the burial pass runs past the structure's footprint, so the edges stay buried. */
    public static final int SKIRT = 10;

    public TombOfNefertitiStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    public Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        ChunkPos chunk = context.chunkPos();
        // StructureBounds.fit offsets keep the whole footprint plus SKIRT inside the range fit
        // allows around this chunk.
        int x = chunk.getMinBlockX() + StructureBounds.fit(-102, 190) + SKIRT;
        int z = chunk.getMinBlockZ() + StructureBounds.fit(-216, 260) + SKIRT;
        // Ground is sampled over the 69 by 52 shell at offset 72,188; a spread over MAX_RELIEF, or
        // no ground, cancels the structure here.
        Optional<Integer> ground = TerrainBlendPiece.findGroundY(context, x + 72, z + 188, 69, 52, MAX_RELIEF);
        if (ground.isEmpty()) {
            return Optional.empty();
        }

        StructureTemplateManager templates = context.structureTemplateManager();
        int groundY = ground.get();
        // The stub position is the offset 100,214 from the template corner at ground level.
        return Optional.of(new GenerationStub(new BlockPos(x + 100, groundY, z + 214),
                builder -> addPieces(builder, templates, x, z, groundY)));
    }

    public static void addPieces(StructurePiecesBuilder builder, StructureTemplateManager templates,
            int x, int z, int groundY) {
        // These offsets and sizes must match the sampling in findGenerationPoint so the blend
        // covers the area that was checked.
        int terrainX = x + 72;
        int terrainZ = z + 188;
        int shellWidth = 69;
        int shellDepth = 52;
        BlockPos origin = new BlockPos(x, TombOfNefertitiPiece.originY(groundY), z);
        // The blend box is inclusive, hence the minus one on each far edge.
        builder.addPiece(new TerrainBlendPiece(terrainX, terrainZ,
                terrainX + shellWidth - 1, terrainZ + shellDepth - 1, groundY, 8));
        // Extra burial extents handed to the burial piece.
        int[] dunes = {70, 186, 142, 241, 40, 110, 63, 140};
        // Burial spans the 170 by 240 by 40 template from the sunk origin, widened by SKIRT.
        builder.addPiece(new StructureBurialPiece(TombOfNefertitiPiece.TEMPLATE.toString(),
                origin, groundY, 170, 240, 40, SKIRT, dunes));
        // The template piece is added last so it places after the terrain blend and burial pieces.
        builder.addPiece(new TombOfNefertitiPiece(templates, origin));
    }

    @Override
    public StructureType<?> type() {
        return NefertitiRegistry.STRUCTURE.get();
    }
}
