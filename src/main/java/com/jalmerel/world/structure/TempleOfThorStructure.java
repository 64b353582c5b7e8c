/*
 * Decides whether and where the Temple of Thor generates in a chunk and which pieces make it up.
 * Biomes are checked at five points of a 150 by 160 footprint, then a ground height is sought
 * across it. If both pass, the method returns a stub pivoted on the hall position, and its builder
 * adds a terrain blend piece over the footprint followed by the template piece.
 */
package com.jalmerel.world.structure;

import com.jalmerel.registry.ModWorldgen;
import com.jalmerel.thor.ThorLayout;
import com.jalmerel.thor.ThorTemplatePiece;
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
 * The Temple of Thor, placed on sampled ground with a terrain blend skirt around its footprint.
 */
public final class TempleOfThorStructure extends HuntikStructure {

    /**
     * The codec is built from the structure settings alone, with no extra fields.
     */
    public static final MapCodec<TempleOfThorStructure> CODEC = simpleCodec(TempleOfThorStructure::new);

    /**
     * MAX_RELIEF is passed to the ground search; MARGIN shifts the footprint corner, insets the
     * biome samples and is handed to TerrainBlendPiece.
     */
    private static final int MAX_RELIEF = 18;
    private static final int MARGIN = 8;

    public TempleOfThorStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    public Optional<GenerationStub> findGenerationPoint(GenerationContext ctx) {
        ChunkPos chunkPos = ctx.chunkPos();
        int cornerX = chunkPos.getMinBlockX() + StructureBounds.fit(-75, 166) + MARGIN;
        int cornerZ = chunkPos.getMinBlockZ() + StructureBounds.fit(-80, 176) + MARGIN;

        int seaLevel = ctx.chunkGenerator().getSeaLevel();
        // Samples the four corners, inset by MARGIN (e.g. 142 = 150 - 8), and the centre at
        // sea-level height; QuartPos turns block coordinates into the quarter-resolution biome
        // grid. Any one rejected biome cancels placement.
        for (int[] offset : new int[][]{
                {MARGIN, MARGIN}, {142, MARGIN},
                {75, 80},
                {MARGIN, 152},
                {142, 152}}) {
            Holder<Biome> biome = ctx.biomeSource().getNoiseBiome(
                    QuartPos.fromBlock(cornerX + offset[0]), QuartPos.fromBlock(seaLevel),
                    QuartPos.fromBlock(cornerZ + offset[1]), ctx.randomState().sampler());
            if (!ctx.validBiome().test(biome)) return Optional.empty();
        }

        // Ground height across the footprint.
        Optional<Integer> ground = TerrainBlendPiece.findGroundY(ctx, cornerX, cornerZ,
                150, 160, MAX_RELIEF);
        // No usable ground height means no temple in this chunk.
        if (ground.isEmpty()) return Optional.empty();

        final int floorY = ground.get();
        StructureTemplateManager templates = ctx.structureTemplateManager();
        // The pivot is the hall position from ThorLayout, set at ground level.
        BlockPos pivot = new BlockPos(cornerX + ThorLayout.HALL.getX(), floorY,
                cornerZ + ThorLayout.HALL.getZ());
        return Optional.of(new GenerationStub(pivot,
                builder -> addPieces(builder, templates, cornerX, cornerZ, floorY)));
    }

    public static void addPieces(StructurePiecesBuilder pieces, StructureTemplateManager templates,
                                 int cornerX, int cornerZ, int floorY) {
        // The blend piece covers the full footprint inclusively, cornerX..cornerX+149 by
        // cornerZ..cornerZ+159, and is added before the template piece.
        pieces.addPiece(new TerrainBlendPiece(cornerX, cornerZ,
                cornerX + 150 - 1, cornerZ + 160 - 1,
                floorY, MARGIN));
        pieces.addPiece(new ThorTemplatePiece(templates, new BlockPos(cornerX, ThorTemplatePiece.originY(floorY), cornerZ)));
    }

    @Override
    public StructureType<?> type() {
        return ModWorldgen.TEMPLE_OF_THOR_STRUCTURE.get();
    }
}
