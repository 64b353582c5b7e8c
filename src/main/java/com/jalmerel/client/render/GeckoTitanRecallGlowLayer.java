/*
 * Adds a warm white glow around a Titan while it is being recalled, drawn over its normal render
 * as a GeckoLib layer. render combines the recall progress and a time-based flicker into one
 * intensity. It then calls renderPass twice with the same additive buffer: first a tight shell
 * enlarged by 1.8%, then a fainter, wider one enlarged by 5.2%. Each pass scales the pose, redraws
 * every top-level bone through the owning renderer at full brightness, and then restores the pose.
 */
package com.jalmerel.client.render;

import com.jalmerel.entity.TitanEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public final class GeckoTitanRecallGlowLayer extends GeoRenderLayer<TitanEntity> {
    public GeckoTitanRecallGlowLayer(GeoRenderer<TitanEntity> entityRendererIn) {
        super(entityRendererIn);
    }

    @Override
    public void render(
            PoseStack poseStack,
            TitanEntity animatable,
            BakedGeoModel bakedModel,
            RenderType renderType,
            MultiBufferSource bufferSource,
            VertexConsumer buffer,
            float partialTick,
            int packedLight,
            int packedOverlay) {
        // Nothing is drawn outside a recall, so the progress value below is only read while
        // recalling.
        if (!animatable.isRecalling()) {
            return;
        }
        float progress = animatable.recallProgress(partialTick);
        // The first factor starts from a 0.18 floor and rises over the first 30% of progress
        // through TitanRecallRenderState.smoothstep. The second factor takes the glow back down
        // over the last stretch, between progress 0.91 and 1.0.
        float intensity = (0.18F + 0.82F * TitanRecallRenderState.smoothstep(0.0F, 0.30F, progress))
            * (1.0F - TitanRecallRenderState.smoothstep(0.91F, 1.0F, progress));
        // The flicker swings between 0.76 and 1.0 as the sine runs from -1 to 1. Adding
        // partialTick keeps it moving smoothly between ticks.
        float flicker = 0.88F + 0.12F * Mth.sin((animatable.tickCount + partialTick) * 1.7F);
        intensity *= flicker;
        // Both passes are skipped once the glow would be nearly invisible, as happens at the very
        // end of the recall.
        if (intensity <= 0.01F) {
            return;
        }
        VertexConsumer glowBuffer = bufferSource.getBuffer(TitanRecallRenderTypes.WHITE_ADDITIVE);
        // The inner shell has a maximum alpha of 196 at scale 1.018, and the outer one 72 at scale
        // 1.052, so the halo fades outward. With intensity 0.5 the two passes get alpha 98 and 36.
        renderPass(poseStack, animatable, bakedModel, bufferSource, glowBuffer, partialTick, packedOverlay, intensity, 1.018F, 196);
        renderPass(poseStack, animatable, bakedModel, bufferSource, glowBuffer, partialTick, packedOverlay, intensity, 1.052F, 72);
    }

    private void renderPass(
            PoseStack poseStack,
            TitanEntity animatable,
            BakedGeoModel bakedModel,
            MultiBufferSource bufferSource,
            VertexConsumer glowBuffer,
            float partialTick,
            int packedOverlay,
            float intensity,
            float scale,
            int maxAlpha) {
        // Alpha is clamped to 0..255 so the packed ARGB stays valid. The tint itself is a fixed
        // pale yellow-white.
        int alpha = Mth.clamp((int) (maxAlpha * intensity), 0, 255);
        int color = FastColor.ARGB32.color(alpha, 255, 246, 188);
        // The scale is pushed and popped, so it affects only this pass and leaves the pose
        // unchanged for the second pass and for later layers.
        poseStack.pushPose();
        poseStack.scale(scale, scale, scale);
        for (GeoBone topBone : bakedModel.topLevelBones()) {
            getRenderer().renderRecursively(
                poseStack,
                animatable,
                topBone,
                TitanRecallRenderTypes.WHITE_ADDITIVE,
                bufferSource,
                glowBuffer,
                true,
                partialTick,
                LightTexture.FULL_BRIGHT,
                packedOverlay,
                color);
        }
        poseStack.popPose();
    }
}
