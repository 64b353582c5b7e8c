/*
 * Places the monastery template as a single piece, with no rotation and no mirror. Its origin is
 * set so that template layer GROUND_LAYER lands on the found ground height. One constructor serves
 * fresh generation and one serves reloading from saved NBT, and both use the same placement
 * settings. After the standard template placement, postProcess passes the same template, position,
 * settings and chunk area on to TiledTemplate.place.
 */
package com.jalmerel.batalha;

import com.jalmerel.world.structure.TiledTemplate;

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

/** Stamps the monastery at the height its template origin expects. */
public final class BatalhaMonasteryPiece extends TemplateStructurePiece implements TiledTemplate.Tiled {
    public static final ResourceLocation TEMPLATE =
            ResourceLocation.fromNamespaceAndPath("huntik", "batalha_monastery");

    public BatalhaMonasteryPiece(StructureTemplateManager templates, BlockPos position) {
        super(BatalhaRegistry.PIECE.get(), 0, templates, TEMPLATE, TEMPLATE.toString(),
                settings(), position);
    }

    public BatalhaMonasteryPiece(StructureTemplateManager templates, CompoundTag tag) {
        // Placement settings are not read from the tag; they are rebuilt here and must stay
        // identical to those used at generation.
        super(BatalhaRegistry.PIECE.get(), tag, templates, location -> settings());
    }

    /**
     * BatalhaMission adds BatalhaLayout offsets directly to the origin. That only matches the
     * placed blocks because neither rotation nor mirror is applied.
     */
    private static StructurePlaceSettings settings() {
        return new StructurePlaceSettings()
                .setMirror(Mirror.NONE)
                .setRotation(Rotation.NONE)
                .setIgnoreEntities(true); // template entities are not placed
    }

    /**
     * The y for the template origin, given the real ground beneath the footprint.
     */
    public static int originY(int surfaceY) {
        // For example, ground at y 70 gives an origin of 70 - 12 = 58, so template layer 12 sits
        // at y 70.
        return surfaceY - BatalhaLayout.GROUND_LAYER;
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager manager, ChunkGenerator generator,
                            RandomSource random, BoundingBox area, ChunkPos chunk, BlockPos pivot) {
        super.postProcess(level, manager, generator, random, area, chunk, pivot);
        // Runs after the standard placement and is limited to the same per-chunk area box.
        TiledTemplate.place(level, templateName, template, templatePosition, placeSettings, area, random);
    }

    @Override
    protected void handleDataMarker(String marker, BlockPos position, ServerLevelAccessor level,
                                    RandomSource random, BoundingBox area) {
        // Data markers are ignored.
    }

    public BlockPos origin() {
        // Returns the template position, which BatalhaMission uses as the base of every layout
        // offset.
        return templatePosition;
    }

    @Override
    public String tiledTemplateName() {
        return templateName;
    }
}
