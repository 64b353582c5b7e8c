/*
 * Adds an emissive eye pass for the Hearthwarden by re-rendering the whole model with a glow-mask
 * texture in the eyes render type, tinted grey by a brightness value. intensity supplies that
 * brightness. It is a dim 0.20 during recall or death and a slowly breathing baseline otherwise.
 * During the formation break action it rises and falls, timed from the entity's client action
 * tick.
 */
package com.jalmerel.client.render;

import com.jalmerel.entity.HearthwardenEntity;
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
 * A second emissive Hearthwarden pass for the eyes. It dims during recall and death.
 */
public final class HearthwardenEyeGlowLayer extends GeoRenderLayer<TitanEntity> {
    private static final ResourceLocation GLOW = ResourceLocation.fromNamespaceAndPath(
            "huntik",
            "textures/entity/titan/hearthwarden_glowmask.png");

    public HearthwardenEyeGlowLayer(GeoRenderer<TitanEntity> renderer) {
        super(renderer);
    }

    public static float intensity(TitanEntity titan, float partialTick) {
        if (titan.isRecalling() || titan.isDeadOrDying()) {
            return 0.20F;
        }
        // The idle baseline breathes between 0.54 and 0.66, one cycle roughly every 126 ticks (2π
        // / 0.05).
        float baseline = 0.60F + 0.06F * Mth.sin((titan.tickCount + partialTick) * 0.05F);
        if (titan.titanAction() != TitanEntity.TitanAction.HEARTHWARDEN_FORMATION_BREAK) {
            return baseline;
        }

        /** During the formation break the eyes brighten to full over 15 ticks, then fade back over 10. */
        int start = titan instanceof HearthwardenEntity hearthwarden
                ? hearthwarden.clientActionTick()
                : titan.tickCount;
        // Elapsed ticks since the action began. For a Titan that is not a HearthwardenEntity, the
        // start is the current tick, so ticks equals partialTick and the value stays near the
        // baseline.
        float ticks = titan.tickCount - start + partialTick;
        if (ticks <= 15.0F) {
            // At 7.5 ticks the rise is halfway between the baseline and 1.0. Past 25 ticks the
            // fade clamp holds the value at the baseline.
            return Mth.lerp(Mth.clamp(ticks / 15.0F, 0.0F, 1.0F), baseline, 1.0F);
        }
        // At tick 20 the fade is halfway: lerp(0.5, 1.0, baseline).
        return Mth.lerp(Mth.clamp((ticks - 15.0F) / 10.0F, 0.0F, 1.0F), 1.0F, baseline);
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
        // No eye glow is drawn while invisible or inside the Holotome hologram.
        if (animatable.isInvisible() || HolotomeHologramContext.isActive()) {
            return;
        }

        // Brightness greys the tint equally on all channels: intensity 0.60 gives 153, and the
        // recall value 0.20 gives 51.
        int bright = Mth.clamp((int) (255.0F * intensity(animatable, partialTick)), 0, 255);
        RenderType emissive = RenderType.eyes(GLOW);
        // reRender draws the full model a second time with the glow texture, a fixed packed light
        // value and the grey tint.
        getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, emissive,
                bufferSource.getBuffer(emissive), partialTick,
                15728640, packedOverlay, FastColor.ARGB32.color(255, bright, bright, bright));
    }
}
