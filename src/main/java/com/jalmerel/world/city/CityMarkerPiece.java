/*
 * Saves and restores a city's CityLayout with the structure piece, so city code can read the
 * origin, rotation and Y offset back after a reload. The piece places no blocks itself.
 */
package com.jalmerel.world.city;

import com.jalmerel.registry.ModWorldgen;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/**
 * One per city: a marker piece that carries and saves the city's layout. It places no blocks itself.
 */
public final class CityMarkerPiece extends StructurePiece {
    private final CityLayout layout;

    public CityMarkerPiece(CityLayout layout, BoundingBox box) {
        super(ModWorldgen.CITY_OF_SECRETS_PIECE.get(), 0, box);
        this.layout = layout;
    }

    /**
     * floorMod keeps the stored rotation index in 0..3, so any saved value picks one of the four
     * rotations; -1 becomes 3 (COUNTERCLOCKWISE_90).
     */
    public CityMarkerPiece(StructurePieceSerializationContext context, CompoundTag tag) {
        super(ModWorldgen.CITY_OF_SECRETS_PIECE.get(), tag);
        this.layout = new CityLayout(tag.getInt("OX"), tag.getInt("OZ"), Rotation.values()[Math.floorMod(tag.getInt("Rot"), 4)], tag.getInt("YOff"));
    }

    public CityLayout layout() {
        return layout;
    }

    /**
     * The keys OX, OZ, Rot and YOff must match the loading constructor, and Rot is the enum
     * ordinal it reads back.
     */
    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putInt("OX", layout.originX());
        tag.putInt("OZ", layout.originZ());
        tag.putInt("Rot", layout.rotation().ordinal());
        tag.putInt("YOff", layout.yOffset());
    }

    /**
     * Left empty so the marker never writes blocks during chunk generation.
     */
    @Override
    public void postProcess(WorldGenLevel level, StructureManager manager, ChunkGenerator generator, RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos origin) {
    }
}
