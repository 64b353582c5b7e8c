/*
 * Places the Silene excavation site template during world generation, one chunk box per call. The
 * structure builds it from a template origin, while the tag constructor rebuilds it from saved
 * data with the same fixed settings. Each post-process call runs the base template placement and
 * then TiledTemplate.place with the same template, position, settings and chunk box.
 */
package com.jalmerel.world.structure;

import com.jalmerel.registry.ModWorldgen;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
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
 * The Silene Excavation Site — a template piece placed by {@link SileneExcavationSiteStructure}. It is a plain
 * template placer with no per-seed state.
 */
public final class SileneExcavationSitePiece extends TemplateStructurePiece implements TiledTemplate.Tiled {
    private static final ResourceLocation TEMPLATE =
        ResourceLocation.fromNamespaceAndPath("huntik", "silene_excavation_site");

    /**
     * Creates a fresh piece with generation depth 0, with its template origin at the given
     * position.
     */
    public SileneExcavationSitePiece(StructureTemplateManager templates, BlockPos origin) {
        super(ModWorldgen.SILENE_EXCAVATION_SITE_PIECE.get(), 0, templates, TEMPLATE,
            TEMPLATE.toString(), placementSettings(), origin);
    }

    /**
     * Restores a saved piece; the lambda ignores its argument and returns fresh settings, so any
     * change to placementSettings also affects pieces loaded from old saves.
     */
    public SileneExcavationSitePiece(StructureTemplateManager templates, CompoundTag tag) {
        super(ModWorldgen.SILENE_EXCAVATION_SITE_PIECE.get(), tag, templates, ignored -> placementSettings());
    }

    private static StructurePlaceSettings placementSettings() {
        // No mirror or rotation, so template offsets map one-to-one onto world offsets from the
        // origin; template entities are kept and finalized on placement.
        return new StructurePlaceSettings().setMirror(Mirror.NONE).setRotation(Rotation.NONE)
            .setIgnoreEntities(false).setFinalizeEntities(true);
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
        RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos feature) {
        super.postProcess(level, structures, generator, random, chunkBox, chunkPos, feature);
        // Runs after the base placement and is limited to the same chunk box, so each chunk's call
        // handles only its own slice.
        TiledTemplate.place(level, templateName, template, templatePosition, placeSettings, chunkBox, random);
    }

    @Override
    protected void handleDataMarker(String marker, BlockPos pos, ServerLevelAccessor level,
        RandomSource random, BoundingBox box) {
        // No data markers are used.
    }

    @Override
    public String tiledTemplateName() {
        // Returns the name stored on the piece, which the first constructor sets from TEMPLATE.
        return templateName;
    }
}
