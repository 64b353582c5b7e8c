/*
 * Places Dante's house from its template and adds a persistent Dante inside it. The template is
 * placed without rotation or mirroring, and any entities it holds are kept. After the template
 * part for a chunk is placed, Dante is spawned only in the pass whose box contains his spot, so
 * other chunk passes add none.
 */
package com.jalmerel.world.structure;

import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.registry.ModNpcEntities;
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
 * Dante's house, with a persistent Dante placed inside it.
 */
public final class DanteHousePiece extends TemplateStructurePiece {

    /**
     * The template id also serves as the piece's template name string.
     */
    private static final ResourceLocation TEMPLATE = ResourceLocation.fromNamespaceAndPath("huntik", "dante_house");
    /** Where Dante is placed, relative to the template position. */
    private static final BlockPos DANTE_OFFSET = new BlockPos(12, 1, 12);

    public DanteHousePiece(StructureTemplateManager structureTemplateManager, BlockPos position) {
        super(ModWorldgen.DANTE_HOUSE_PIECE.get(), 0, structureTemplateManager,
            TEMPLATE, TEMPLATE.toString(), placementSettings(), position);
    }

    public DanteHousePiece(StructureTemplateManager structureTemplateManager, CompoundTag tag) {
        // Rebuilds a saved piece; the placement settings are regenerated by the same method rather
        // than read from the tag, so loaded and new pieces place alike.
        super(ModWorldgen.DANTE_HOUSE_PIECE.get(), tag, structureTemplateManager, id -> placementSettings());
    }

    private static StructurePlaceSettings placementSettings() {
        // setIgnoreEntities(false) copies entities saved in the template, and
        // setFinalizeEntities(true) finalizes them as they are added.
        return new StructurePlaceSettings()
            .setMirror(Mirror.NONE)
            .setRotation(Rotation.NONE)
            .setIgnoreEntities(false)
            .setFinalizeEntities(true);
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
        RandomSource random, BoundingBox box, ChunkPos chunkPos, BlockPos origin) {
        super.postProcess(level, structureManager, generator, random, box, chunkPos, origin);
        // For example, template position (100, 64, 200) puts Dante's block at (112, 65, 212).
        BlockPos dantePos = this.templatePosition.offset(DANTE_OFFSET);
        // Only the pass whose box holds that block spawns him, so the house does not get one Dante
        // per chunk it spans.
        if (!box.isInside(dantePos)) {
            return;
        }
        SeekerNpcEntity dante = ModNpcEntities.DANTE.get().create(level.getLevel());
        // create can return null, in which case the house is left without Dante.
        if (dante == null) {
            return;
        }
        // The .5 offsets center him on the block, at yaw and pitch 0.
        dante.moveTo(dantePos.getX() + 0.5, dantePos.getY(), dantePos.getZ() + 0.5, 0.0F, 0.0F);
        dante.addTag("huntik.dante_house");
        // Persistence stops him despawning; the tag marks him as the house's Dante.
        dante.setPersistenceRequired();
        level.addFreshEntityWithPassengers(dante);
    }

    @Override
    protected void handleDataMarker(String marker, BlockPos position, ServerLevelAccessor level,
        RandomSource random, BoundingBox box) {
        // Data markers are not used.
    }
}
