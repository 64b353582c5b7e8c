/*
 * Chooses where a lair generates within a chunk and which pieces make it up. The 48 by 48
 * footprint is centred on the chunk's middle block, and ground height is surveyed under that
 * footprint. If no height is found, the chunk gets no lair. Otherwise a terrain-blend piece over
 * the same footprint is added first, and the lair template follows it. Both pieces are keyed to
 * the same ground height.
 */
package com.jalmerel.poseidon;

import com.jalmerel.world.structure.HuntikStructure;
import com.jalmerel.world.structure.TerrainBlendPiece;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * Baselairds Lair placement: the lair template centred on the chunk, blended onto the ground beneath it.
 */
public final class BaselairdsLairStructure extends HuntikStructure {
    public static final MapCodec<BaselairdsLairStructure> CODEC = simpleCodec(BaselairdsLairStructure::new);

    public BaselairdsLairStructure(final StructureSettings settings) {
        super(settings);
    }

    @Override
    public Optional<GenerationStub> findGenerationPoint(final GenerationContext context) {
        final ChunkPos chunk = context.chunkPos();
        final int sizeX = BaselairdsLairPiece.SIZE_X;
        final int sizeZ = BaselairdsLairPiece.SIZE_Z;
        // Example: a chunk whose middle block is at x 8 gives x = 8 - 24 = -16, so the footprint
        // spans -16 to 31.
        final int x = chunk.getMiddleBlockX() - sizeX / 2;
        final int z = chunk.getMiddleBlockZ() - sizeZ / 2;
        final Optional<Integer> surfaceY = TerrainBlendPiece.findGroundY(context, x, z, sizeX, sizeZ, 8);
        // An empty result means no usable ground was found, so nothing is placed for this chunk.
        if (surfaceY.isEmpty()) {
            return Optional.empty();
        }
        final int ground = surfaceY.get();
        // The stub is anchored at the footprint centre, at ground height.
        return Optional.of(new GenerationStub(new BlockPos(x + sizeX / 2, ground, z + sizeZ / 2), builder -> {
            // The blend bounds are inclusive corners, hence the -1: -16 + 48 - 1 = 31, matching
            // the footprint.
            builder.addPiece(new TerrainBlendPiece(x, z, x + sizeX - 1, z + sizeZ - 1, ground, 6));
            // originY lifts the template so its ground layer sits one block above the surveyed
            // ground.
            builder.addPiece(new BaselairdsLairPiece(context.structureTemplateManager(),
                    new BlockPos(x, BaselairdsLairPiece.originY(ground), z)));
        }));
    }

    @Override
    public StructureType<?> type() {
        return PoseidonRegistry.LAIR_STRUCTURE.get();
    }
}
