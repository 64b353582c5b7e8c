package com.jalmerel.world.structure;

import com.jalmerel.artifact.solomon.SolomonRaiment;
import com.jalmerel.registry.ModItems;
import com.jalmerel.registry.ModWorldgen;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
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
 * Places the Solomon's Mines template and the two dressed Raiment armor stands inside it.
 *
 * <p>Exposes {@link #originY} so other code can compute the template's origin Y from the same constants.
 */
public final class SolomonsMinesPiece extends TemplateStructurePiece implements TiledTemplate.Tiled {
    public static final ResourceLocation TEMPLATE =
        ResourceLocation.fromNamespaceAndPath("huntik", "solomons_mines");

    public static final int SIZE_X = 44;
    public static final int SIZE_Z = 44;

    /** The template's full extent in blocks. */
    public static final int TEMPLATE_SIZE_X = 134;
    public static final int TEMPLATE_SIZE_Z = 167;

    /** The template's ground layer, relative to its origin. */
    public static final int GROUND_LAYER = 65;

    public SolomonsMinesPiece(StructureTemplateManager templates, BlockPos origin) {
        super(ModWorldgen.SOLOMONS_MINES_PIECE.get(), 0, templates, TEMPLATE, TEMPLATE.toString(),
            placementSettings(), origin);
    }

    public SolomonsMinesPiece(StructureTemplateManager templates, CompoundTag tag) {
        super(ModWorldgen.SOLOMONS_MINES_PIECE.get(), tag, templates, ignored -> placementSettings());
    }

    private static StructurePlaceSettings placementSettings() {
        // Entities in the template are ignored, so the armor stands exist only because postProcess
        // spawns them.
        return new StructurePlaceSettings().setMirror(Mirror.NONE).setRotation(Rotation.NONE)
            .setIgnoreEntities(true);
    }

    /**
     * The template's origin Y for a site whose terrain top is {@code surfaceY}: the ground layer
     * ({@link #GROUND_LAYER}) lands one block above the terrain top.
     */
    public static int originY(int surfaceY) {
        // For example, a terrain top at 70 gives an origin of 70 + 1 - 65 = 6, so template layer
        // 65 sits at 71, just above the terrain.
        return surfaceY + 1 - GROUND_LAYER;
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
        RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos feature) {
        // The blocks are placed first so the stands are added into a finished room.
        super.postProcess(level, structures, generator, random, chunkBox, chunkPos, feature);
        TiledTemplate.place(level, templateName, template, templatePosition, placeSettings, chunkBox, random);
        // Solomon's set on one stand, Queen Sheba's on the other.
        raimentStand(level, chunkBox, SOLOMON_STAND, true);
        raimentStand(level, chunkBox, SHEBA_STAND, false);
    }

    /** Positions of the two Raiment stands, relative to the template origin. */
    public static final BlockPos SOLOMON_STAND = new BlockPos(125, 19, 72);
    public static final BlockPos SHEBA_STAND = new BlockPos(125, 19, 74);
    private static final float STAND_YAW = 90.0F;

    /** Places one armor stand at the offset, if it lies in this chunk, and dresses it: {@code solomon} ⇒ Solomon's
     * set, else Queen Sheba's. */
    private void raimentStand(WorldGenLevel level, BoundingBox chunkBox, BlockPos offset, boolean solomon) {
        // Both stands are checked independently because they can fall in different chunks. Only
        // the chunk that contains a stand spawns it, which avoids duplicates.
        BlockPos stand = templatePosition.offset(offset);
        if (!chunkBox.isInside(stand)) {
            return;
        }
        ArmorStand rack = EntityType.ARMOR_STAND.create(level.getLevel());
        // If the entity cannot be created, the stand is skipped without placing anything.
        if (rack == null) {
            return;
        }
        // The stand is centred on its block and faces yaw 90. The head and body rotation are set
        // as well so the stand's facing matches.
        rack.moveTo(stand.getX() + 0.5, stand.getY(), stand.getZ() + 0.5, STAND_YAW, 0.0F);
        rack.setYHeadRot(STAND_YAW);
        rack.setYBodyRot(STAND_YAW);
        if (solomon) {
            rack.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.SOLOMON_CROWN.get()));
            rack.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.SOLOMON_RAIMENT.get()));
            rack.setItemSlot(EquipmentSlot.LEGS, new ItemStack(ModItems.SOLOMON_ROBES.get()));
            rack.setItemSlot(EquipmentSlot.FEET, new ItemStack(ModItems.SOLOMON_SANDALS.get()));
        } else {
            SolomonRaiment.dressAsSheba(rack);
        }
        level.addFreshEntity(rack);
    }

    @Override
    protected void handleDataMarker(String marker, BlockPos pos, ServerLevelAccessor level,
        RandomSource random, BoundingBox box) {
        // No data markers are used.
    }

    @Override
    public String tiledTemplateName() {
        return templateName;
    }
}
