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
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * The Temple of Poseidon, placed from a structure template with {@link StructurePlaceSettings}.
 *
 * <p>The ground's surface lands a fixed layer inside the template; the structure pads a shelf at that height under
 * the footprint and rests the piece on it.
 */
public final class TempleOfPoseidonPiece extends TemplateStructurePiece {

    private static final ResourceLocation TEMPLATE = ResourceLocation.fromNamespaceAndPath(
            "huntik", "temple_of_poseidon");

    /** Outer footprint of the temple. */
    public static final int SIZE_X = 56;
    public static final int SIZE_Z = 56;
    /** Width of the terrain shelf padded under the temple. */
    public static final int SITE_X = 51;

    /** Template-local layer the ground surface lands in. */
    public static final int GROUND_LAYER = 41;
    /** Template-local centre of the site. */
    public static final int CENTRE_X = 28;
    /**
     * CENTRE_Z is 26, not half of SIZE_Z, so the site's centre sits off the footprint's middle
     * along Z.
     */
    public static final int CENTRE_Z = 26;

    public TempleOfPoseidonPiece(StructureTemplateManager templateManager, BlockPos origin) {
        // Generation depth 0 marks the temple as the first piece of the structure.
        super(PoseidonRegistry.TEMPLE_PIECE.get(), 0, templateManager, TEMPLATE, TEMPLATE.toString(),
                settings(), origin);
    }

    public TempleOfPoseidonPiece(StructureTemplateManager templateManager, CompoundTag tag) {
        // The loaded piece is rebuilt with the same settings, whatever location the tag names.
        super(PoseidonRegistry.TEMPLE_PIECE.get(), tag, templateManager, location -> settings());
    }

    /**
     * Built fresh for every piece, so nothing done to one piece's settings reaches another.
     */
    private static StructurePlaceSettings settings() {
        return new StructurePlaceSettings()
                .setMirror(Mirror.NONE)
                .setRotation(Rotation.NONE)
                // Entities saved in the template are not placed.
                .setIgnoreEntities(true);
    }

    /**
     * The piece's world-space origin height, derived from the ground height so that the template's ground layer
     * sits just above it.
     */
    public static int originY(int groundY) {
        // With GROUND_LAYER 41 and groundY 64 the origin is 24, so template layer 41 lands at 65,
        // one block above the ground height.
        return groundY + 1 - GROUND_LAYER;
    }

    /**
     * Left empty, so any data marker in the template places nothing extra.
     */
    @Override
    protected void handleDataMarker(String id, BlockPos pos, ServerLevelAccessor level, RandomSource random,
                                    BoundingBox boundingBox) {
        // No data markers are used.
    }
}
