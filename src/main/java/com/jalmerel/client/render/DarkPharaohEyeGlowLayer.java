/*
 * Makes the Dark Pharaoh's eyes glow. The model is re-rendered through an eyes render type over a
 * glowmask texture, tinted an opaque grey whose brightness comes from intensity(). render() skips
 * invisible titans and the hologram context, turns the intensity into a 0 to 255 channel, and
 * passes it as the re-render colour with a fixed packed light.
 */
package com.jalmerel.client.render;

import com.jalmerel.entity.CanonTitanEntity;
import com.jalmerel.entity.TitanEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/** Glowing eyes for the Dark Pharaoh: re-renders the model through an
 *  emissive glow mask, pulsing slowly at rest and flaring while a move
 *  plays. */
public final class DarkPharaohEyeGlowLayer
        extends GeoRenderLayer<TitanEntity> {

    private static final ResourceLocation GLOW = ResourceLocation
            .fromNamespaceAndPath("huntik",
                    "textures/entity/titan/dark_pharaoh_glowmask.png");

    public DarkPharaohEyeGlowLayer(
            GeoRenderer<TitanEntity> renderer) {
        super(renderer);
    }

    /**
     * Recalling or dying gives a flat 0.15. A non-NONE move, which only a CanonTitanEntity can
     * report, gives 0.8 to 1.0 at rate 0.6. Otherwise the level is 0.32 to 0.48 at rate 0.06, a
     * period of about 105 units of t.
     */
    private static float intensity(TitanEntity titan, float partialTick) {
        if (titan.isRecalling() || titan.isDeadOrDying()) return 0.15F;
        boolean acting = titan instanceof CanonTitanEntity canon
                && canon.syncedMove() != CanonTitanEntity.Move.NONE;
        float t = titan.tickCount + partialTick;
        float wave = Mth.sin(t * (acting ? 0.6F : 0.06F));
        return acting
                ? 0.9F + 0.1F * wave
                : 0.4F + 0.08F * wave;
    }

    @Override
    public void render(PoseStack poseStack, TitanEntity animatable,
            BakedGeoModel bakedModel, RenderType renderType,
            MultiBufferSource bufferSource, VertexConsumer buffer,
            float partialTick, int packedLight, int packedOverlay) {
        if (animatable.isInvisible() || HolotomeHologramContext.isActive()) {
            return;
        }
        // For example, intensity 0.4 gives (int) 102.0 = 102; the clamp keeps the result within
        // the 0 to 255 channel range.
        int bright = Mth.clamp(
                (int) (255.0F * intensity(animatable, partialTick)),
                0, 255);
        RenderType eyes = RenderType.eyes(GLOW);
        // 0xF00000 packs sky light 15 and block light 0. The colour sets R, G and B to the same
        // value, so the mask is scaled evenly.
        getRenderer().reRender(bakedModel, poseStack, bufferSource,
                animatable, eyes, bufferSource.getBuffer(eyes),
                partialTick, 0xF00000, packedOverlay,
                FastColor.ARGB32.color(255, bright, bright, bright));
    }
}
