/*
 * Draws a powerbond aura over GeckoLib titans. Each top-level bone is re-rendered slightly
 * enlarged through an energy-swirl render type, at full brightness, with a colour built from the
 * titan's aura colour. The pose is pushed and popped around the pass so its enlargement does not
 * reach other layers.
 */
package com.jalmerel.client.render;

import com.jalmerel.entity.TitanEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/** Powerbonded aura for GeckoLib titans: re-renders the bones slightly
 *  enlarged with a scrolling energy swirl, tinted in the titan's aura
 *  colour and drawn at full brightness. */
public final class GeckoPowerbondAuraLayer
        extends GeoRenderLayer<TitanEntity> {

    /**
     * This vanilla creeper armour texture supplies the swirl pattern; the field is
     * package-private.
     */
    static final ResourceLocation SWIRL =
            ResourceLocation.withDefaultNamespace(
                    "textures/entity/creeper/creeper_armor.png");

    public GeckoPowerbondAuraLayer(GeoRenderer<TitanEntity> renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack poseStack, TitanEntity animatable,
            BakedGeoModel bakedModel, RenderType renderType,
            MultiBufferSource bufferSource, VertexConsumer buffer,
            float partialTick, int packedLight, int packedOverlay) {
        // The layer draws nothing unless the titan is powerbonded, not recalling, visible and
        // outside the hologram context.
        if (!animatable.isPowerbonded() || animatable.isRecalling()
                || animatable.isInvisible()
                || HolotomeHologramContext.isActive()) {
            return;
        }
        // t drives the texture scroll: u = t mod 1 and v = 0.7t mod 1. For example, at tick 250, t
        // = 1.0 gives u 0 and v 0.7, so u repeats every 250 ticks.
        float t = (animatable.tickCount + partialTick) * 0.004F;
        RenderType swirl = RenderType.energySwirl(SWIRL, t % 1.0F,
                t * 0.7F % 1.0F);
        VertexConsumer swirlBuffer = bufferSource.getBuffer(swirl);
        int aura = PowerbondAssets.auraColor(animatable.definition());
        // The alpha of 150 out of 255 is joined with the aura's RGB bytes. For example, aura
        // 0x33AAFF gives ARGB (150, 0x33, 0xAA, 0xFF).
        int a = 150;
        int rgb = FastColor.ARGB32.color(
                a, aura >> 16 & 0xFF, aura >> 8 & 0xFF, aura & 0xFF);
        poseStack.pushPose();
        // Scaling by 1.5% about the current origin puts the swirl shell just outside the body.
        poseStack.scale(1.015F, 1.015F, 1.015F);
        for (GeoBone bone : bakedModel.topLevelBones()) {
            // Each bone is drawn with its children as a re-render (true) at
            // LightTexture.FULL_BRIGHT, so the aura ignores world light.
            getRenderer().renderRecursively(poseStack, animatable, bone,
                    swirl, bufferSource, swirlBuffer, true, partialTick,
                    LightTexture.FULL_BRIGHT, packedOverlay, rgb);
        }
        poseStack.popPose();
    }
}
