/*
 * Places an Amazon village at a spot chosen per chunk, after checking the biome and the ground.
 * findGenerationPoint works out a 112 by 124 block area from the chunk's corner and checks five
 * biome samples in it. It then asks TerrainBlendPiece for a single ground height. Only if both
 * checks pass does it return a stub whose builder calls addPieces, which adds a terrain blend over
 * that area and then the village template.
 */
package com.jalmerel.world.structure;

import com.jalmerel.amazon.AmazonLayout;
import com.jalmerel.amazon.AmazonVillageTemplatePiece;
import com.jalmerel.registry.ModWorldgen;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public final class AmazonVillageStructure extends HuntikStructure {
    /**
     * Builds the structure only from its StructureSettings, so no extra fields are serialized.
     */
    public static final MapCodec<AmazonVillageStructure> CODEC = simpleCodec(AmazonVillageStructure::new);

    // Largest allowed ground relief under the 112x124 blend zone, and the
    // offset of the village inside its fitted area.
    private static final int MAX_RELIEF = 14;
    private static final int MARGIN = 8;

    public AmazonVillageStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    public Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        ChunkPos chunkPos = context.chunkPos();
        // fitX and fitZ come from StructureBounds.fit; MARGIN is added on top, so the sampled area
        // starts that many blocks further in.
        int fitX = StructureBounds.fit(-56, 128);
        int fitZ = StructureBounds.fit(-62, 140);
        int originX = chunkPos.getMinBlockX() + fitX + MARGIN;
        int originZ = chunkPos.getMinBlockZ() + fitZ + MARGIN;
        int seaLevel = context.chunkGenerator().getSeaLevel();

        // Reject if any sampled corner or the centre is the wrong biome.
        int[][] corners = { {8, 8}, {104, 8}, {56, 62}, {8, 116}, {104, 116} };
        for (int[] c : corners) {
            Holder<Biome> biome = context.biomeSource().getNoiseBiome(
                    QuartPos.fromBlock(originX + c[0]), QuartPos.fromBlock(seaLevel),
                    QuartPos.fromBlock(originZ + c[1]), context.randomState().sampler());
            // A single invalid sample rejects the whole chunk, so every one of the five points
            // must pass.
            if (!context.validBiome().test(biome)) return Optional.empty();
        }
        // An empty result also rejects the chunk. Otherwise the value is the ground Y that both
        // pieces are built on.
        Optional<Integer> ground = TerrainBlendPiece.findGroundY(context, originX, originZ, 112, 124, MAX_RELIEF);
        if (ground.isEmpty()) return Optional.empty();
        int groundY = ground.get();

        StructureTemplateManager manager = context.structureTemplateManager();
        BlockPos stubPos = new BlockPos(originX + AmazonLayout.ARENA.getX(), groundY, originZ + AmazonLayout.ARENA.getZ());
        // The lambda captures the origin and ground values, so the pieces built later use exactly
        // the position that was validated here.
        return Optional.of(new GenerationStub(stubPos, builder -> addPieces(builder, manager, originX, originZ, groundY)));
    }

    /** Adds the terrain blend and the village template. */
    public static void addPieces(StructurePiecesBuilder builder, StructureTemplateManager manager, int originX, int originZ, int groundY) {
        // The maximum corners subtract one because BoundingBox bounds are inclusive. For example,
        // originX 0 gives a span of 0 to 111, which is 112 columns.
        builder.addPiece(new TerrainBlendPiece(originX, originZ, originX + 112 - 1, originZ + 124 - 1, groundY, 8));
        builder.addPiece(new AmazonVillageTemplatePiece(manager, new BlockPos(originX, AmazonVillageTemplatePiece.originY(groundY), originZ)));
    }

    @Override
    public StructureType<?> type() { return ModWorldgen.AMAZON_VILLAGE_STRUCTURE.get(); }
}
