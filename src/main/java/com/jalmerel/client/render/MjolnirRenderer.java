/*
 * Draws the thrown hammer as its item stack, turned to the entity's yaw and spinning about Z at
 * full brightness. The base EntityRenderer.render runs after the item, so shared entity drawing
 * such as the name tag still happens.
 */
package com.jalmerel.client.render;

import com.jalmerel.entity.MjolnirEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;

/** Renders the thrown hammer as its spinning item; nothing is drawn when the item is empty. */
public final class MjolnirRenderer extends EntityRenderer<MjolnirEntity> {
    public MjolnirRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.35F;
    }

    @Override
    public void render(MjolnirEntity entity, float yaw, float partialTick, PoseStack pose,
            MultiBufferSource buffer, int packedLight) {
        // An empty stack returns before super.render, so no name tag is drawn either.
        if (entity.getItem().isEmpty()) {
            return;
        }
        pose.pushPose();
        pose.translate(0.0F, 0.35F, 0.0F);
        // Yaw is interpolated between the last and current tick, then offset by −90 degrees.
        pose.mulPose(Axis.YP.rotationDegrees(Mth.lerp(partialTick, entity.yRotO, entity.getYRot()) - 90.0F));
        // The spin advances 38 degrees per tick, so a full turn takes about 9.5 ticks.
        pose.mulPose(Axis.ZP.rotationDegrees(-(entity.tickCount + partialTick) * 38.0F));
        pose.scale(0.538F, 0.538F, 0.538F);
        // Applied after the scale and rotations, this −0.55 moves the item along its own down axis
        // by about 0.30 blocks (0.538 × 0.55), setting the point it spins around.
        pose.translate(0.0F, -0.55F, 0.0F);
        // FULL_BRIGHT ignores packedLight; the entity id is passed as the seed.
        Minecraft.getInstance().getItemRenderer().renderStatic(entity.getItem(), ItemDisplayContext.NONE,
                LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, pose, buffer, entity.level(), entity.getId());
        pose.popPose();
        super.render(entity, yaw, partialTick, pose, buffer, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(MjolnirEntity entity) {
        // The hammer is drawn through the item renderer, which does not read this location.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
