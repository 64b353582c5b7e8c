/*
 * Renders the spirit box's GeckoLib model as translucent and full-bright. When the entity is in
 * phase 2, it also draws the Baselaird amulet item above the box, rising, spinning and gently
 * pulsing in size. The amulet ItemStack is built once, on the first phase-2 frame, and is then
 * kept and reused by this renderer.
 */
package com.jalmerel.poseidon.client;

import com.jalmerel.poseidon.SpiritBoxEntity;
import com.jalmerel.registry.ModItems;
import com.jalmerel.titan.TitanDefinition;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Draws the spirit box and, in its phase 2, the Baselaird amulet spinning above it.
 */
public final class SpiritBoxRenderer extends GeoEntityRenderer<SpiritBoxEntity> {

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "huntik", "textures/entity/blue_box.png");

    /**
     * Stays null until the first time a phase-2 box is drawn.
     */
    private ItemStack amulet;

    public SpiritBoxRenderer(EntityRendererProvider.Context context) {
        super(context, new DefaultedEntityGeoModel<>(ResourceLocation.fromNamespaceAndPath(
                "huntik", "blue_box")));
        this.shadowRadius = 0.0F;
    }

    @Override
    public RenderType getRenderType(SpiritBoxEntity animatable, ResourceLocation texture,
                                    @Nullable MultiBufferSource bufferSource, float partialTick) {
        // Ignores the texture argument and always uses the fixed blue_box texture.
        return RenderType.entityTranslucent(TEXTURE);
    }

    @Override
    public void render(SpiritBoxEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        // Drawn full-bright, whatever the light where it floats.
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, LightTexture.FULL_BRIGHT);
        // Outside phase 2, only the box itself is drawn.
        if (entity.phase() != 2) {
            return;
        }
        if (this.amulet == null) {
            this.amulet = new ItemStack(ModItems.amulet(TitanDefinition.BASELAIRD));
        }
        // Sets how far through the rise the amulet is. At 7 phase ticks it is 0.5, which puts the
        // amulet at 0.35 + 0.3 = 0.65. From 14 ticks on it clamps to 1, which gives 0.95.
        float rise = Math.min(1.0F, (entity.phaseTicks() + partialTick) / 14.0F);
        poseStack.pushPose();
        // Rises above the box over the first 14 ticks of the phase.
        poseStack.translate(0.0F, 0.35F + 0.6F * rise, 0.0F);
        // Turns 6 degrees per tick, which is one full turn every 60 ticks.
        poseStack.mulPose(Axis.YP.rotationDegrees((entity.tickCount + partialTick) * 6.0F));
        // Slightly pulsing scale.
        float scale = 0.35F + 0.15F * Mth.sin((entity.tickCount + partialTick) * 0.2F) * 0.2F;
        // The sine term is scaled by 0.15 × 0.2 = 0.03, so the scale stays between 0.32 and 0.38.
        poseStack.scale(scale, scale, scale);
        // Drawn in the FIXED display context at full brightness, with the entity id passed as the
        // seed.
        Minecraft.getInstance().getItemRenderer().renderStatic(this.amulet,
                ItemDisplayContext.FIXED, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                poseStack, bufferSource, entity.level(), entity.getId());
        // Popping the pose restores the stack, so the amulet's translate, rotation and scale don't
        // leak into later rendering.
        poseStack.popPose();
    }
}
