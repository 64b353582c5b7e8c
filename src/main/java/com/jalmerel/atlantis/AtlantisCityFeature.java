/*
 * A world-generation feature that builds the sunken city one chunk at a time inside a fixed
 * rectangle of chunks. For each block column of the chunk, it replaces the dome sphere and the
 * bubble region defined by AtlantisLayout with air. It then looks up the structure template named
 * after the chunk coordinates and, if one exists, places it at y 30 from the chunk's corner. build
 * is public and static and takes the level, chunk and random directly; place only forwards its
 * context.
 */
package com.jalmerel.atlantis;

import com.mojang.serialization.Codec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Generates one chunk of the sunken city: clears the dome and the bubble layer with air, then places the chunk's
 * template {@code huntik:atlantis/c_<x>_<z>} if one exists.
 */
public final class AtlantisCityFeature extends Feature<NoneFeatureConfiguration> {
    /** Chunk bounds of the city (inclusive). */
    public static final int CX0 = -5;
    /**
     * X runs from -5 to 4 and z from -7 to 4, an area of 10 by 12 chunks.
     */
    public static final int CX1 = 4;
    public static final int CZ0 = -7;
    public static final int CZ1 = 4;

    public AtlantisCityFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        return build(ctx.level(), new ChunkPos(ctx.origin()), ctx.random());
    }

    public static boolean build(WorldGenLevel level, ChunkPos chunk, RandomSource random) {
        // Chunks outside the city return false and change nothing.
        if (chunk.x < CX0 || chunk.x > CX1 || chunk.z < CZ0 || chunk.z > CZ1) return false;
        int baseX = chunk.getMinBlockX();
        int baseZ = chunk.getMinBlockZ();

        BlockState air = Blocks.AIR.defaultBlockState();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        boolean placed = false;

        // Dome centre height 34 and radius 58, in blocks.
        int cy = 34, rs = 58;
        for (int cx2 = baseX; cx2 < baseX + 16; cx2++) {
            for (int cz2 = baseZ; cz2 < baseZ + 16; cz2++) {
                // The dome: the upper half of a sphere of radius 58 centred on x 0, y 34, z 0.
                int horizontal = rs * rs - cx2 * cx2 - cz2 * cz2;
                // Columns where x² + z² ≥ 58² lie outside the sphere and are skipped. For example,
                // x 30, z 40 leaves 3364 - 2500 = 864, so only heights with (y - 34)² < 864 are
                // cleared: y 34 to 63.
                if (horizontal > 0) {
                    for (int cy2 = cy; cy2 < cy + rs + 1; cy2++) {
                        if (cx2 * cx2 + (cy2 - cy) * (cy2 - cy) + cz2 * cz2 < rs * rs) {
                            // Flag 2 sends the change to clients without notifying neighbouring
                            // blocks.
                            level.setBlock(p.set(cx2, cy2, cz2), air, 2);
                            placed = true;
                        }
                    }
                }
                // The bubble layer between y 101 and 107.
                for (int y = 101; y <= 107; y++) {
                    if (!AtlantisLayout.insideBubble(cx2, y, cz2)) continue;
                    level.setBlock(p.set(cx2, y, cz2), air, 2);
                    placed = true;
                }
            }
        }

        // Place this chunk's template, if the city has one for it.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("huntik", "atlantis/c_" + chunk.x + "_" + chunk.z);
        Optional<StructureTemplate> template = level.getLevel().getStructureManager().get(id);
        if (template.isPresent()) {
            // The template's corner sits at the chunk's minimum x and z, at y 30, just below the
            // dome centre.
            BlockPos origin = new BlockPos(baseX, 30, baseZ);
            StructurePlaceSettings settings = new StructurePlaceSettings()
                .setIgnoreEntities(true)
                .setLiquidSettings(LiquidSettings.IGNORE_WATERLOGGING);
            template.get().placeInWorld(level, origin, origin, settings, random, 2);
            placed = true;
        }
        // True if any block was cleared or a template was placed.
        return placed;
    }
}
