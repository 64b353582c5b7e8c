/*
 * Draws the Mindrone glow mask over the GeckoLib model with the eyes render type, using a grey
 * tint whose brightness comes from intensity. intensity is public and static and reads the titan's
 * recall flag, scout flag and current action.
 */
package com.jalmerel.client.render;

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

/** Draws the Mindrone eye glow mask as an emissive layer. */
public final class MindroneEyeGlowLayer extends GeoRenderLayer<TitanEntity> {
    private static final ResourceLocation GLOW = ResourceLocation.fromNamespaceAndPath(
            "huntik", "textures/entity/titan/mindrone_glowmask.png");

    public MindroneEyeGlowLayer(GeoRenderer<TitanEntity> entityRenderer) {
        super(entityRenderer);
    }

    public static float intensity(TitanEntity entity, float partialTick) {
        // Recalling overrides every other state with a fixed dim 0.25.
        if (entity.isRecalling()) {
            return 0.25F;
        }
        // Keep the eyes clearly visible even while still. Scouts use a softer glow.
        float idle = entity.isMindroneScout() ? 0.35F : 0.50F;
        if (entity.titanAction() != TitanEntity.TitanAction.MINDZAP) {
            return idle;
        }
        // Mindzap: ramps up to full glow between ticks 2 and 8, then fades
        // back to the idle level over six ticks.
        float ticks = entity.tickCount - entity.mindroneActionClientTick() + partialTick;
        float holdEnd = 8.0F;
        if (ticks <= holdEnd) {
            float charged = Mth.clamp((ticks - 2.0F) / (holdEnd - 2.0F), 0.0F, 1.0F);
            return Mth.lerp(charged, idle, 1.0F);
        }
        float ended = Mth.clamp((ticks - holdEnd) / 6.0F, 0.0F, 1.0F);
        return Mth.lerp(ended, 1.0F, idle);
    }

    @Override
    public void render(PoseStack poseStack, TitanEntity animatable, BakedGeoModel bakedModel,
            RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
            float partialTick, int packedLight, int packedOverlay) {
        // Invisible titans get no glow, so the eyes don't float on their own.
        if (animatable.isInvisible()) {
            return;
        }
        float level = intensity(animatable, partialTick);
        // The level becomes a grey tint, e.g. 0.5 gives 127 on each colour channel at full alpha.
        int color = Mth.clamp((int) (255.0F * level), 0, 255);
        RenderType glow = RenderType.eyes(GLOW);
        // A fixed light value replaces packedLight, so the mask does not take the entity's
        // lighting.
        getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glow,
                bufferSource.getBuffer(glow), partialTick, 0x00F00000, packedOverlay,
                FastColor.ARGB32.color(255, color, color, color));
    }
}
