/*
 * Chooses one placement per chunk. It takes an anchor offset from the chunk's middle and samples a
 * ground height over a sub-rectangle of the lot. It then returns a stub whose builder adds a
 * terrain blend piece and then the bookshop piece. When no ground height is found, the chunk gets
 * no structure.
 */
package com.jalmerel.world.structure;

import com.jalmerel.klaus.KlausBookshopPiece;
import com.jalmerel.registry.ModWorldgen;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/** Places Klaus's bookshop on the ground found near the chunk centre, blending the terrain under it. */
public final class KlausLibraryStructure extends HuntikStructure {
    public static final MapCodec<KlausLibraryStructure> CODEC = simpleCodec(KlausLibraryStructure::new);
    private static final int SX = 96;
    private static final int SZ = 62;

    public KlausLibraryStructure(Structure.StructureSettings settings) {
        super(settings);
    }

    @Override
    public Optional<Structure.GenerationStub> findGenerationPoint(Structure.GenerationContext context) {
        ChunkPos chunk = context.chunkPos();
        // getMiddleBlockX is the chunk's minimum x plus 8, so the anchor lands at minimum x - 5
        // and minimum z - 29.
        int x = chunk.getMiddleBlockX() - 13;
        int z = chunk.getMiddleBlockZ() - 37;
        // Ground is sampled and blended over this part of the lot only
        int minX = x + 4;
        int maxX = x + 23;
        int minZ = z + 14;
        int maxZ = z + 61;
        // The sampled rectangle is 20 blocks wide (anchor offsets 4 to 23) and 48 deep (offsets 14
        // to 61).
        Optional<Integer> ground = TerrainBlendPiece.findGroundY(context, minX, minZ,
                maxX - minX + 1, maxZ - minZ + 1, 8);
        if (ground.isEmpty()) {
            return Optional.empty();
        }
        BlockPos origin = KlausBookshopPiece.origin(x, ground.get(), z);
        return Optional.of(new Structure.GenerationStub(origin, builder -> {
            // The blend piece goes first in the builder, and both pieces use the same sampled
            // ground height.
            builder.addPiece(new TerrainBlendPiece(minX, minZ, maxX, maxZ, ground.get(), 6));
            builder.addPiece(new KlausBookshopPiece(context.structureTemplateManager(), origin));
        }));
    }

    @Override
    public StructureType<?> type() {
        return ModWorldgen.KLAUS_LIBRARY_STRUCTURE.get();
    }
}
