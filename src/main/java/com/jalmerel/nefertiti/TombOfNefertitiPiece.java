package com.jalmerel.nefertiti;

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

/**
 * The tomb's single template piece. After the regular template placement the
 * piece is also placed through {@link TiledTemplate}.
 *
 * <p>Grounding: the origin is sunk so that the template's top layer sits at the
 * sampled ground level ({@link #originY}). See
 * {@link TombOfNefertitiStructure#addPieces}.
 */
public final class TombOfNefertitiPiece extends TemplateStructurePiece implements TiledTemplate.Tiled {
    /**
     * This name is both the template loaded and the tiled template name handed to TiledTemplate.
     */
    public static final ResourceLocation TEMPLATE =
            ResourceLocation.fromNamespaceAndPath("huntik", "tomb_of_nefertiti");

    /** Template height used to sink the origin below the ground. */
    private static final int SPAN_Y = 40;

    public TombOfNefertitiPiece(StructureTemplateManager templates, BlockPos origin) {
        super(NefertitiRegistry.PIECE.get(), 0, templates, TEMPLATE, TEMPLATE.toString(),
                settings(), origin);
    }

    public TombOfNefertitiPiece(StructureTemplateManager templates, CompoundTag tag) {
        // Reloaded pieces rebuild the same fixed settings, since the settings are not read back
        // from the tag.
        super(NefertitiRegistry.PIECE.get(), tag, templates, $ -> settings());
    }

    /**
     * No mirror or rotation, so template coordinates map one to one onto world offsets used by the
     * structure; entities in the template are not spawned.
     */
    private static StructurePlaceSettings settings() {
        return new StructurePlaceSettings()
                .setMirror(Mirror.NONE)
                .setRotation(Rotation.NONE)
                .setIgnoreEntities(true);
    }

    /** The piece's origin y for a given sampled ground level. */
    public static int originY(int ground) {
        // Puts the template's top layer, y = SPAN_Y - 1, at ground: with ground 64 the origin is
        // 25 and the top layer sits at 64.
        return ground + 1 - SPAN_Y;
    }

    public BlockPos origin() {
        return templatePosition;
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager manager, ChunkGenerator generator,
            RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos piecePos) {
        // The regular placement runs first, then the tiled placement over the same chunk box with
        // the same settings.
        super.postProcess(level, manager, generator, random, chunkBox, chunkPos, piecePos);
        TiledTemplate.place(level, templateName, template, templatePosition, placeSettings, chunkBox, random);
    }

    @Override
    protected void handleDataMarker(String marker, BlockPos position, ServerLevelAccessor level,
            RandomSource random, BoundingBox chunkBox) {
    }

    @Override
    public String tiledTemplateName() {
        return templateName;
    }
}
