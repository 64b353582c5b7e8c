/*
 * Places the Amazon village as one fixed template and schedules the trial's setup at the arena and
 * altar during world generation. New pieces use the position constructor; saved ones come back
 * through the tag constructor that AmazonRegistry.PIECE calls, and both apply the same unrotated
 * settings. postProcess runs for each chunk the piece covers: it places that chunk's share of the
 * template, then checks whether the arena lies in it.
 */
package com.jalmerel.amazon;

import com.jalmerel.titan.behemoth.AmazonTrial;
import com.jalmerel.world.structure.TiledTemplate;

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
 * The Amazon village, placed as a single template piece. When the chunk being generated contains the
 * arena, the trial's canon is set up at the altar on the server thread.
 */
public final class AmazonVillageTemplatePiece extends TemplateStructurePiece implements TiledTemplate.Tiled {

    public static final ResourceLocation TEMPLATE =
            ResourceLocation.fromNamespaceAndPath("huntik", "amazon_village");

    public AmazonVillageTemplatePiece(StructureTemplateManager manager, BlockPos pos) {
        // The 0 is the piece's generation depth, and the template's full id also serves as its
        // name.
        super(AmazonRegistry.PIECE.get(), 0, manager, TEMPLATE, TEMPLATE.toString(), settings(), pos);
    }

    public AmazonVillageTemplatePiece(StructureTemplateManager manager, CompoundTag tag) {
        // Reuses settings() instead of reading placement settings from the tag, so saved and fresh
        // pieces place alike.
        super(AmazonRegistry.PIECE.get(), tag, manager, loc -> settings());
    }

    private static StructurePlaceSettings settings() {
        // Because there is no rotation or mirror, postProcess can add AmazonLayout offsets
        // straight to templatePosition. Ignoring entities leaves any entities stored in the
        // template unplaced.
        return new StructurePlaceSettings().setMirror(Mirror.NONE).setRotation(Rotation.NONE)
                .setIgnoreEntities(true);
    }

    /** The template's origin Y, four blocks below {@code y}. */
    public static int originY(int y) {
        // For example, y = 70 gives an origin at 66.
        return y - 4;
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager manager,
                            ChunkGenerator generator,
                            RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
        super.postProcess(level, manager, generator, random, chunkBox, chunkPos, pivot);
        TiledTemplate.place(level, templateName, template, templatePosition, placeSettings, chunkBox, random);

        BlockPos arena = templatePosition.offset(AmazonLayout.ARENA);
        // Chunk boxes do not overlap, so only the one chunk holding the arena block schedules the
        // setup, not every chunk of the village.
        if (chunkBox.isInside(arena)) {
            // Deferred to the server thread instead of running inside world generation.
            BlockPos altar = templatePosition.offset(AmazonLayout.ALTAR);
            ServerLevel built = level.getLevel();
            // execute queues the task on the server's main thread. The positions are computed now,
            // so the task needs only the captured ServerLevel.
            built.getServer().execute(() -> AmazonTrial.createCanon(built, arena, altar));
        }
    }

    @Override
    protected void handleDataMarker(String name, BlockPos pos, ServerLevelAccessor level,
                                    RandomSource random, BoundingBox chunkBox) {
        // Data markers in the template are ignored.
    }

    /** The template's placement origin. */
    public BlockPos origin() {
        return templatePosition;
    }

    @Override
    public String tiledTemplateName() {
        return templateName;
    }
}
