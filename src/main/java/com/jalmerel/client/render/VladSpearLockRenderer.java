package com.jalmerel.client.render;

import com.jalmerel.block.entity.VladSpearLockBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.AABB;

/** Draws the Spear standing upright in its lock while it is seated. */
public final class VladSpearLockRenderer implements BlockEntityRenderer<VladSpearLockBlockEntity> {
    public VladSpearLockRenderer(BlockEntityRendererProvider.Context ignored) {}

    @Override
    public void render(VladSpearLockBlockEntity lock, float partialTick, PoseStack pose,
                       MultiBufferSource buffer, int light, int overlay) {
        // An empty lock draws nothing.
        if (!lock.hasSpear()) return;
        pose.pushPose();
        // Stands out of the top of the lock, at the same scale the relic display uses for the spear.
        pose.translate(0.5F, 1.0F, 0.5F);
        // The scale comes after the move to the block's top centre, so that move is in whole
        // blocks.
        pose.scale(0.5833F, 0.5833F, 0.5833F);
        // This lift happens after scaling, so 1.55 becomes about 0.9 blocks.
        pose.translate(0.0F, 1.55F, 0.0F);
        // A fixed seed of 0, so the spear looks the same on every lock.
        Minecraft.getInstance().getItemRenderer().renderStatic(lock.spear(),
                ItemDisplayContext.NONE, light, overlay, pose, buffer, lock.getLevel(), 0);
        pose.popPose();
    }

    /**
     * The box starts as the block, grows 2.5 upward, then 0.5 on every side. That makes it 2
     * blocks wide and 4.5 tall.
     */
    @Override
    public AABB getRenderBoundingBox(VladSpearLockBlockEntity lock) {
        // Grown upward so the tall spear is not culled.
        return new AABB(lock.getBlockPos()).expandTowards(0, 2.5, 0).inflate(0.5);
    }
}
