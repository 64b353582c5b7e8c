/*
 * Turns the shared Holotome model about the block centre to match the block's FACING, then draws
 * it.
 */
package com.jalmerel.client.render;

import com.jalmerel.block.HolotomeBlock;
import com.jalmerel.block.entity.HolotomeBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.Direction;

/** Rotates the Holotome display model to the block's facing. */
public final class HolotomeRenderer implements BlockEntityRenderer<HolotomeBlockEntity> {
    @Override
    public void render(HolotomeBlockEntity be, float partialTick, PoseStack pose, MultiBufferSource bufferSource,
            int packedLight, int packedOverlay) {
        Direction facing = be.getBlockState().getValue(HolotomeBlock.FACING);
        // Push and pop keep these transforms out of the caller's pose stack.
        pose.pushPose();
        pose.translate(0.5D, 0.0D, 0.5D);
        // The angle is north's yaw minus the facing's yaw, e.g. 180 − 270 = −90 for east; the
        // translations around it make the turn pivot on the block's middle instead of its corner.
        pose.mulPose(Axis.YP.rotationDegrees(Direction.NORTH.toYRot() - facing.toYRot()));
        pose.translate(-0.5D, 0.0D, -0.5D);
        HolotomeJsonModel.render(pose, bufferSource, packedLight, packedOverlay);
        pose.popPose();
    }
}
