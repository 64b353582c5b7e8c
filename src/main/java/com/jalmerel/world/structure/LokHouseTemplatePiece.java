/*
 * Places the authored house template at a deck origin and, after each chunk's share is placed,
 * hands Eathon's vase position to the journal. Both constructors take their placement settings
 * from settings(), so a piece rebuilt from saved data places the template the same way as a new
 * one. LokHouseStructure reads the SIZE_* and HOUSE_* constants to size its blend area and ground
 * scan. postProcess lets the template machinery place blocks clipped to the chunk box, then queues
 * vase registration only from the chunk whose box holds the vase.
 */
package com.jalmerel.world.structure;

import com.jalmerel.journal.EathonsVase;
import com.jalmerel.registry.ModWorldgen;
import com.jalmerel.world.DeferredWorldTasks;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Directly places the large authored Lok's House footprint. Its template origin
 * is the house platform; the surrounding terrain is prepared by the structure
 * before this piece is assembled.
 */
public final class LokHouseTemplatePiece extends TemplateStructurePiece {

    public static final ResourceLocation TEMPLATE =
            ResourceLocation.fromNamespaceAndPath("huntik", "lok_house_v2");
    /**
     * Template extent in blocks; LokHouseStructure uses SIZE_X and SIZE_Z for the blend area.
     */
    public static final int SIZE_X = 45;
    public static final int SIZE_Y = 28;
    public static final int SIZE_Z = 30;
    /**
     * Inclusive bounds of the house within the template, used for the ground scan: 30 blocks
     * across X and 22 across Z.
     */
    public static final int HOUSE_X0 = 9;
    public static final int HOUSE_X1 = 38;
    public static final int HOUSE_Z0 = 3;
    public static final int HOUSE_Z1 = 24;
    /** Offset of Eathon's vase within the template. */
    public static final BlockPos VASE = new BlockPos(37, 8, 5);

    public LokHouseTemplatePiece(StructureTemplateManager templates, BlockPos deckOrigin) {
        // The template id doubles as the piece's template name string.
        super(ModWorldgen.LOK_HOUSE_V2_PIECE.get(), 0, templates, TEMPLATE, TEMPLATE.toString(),
                settings(), deckOrigin);
    }

    public LokHouseTemplatePiece(StructureTemplateManager templates, CompoundTag tag) {
        super(ModWorldgen.LOK_HOUSE_V2_PIECE.get(), tag, templates, location -> settings());
    }

    public BlockPos origin() {
        return templatePosition;
    }

    /**
     * With no mirror and no rotation, the VASE and HOUSE_* offsets map straight onto world axes.
     * Entities saved in the template are not placed.
     */
    private static StructurePlaceSettings settings() {
        return new StructurePlaceSettings()
                .setMirror(Mirror.NONE)
                .setRotation(Rotation.NONE)
                .setIgnoreEntities(true);
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager manager, ChunkGenerator generator,
                            RandomSource random, BoundingBox box, ChunkPos chunkPos, BlockPos pivot) {
        // The template is placed first, so the pot is already in the world when registration is
        // queued.
        super.postProcess(level, manager, generator, random, box, chunkPos, pivot);
        BlockPos vase = templatePosition.offset(VASE);
        // Only the chunk whose box contains the vase queues registration. For example, origin
        // (-15,64,-5) puts the vase at (22,72,0), in chunk (1,0); the >> 4 shift floors negative
        // coordinates too, so x = -5 gives chunk -1.
        if (box.isInside(vase)) {
            ServerLevel serverLevel = level.getLevel();
            DeferredWorldTasks.whenLoaded(serverLevel, vase.getX() >> 4, vase.getZ() >> 4,
                    () -> EathonsVase.registerHouse(serverLevel, vase));
        }
    }

    @Override
    protected void handleDataMarker(String marker, BlockPos pos, ServerLevelAccessor level,
                                    RandomSource random, BoundingBox box) {
        // Template data markers are ignored.
    }
}
