package com.jalmerel.joanina;

import com.jalmerel.world.structure.HuntikStructure;
import com.jalmerel.world.structure.StructureBounds;
import com.jalmerel.world.structure.TerrainBlendPiece;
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

/**
 * Structure shell for {@link BibliotecaJoaninaPiece}. It places the library on the ground found
 * under its footprint via {@link TerrainBlendPiece#findGroundY} and blends the terrain with a
 * {@link TerrainBlendPiece}.
 */
public final class BibliotecaJoaninaStructure extends HuntikStructure
{
    public static final MapCodec<BibliotecaJoaninaStructure> CODEC =
            simpleCodec(BibliotecaJoaninaStructure::new);

    /** Relief limit passed to {@link TerrainBlendPiece#findGroundY}. */
    private static final int MAX_RELIEF = 12;

    /** The terrain blend's margin. */
    private static final int MARGIN = 8;

    public BibliotecaJoaninaStructure(StructureSettings settings)
    {
        super(settings);
    }

    @Override
    public Optional<GenerationStub> findGenerationPoint(GenerationContext ctx)
    {
        ChunkPos chunkPos = ctx.chunkPos();
        // The footprint is shifted inside the chunk by MARGIN, so the terrain blend border stays
        // on the offset side of the origin.
        int originX = chunkPos.getMinBlockX() + StructureBounds.fit(-22, 61) + MARGIN;
        int originZ = chunkPos.getMinBlockZ() + StructureBounds.fit(-47, 111) + MARGIN;
        int sea = ctx.chunkGenerator().getSeaLevel();

        // Sample the biome at three points along the footprint; refuse if any is not a valid biome.
        for (int[] inset : new int[][] {
                {22, 6},
                {22, 47},
                {22, 87}})
        {
            Holder<Biome> biome = ctx.biomeSource().getNoiseBiome(
                    QuartPos.fromBlock(originX + inset[0]),
                    QuartPos.fromBlock(sea),
                    QuartPos.fromBlock(originZ + inset[1]),
                    ctx.randomState().sampler());
            if (!ctx.validBiome().test(biome))
            {
                // One invalid sample is enough to skip the whole structure in this chunk.
                return Optional.empty();
            }
        }

        // Find where the ground under the footprint is.
        Optional<Integer> groundY = TerrainBlendPiece.findGroundY(
                ctx, originX, originZ, JoaninaLayout.SIZE_X, JoaninaLayout.SIZE_Z, MAX_RELIEF);
        // No ground is found when the relief under the footprint goes past MAX_RELIEF, and the
        // chunk is skipped.
        if (groundY.isEmpty())
        {
            return Optional.empty();
        }

        int y = groundY.get();
        var templates = ctx.structureTemplateManager();
        return Optional.of(new GenerationStub(
                new BlockPos(originX + 22, y, originZ + 6),
                pieces -> addPieces(pieces, templates, originX, originZ, y)));
    }

    /**
     * Adds the terrain blend over the footprint first, then the library itself, sunk so its
     * ground layer meets {@code groundY}.
     */
    public static void addPieces(
            StructurePiecesBuilder pieces,
            StructureTemplateManager templates,
            int originX,
            int originZ,
            int groundY)
    {
        // The blend goes in first, so its terrain changes are done before the library is placed on
        // top of it.
        pieces.addPiece(new TerrainBlendPiece(
                originX, originZ,
                originX + JoaninaLayout.SIZE_X - 1, originZ + JoaninaLayout.SIZE_Z - 1,
                groundY, MARGIN));
        pieces.addPiece(new BibliotecaJoaninaPiece(
                templates, new BlockPos(originX, BibliotecaJoaninaPiece.originY(groundY), originZ)));
    }

    @Override
    public StructureType<?> type()
    {
        return JoaninaRegistry.STRUCTURE.get();
    }
}
