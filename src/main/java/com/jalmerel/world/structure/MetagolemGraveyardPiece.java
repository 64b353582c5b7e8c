/*
 * Places the graveyard template with no rotation or mirroring, anchored at its minimum corner, and
 * fills a reward chest that sits at a fixed offset inside it. Both constructors use the same
 * placement settings, so a piece reloaded from saved data places exactly like a freshly generated
 * one. For each chunk it touches, postProcess runs the base template placement, then
 * TiledTemplate.place over the same writable bounds, and only then configures the chest. The chest
 * has to be configured last, because it needs the container block already placed at that spot.
 */
package com.jalmerel.world.structure;

import com.jalmerel.registry.ModWorldgen;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.loot.LootTable;

/** One terrain-conforming tiled Metagolem graveyard. */
public final class MetagolemGraveyardPiece extends TemplateStructurePiece implements TiledTemplate.Tiled {
    /**
     * Serves both as the template id and, through toString, as the template name stored on the
     * piece; tiledTemplateName later returns that stored name.
     */
    private static final ResourceLocation TEMPLATE = ResourceLocation.fromNamespaceAndPath("huntik",
                                                                                          "metagolem_graveyard");
    /** Offset from the tiled template origin at which the reward chest is fixed. */
    private static final BlockPos REWARD_CHEST_OFFSET = new BlockPos(59, 14, 21);
    /**
     * Loot table written onto the reward chest; the container rolls its contents from this table
     * and the stored seed.
     */
    private static final ResourceKey<LootTable> REWARD_CHEST_LOOT = ResourceKey.create(Registries.LOOT_TABLE,
                                                                                      ResourceLocation.fromNamespaceAndPath("huntik",
                                                                                                                             "chests/metagolem_graveyard_reward"));

    /**
     * Builds a new piece with generation depth 0 whose template minimum corner sits at origin;
     * callers pass an origin already lowered to align the ground plane.
     */
    public MetagolemGraveyardPiece(StructureTemplateManager manager, BlockPos origin) {
        super(ModWorldgen.METAGOLEM_GRAVEYARD_PIECE.get(), 0, manager, TEMPLATE, TEMPLATE.toString(),
              placementSettings(), origin);
    }

    /**
     * Reload path: the settings are rebuilt rather than read from the tag, and the lambda ignores
     * the template location, so they must stay identical to the ones used at generation.
     */
    public MetagolemGraveyardPiece(StructureTemplateManager manager, CompoundTag tag) {
        super(ModWorldgen.METAGOLEM_GRAVEYARD_PIECE.get(), tag, manager,
              location -> placementSettings());
    }

    /**
     * With no mirror and no rotation, template-local offsets map straight onto world offsets from
     * templatePosition, which REWARD_CHEST_OFFSET relies on; entities in the template are kept and
     * finalized.
     */
    private static StructurePlaceSettings placementSettings() {
        return new StructurePlaceSettings()
                .setMirror(Mirror.NONE)
                .setRotation(Rotation.NONE)
                .setIgnoreEntities(false)
                .setFinalizeEntities(true);
    }

    @Override
    public void postProcess(WorldGenLevel level,
                            StructureManager structures,
                            ChunkGenerator generator,
                            RandomSource random,
                            BoundingBox writableBounds,
                            ChunkPos chunk,
                            BlockPos pivot) {
        super.postProcess(level, structures, generator, random, writableBounds, chunk, pivot);
        // Place the tiled template, then fill the reward chest if it lies within this chunk's bounds.
        TiledTemplate.place(level, this.templateName, this.template, this.templatePosition,
                            this.placeSettings, writableBounds, random);
        // postProcess runs once per chunk the piece overlaps, so the chest is configured only from
        // the chunk whose bounds contain it. For example, templatePosition (100, 50, 200) puts the
        // chest at (159, 64, 221).
        if (writableBounds.isInside(this.templatePosition.offset(REWARD_CHEST_OFFSET))) {
            // The loot seed is drawn from this chunk's random source, after template placement has
            // already used it.
            configureRewardChest(level, this.templatePosition, random.nextLong());
        }
    }

    /**
     * Returns false and changes nothing unless the block entity at pivot plus the offset is a
     * randomizable container. Otherwise it sets the table and seed and marks the block entity
     * changed so the data is saved.
     */
    public static boolean configureRewardChest(ServerLevelAccessor level, BlockPos pivot, long lootSeed) {
        BlockEntity block = level.getBlockEntity(pivot.offset(REWARD_CHEST_OFFSET));
        if (!(block instanceof RandomizableContainerBlockEntity chest)) return false;
        chest.setLootTable(REWARD_CHEST_LOOT);
        chest.setLootTableSeed(lootSeed);
        chest.setChanged();
        return true;
    }

    /**
     * An empty override means template data markers produce no blocks or effects; the chest setup
     * does not depend on them.
     */
    @Override
    protected void handleDataMarker(String marker,
                                    BlockPos pos,
                                    ServerLevelAccessor level,
                                    RandomSource random,
                                    BoundingBox writableBounds) {
        // Data markers are ignored; the reward chest is configured during postProcess.
    }

    /**
     * Satisfies TiledTemplate.Tiled with the template name stored by the constructors.
     */
    @Override
    public String tiledTemplateName() {
        return this.templateName;
    }
}
