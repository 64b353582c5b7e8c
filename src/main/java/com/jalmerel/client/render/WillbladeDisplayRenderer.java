/*
 * Draws the Willblade model above a display block entity when it holds one, turned with the
 * block's FACING property. The blade is shown in its resting pose: wing angle 0 and blade scale 1,
 * the values the item renderer uses when not activated.
 */
package com.jalmerel.client.render;

import com.jalmerel.block.WillbladeDisplayBlock;
import com.jalmerel.block.entity.WillbladeDisplayBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;

public final class WillbladeDisplayRenderer implements BlockEntityRenderer<WillbladeDisplayBlockEntity> {

  public WillbladeDisplayRenderer(BlockEntityRendererProvider.Context context) {
  }

  @Override
  public void render(WillbladeDisplayBlockEntity blockEntity, float partialTick, PoseStack poseStack,
      MultiBufferSource buffer, int packedLight, int packedOverlay) {
    // An empty display draws nothing.
    if (!blockEntity.hasWillblade()) {
      return;
    }
    poseStack.pushPose();
    // Centres on the block in X and Z and raises the model 1.53 blocks above the block's base.
    poseStack.translate(0.5f, 1.53f, 0.5f);
    Direction facing = blockEntity.getBlockState().getValue(WillbladeDisplayBlock.FACING);
    // The facing's yaw is negated so the model turns with the block.
    poseStack.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));
    poseStack.mulPose(Axis.ZP.rotationDegrees(180.0f));
    poseStack.scale(0.55f, 0.55f, 0.55f);
    // This translate comes after the scale, so its offsets are in scaled model units; it moves the
    // model relative to the rotation centre set up above.
    poseStack.translate(-0.5967f, -0.9342f, -0.5f);
    WillbladeJsonModel.render(poseStack, buffer, packedLight, packedOverlay, 0.0f, 1.0f);
    poseStack.popPose();
  }
}
