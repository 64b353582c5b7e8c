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

/**
 * Re-draws the titan's eyes as a glow: the model is rendered again after the body through
 * {@code RenderType.eyes} with a mask texture that holds only the eye detail.
 */
public final class SentryEyeGlowLayer extends GeoRenderLayer<TitanEntity> {

    private static final ResourceLocation GLOW = ResourceLocation.fromNamespaceAndPath(
            "huntik", "textures/entity/titan/sentry_triclops_glowmask.png");

    public SentryEyeGlowLayer(GeoRenderer<TitanEntity> renderer) {
        super(renderer);
    }

    /**
     * How lit the eyes are, 0..1: a dim 0.1 while recalling or dying, otherwise a slowly pulsing
     * floor around 0.3. During a CanonTitanEntity dodge move (TRI_DODGE_L/R/B) the eyes burn at full
     * brightness for the first 9 ticks, then fade back to the floor over the next 8.
     */
    private static float intensity(TitanEntity sentry, float partialTick) {
        // Checked before the pulse and dodge logic, so a recalling or dying titan stays dim even
        // mid-dodge.
        if (sentry.isRecalling() || sentry.isDeadOrDying()) return 0.1F;
        float level = 0.3F + 0.05F * Mth.sin((sentry.tickCount + partialTick) * 0.05F);
        if (sentry instanceof CanonTitanEntity canon) {
            CanonTitanEntity.Move move = canon.syncedMove();
            if (move == CanonTitanEntity.Move.TRI_DODGE_L || move == CanonTitanEntity.Move.TRI_DODGE_R
                    || move == CanonTitanEntity.Move.TRI_DODGE_B) {
                float moveTick = canon.syncedMoveTicks(partialTick);
                // Worked values: tick 9 gives 1.0, tick 13 gives 0.5, tick 17 and later clamps to
                // 0, so max() with the floor takes over again.
                float fire = moveTick <= 9.0F ? 1.0F
                        : Mth.clamp(1.0F - (moveTick - 9.0F) / 8.0F, 0.0F, 1.0F);
                level = Math.max(level, fire);
            }
        }
        return level;
    }

    @Override
    public void render(PoseStack poseStack, TitanEntity sentry, BakedGeoModel bakedModel, RenderType renderType,
                       MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick,
                       int packedLight, int packedOverlay) {
        // Skipped when the titan is invisible or while a hologram is being drawn.
        if (sentry.isInvisible() || HolotomeHologramContext.isActive()) return;
        // intensity() stays in 0..1, so the scaled value is at most 255; the clamp only guards
        // rounding. At the pulse floor of about 0.3 this gives roughly 76.
        int level = Mth.clamp((int) (255.0F * intensity(sentry, partialTick)), 0, 255);
        // The mask is tinted by a grey level, so the glow strength follows intensity().
        RenderType eyes = RenderType.eyes(GLOW);
        // Light 0xF00000 is full sky light with zero block light; together with the eyes render
        // type it keeps the mask lit regardless of the titan's surroundings.
        getRenderer().reRender(bakedModel, poseStack, bufferSource, sentry, eyes,
                bufferSource.getBuffer(eyes), partialTick, 0xF00000, packedOverlay,
                FastColor.ARGB32.color(255, level, level, level));
    }
}
