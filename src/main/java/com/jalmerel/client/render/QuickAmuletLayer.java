/*
 * Player render layer that reads the amulet from the player's seeker-data attachment and draws it
 * as a small fixed item on the chest. It runs after the parent model has been posed for the frame,
 * so the amulet swings with the body.
 */
package com.jalmerel.client.render;

import com.jalmerel.quickaccess.QuickAccessSlot;
import com.jalmerel.registry.ModAttachments;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Draws the amulet in the player's quick-access amulet slot hanging on the chest, following the
 * body's pose.
 */
public final class QuickAmuletLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    private final ItemRenderer itemRenderer;

    public QuickAmuletLayer(PlayerRenderer renderer, ItemRenderer itemRenderer) {
        super(renderer);
        this.itemRenderer = itemRenderer;
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffers, int packedLight, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        // Invisible players show nothing here.
        if (player.isInvisible()) return;
        // The slot index is the enum ordinal, so reordering QuickAccessSlot changes which stored
        // item is read.
        ItemStack amulet = player.getData(ModAttachments.SEEKER_DATA).quickAccessItem(QuickAccessSlot.AMULET.ordinal());
        if (amulet.isEmpty()) return;
        // The push and pop keep these transforms from leaking into later layers.
        poseStack.pushPose();
        // Follow the body part, then hang the amulet on the upper chest, just in front of it.
        getParentModel().body.translateAndRotate(poseStack);
        // After the body transform, units are blocks with y downward: 0.3 below the shoulder pivot
        // and 0.15 off the chest along negative z.
        poseStack.translate(0.0F, 0.3F, -0.15F);
        // Half turn about the vertical axis to set which face of the item shows.
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
        poseStack.scale(0.3F, 0.3F, 0.3F);
        // The player's id is the seed for any random variation in the item's model.
        itemRenderer.renderStatic(amulet, ItemDisplayContext.FIXED, packedLight, OverlayTexture.NO_OVERLAY,
                poseStack, buffers, player.level(), player.getId());
        poseStack.popPose();
    }
}
