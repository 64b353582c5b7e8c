package com.jalmerel.poseidon.client;

import com.jalmerel.poseidon.ColumnGuardianBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.model.DefaultedBlockGeoModel;
import software.bernie.geckolib.renderer.GeoBlockRenderer;

/**
 * Draws the stone arm rising from the guardian column.
 */
public final class StoneArmRenderer extends GeoBlockRenderer<ColumnGuardianBlockEntity> {

    public StoneArmRenderer(BlockEntityRendererProvider.Context context) {
        super(new DefaultedBlockGeoModel<>(ResourceLocation.fromNamespaceAndPath("huntik", "stone_arm")));
    }

    @Override
    protected Direction getFacing(ColumnGuardianBlockEntity blockEntity) {
        // No block state is read, so the arm is always turned the same way.
        return Direction.NORTH; // the arm is authored facing north
    }

    @Override
    public void render(ColumnGuardianBlockEntity blockEntity, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // Lit with the light of the block above it, when a level is present.
        int lightAbove = blockEntity.getLevel() == null ? packedLight
                : LevelRenderer.getLightColor(blockEntity.getLevel(), blockEntity.getBlockPos().above());
        // The column's own light is replaced, so the arm takes the brightness of the block it
        // reaches into.
        super.render(blockEntity, partialTick, poseStack, bufferSource, lightAbove, packedOverlay);
    }

    @Override
    public AABB getRenderBoundingBox(ColumnGuardianBlockEntity blockEntity) {
        // Room for the arm to reach out and up from its column.
        return new AABB(blockEntity.getBlockPos()).inflate(2.0, 0.0, 2.0).expandTowards(0.0, 5.0, 0.0);
    }
}
