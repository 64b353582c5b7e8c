/*
 * Re-renders the Cavalier's GeckoLib model with an eyes-type emissive glow mask tinted grey. The
 * grey level flickers from two summed sine waves and drops to 30% while recalling or dying. The
 * layer is skipped when the entity is invisible or a hologram context is active.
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

/** Draws the Cavalier's flickering emissive glow mask, dimmed while recalling or dying. */
public final class CavalierFlameGlowLayer extends GeoRenderLayer<TitanEntity> {

    private static final ResourceLocation GLOW = ResourceLocation.fromNamespaceAndPath(
            "huntik", "textures/entity/titan/cavalier_glowmask.png");

    public CavalierFlameGlowLayer(GeoRenderer<TitanEntity> renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack poseStack, TitanEntity entity, BakedGeoModel bakedModel,
                       RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                       float partialTick, int packedLight, int packedOverlay) {
        if (entity.isInvisible() || HolotomeHologramContext.isActive()) return;
        float age = entity.tickCount + partialTick;
        // The two sine terms keep flicker between 0.58 and 0.98, so channel runs from about 147 to
        // 249; under the 0.30 factor it falls to about 44 to 74.
        float flicker = 0.78F + 0.12F * Mth.sin(age * 0.90F) + 0.08F * Mth.sin(age * 2.30F + 1.0F);
        if (entity.isRecalling() || entity.isDeadOrDying()) flicker *= 0.30F;
        // The clamp holds the channel within a valid colour byte.
        int channel = Mth.clamp((int) (255.0F * flicker), 0, 255);
        RenderType emissive = RenderType.eyes(GLOW);
        // A fixed packed light is passed instead of packedLight, and the same value goes into red,
        // green and blue, so only brightness changes.
        getRenderer().reRender(bakedModel, poseStack, bufferSource, entity, emissive,
                bufferSource.getBuffer(emissive), partialTick, 15728640, packedOverlay,
                FastColor.ARGB32.color(255, channel, channel, channel));
    }
}
