/*
 * Places a fixed 48 by 48 lair template as a single structure piece, with no rotation or mirroring
 * and with the template's entities skipped. The first constructor is used at generation time with
 * a chosen origin. The second rebuilds the piece from saved data and supplies the same placement
 * settings, so a reloaded piece places the same way. originY turns a surveyed surface height into
 * the template origin height.
 */
package com.jalmerel.poseidon;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Baselairds Lair - a single template piece, placed without rotation or mirroring.
 */
public final class BaselairdsLairPiece extends TemplateStructurePiece {
    private static final ResourceLocation TEMPLATE =
            ResourceLocation.fromNamespaceAndPath("huntik", "baselairds_lair");

    /** Template footprint, and the height of its ground layer above the template origin. */
    public static final int SIZE_X = 48;
    public static final int SIZE_Z = 48;
    public static final int GROUND_LAYER = 4;

    /**
     * Generation-time piece at depth 0; the template id also serves as the piece's saved template
     * name.
     */
    public BaselairdsLairPiece(final StructureTemplateManager templates, final BlockPos origin) {
        super(PoseidonRegistry.LAIR_PIECE.get(), 0, templates, TEMPLATE, TEMPLATE.toString(), settings(), origin);
    }

    /**
     * On reload the lambda ignores the stored location and always returns the same fixed settings.
     */
    public BaselairdsLairPiece(final StructureTemplateManager templates, final CompoundTag tag) {
        super(PoseidonRegistry.LAIR_PIECE.get(), tag, templates, location -> settings());
    }

    private static StructurePlaceSettings settings() {
        return new StructurePlaceSettings().setMirror(Mirror.NONE).setRotation(Rotation.NONE).setIgnoreEntities(true);
    }

    /** Template origin height that puts the ground layer just above the surveyed surface. */
    public static int originY(final int surfaceY) {
        // Example: with surfaceY 64, the origin is 64 + 1 - 4 = 61, so the ground layer at origin
        // + 4 lands on 65, one block above the surface.
        return surfaceY + 1 - GROUND_LAYER;
    }

    /**
     * Data markers in the template get no handling; the body is empty.
     */
    @Override
    protected void handleDataMarker(final String function, final BlockPos pos,
                                    final ServerLevelAccessor level, final RandomSource random, final BoundingBox box) {
    }
}
