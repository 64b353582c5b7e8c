/*
 * Makes Fenris's eyes glow by re-rendering the model through an eyes render type over a glowmask,
 * tinted an opaque grey. intensity() chooses a level from recall or death, the CanonTitanEntity's
 * Gleipnir state and its synced move. render() turns it into a 0 to 255 channel and skips
 * invisible titans and the hologram context.
 */
package com.jalmerel.client.render;

import com.jalmerel.entity.CanonTitanEntity;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.titan.canon.FenrisPowers;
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

/** Glowing eyes for Fenris: re-renders the model through an emissive glow
 *  mask. A dim idle pulse at rest, set by the Gleipnir state when bound,
 *  a fast bright pulse during furious moves, and steady brightness during
 *  roars, snarls and pounces. */
public final class FenrisEyeGlowLayer
        extends GeoRenderLayer<TitanEntity> {

    private static final ResourceLocation GLOW = ResourceLocation
            .fromNamespaceAndPath("huntik",
                    "textures/entity/titan/fenris_glowmask.png");

    public FenrisEyeGlowLayer(GeoRenderer<TitanEntity> renderer) {
        super(renderer);
    }

    /**
     * The checks run in order, and the first match wins. Recall or death gives 0.1. Gleipnir state
     * 2 gives 0.15 and state 1 gives a fast 0.45 to 0.65 pulse; both are checked before any move.
     * Next come furious moves, then roar, snarl and pounce at a steady 0.7, then the idle level.
     * Titans that are not CanonTitanEntity always get the idle level.
     */
    private static float intensity(TitanEntity titan, float partialTick) {
        if (titan.isRecalling() || titan.isDeadOrDying()) return 0.1F;
        float t = titan.tickCount + partialTick;
        // The idle level runs from 0.25 to 0.35 with a period of 2π/0.07 ≈ 90 units of t.
        float level = 0.3F + 0.05F * Mth.sin(t * 0.07F);
        if (titan instanceof CanonTitanEntity canon) {
            if (canon.gleipnirState() == 2) return 0.15F;
            if (canon.gleipnirState() == 1) {
                return 0.55F + 0.1F * Mth.sin(t * 0.6F);
            }
            CanonTitanEntity.Move move = canon.syncedMove();
            // Furious moves give 0.7 to 1.0, the only branch able to reach full 255.
            if (FenrisPowers.furious(move)) {
                // Furious moves pulse fast near full brightness.
                return 0.85F + 0.15F * Mth.sin(t * 1.3F);
            }
            if (move == CanonTitanEntity.Move.FEN_ROAR
                    || move == CanonTitanEntity.Move.FEN_SNARL
                    || move == CanonTitanEntity.Move.FEN_POUNCE) {
                return 0.7F;
            }
            return level;
        }
        return level;
    }

    @Override
    public void render(PoseStack poseStack, TitanEntity animatable,
            BakedGeoModel bakedModel, RenderType renderType,
            MultiBufferSource bufferSource, VertexConsumer buffer,
            float partialTick, int packedLight, int packedOverlay) {
        if (animatable.isInvisible() || HolotomeHologramContext.isActive()) {
            return;
        }
        // For example, 0.7 gives (int) 178.5 = 178; the clamp keeps the result within 0 to 255.
        int bright = Mth.clamp(
                (int) (255.0F * intensity(animatable, partialTick)),
                0, 255);
        RenderType eyes = RenderType.eyes(GLOW);
        getRenderer().reRender(bakedModel, poseStack, bufferSource,
                animatable, eyes, bufferSource.getBuffer(eyes),
                partialTick, 0xF00000, packedOverlay,
                FastColor.ARGB32.color(255, bright, bright, bright));
    }
}
