/*
 * GeckoLib layer that draws every bone a second time through the energy-swirl render type,
 * slightly enlarged, full bright and tinted translucent. It reuses the renderer's own recursive
 * bone pass, so the shell follows the current animation. It is skipped while recalling, invisible,
 * or inside a hologram span.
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

/**
 * Tao's calm aura: a slowly drifting, pale swirl shell over the model, drawn the way
 * {@link GeckoPowerbondAuraLayer} draws the powerbond aura, but always on while Tao is visible.
 */
public final class TaoAuraLayer extends GeoRenderLayer<TitanEntity> {
    /**
     * The vanilla creeper charge texture supplies the swirl pattern.
     */
    private static final ResourceLocation SWIRL =
            ResourceLocation.withDefaultNamespace("textures/entity/creeper/creeper_armor.png");

    public TaoAuraLayer(GeoRenderer<TitanEntity> renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack poseStack, TitanEntity animatable,
            BakedGeoModel bakedModel, RenderType renderType,
            MultiBufferSource bufferSource, VertexConsumer buffer,
            float partialTick, int packedLight, int packedOverlay) {
        if (animatable.isRecalling() || animatable.isInvisible() || HolotomeHologramContext.isActive()) {
            return;
        }
        // Slower than the powerbond swirl, so the shell reads as calm.
        float t = (animatable.tickCount + partialTick) * 0.002F;
        RenderType swirl = RenderType.energySwirl(SWIRL, t % 1.0F, t * 0.5F % 1.0F);
        VertexConsumer swirlBuffer = bufferSource.getBuffer(swirl);
        // Alpha 90 of 255 keeps the pale blue-white shell mostly see-through.
        int rgb = FastColor.ARGB32.color(90, 0xE8, 0xF4, 0xFF);
        poseStack.pushPose();
        // The 2% enlargement lifts the shell just off the model's surface so the two passes do not
        // fight for depth.
        poseStack.scale(1.02F, 1.02F, 1.02F);
        // Starting from the top-level bones, renderRecursively reaches every child; the true flag
        // marks this as a re-render of bones already posed this frame.
        for (GeoBone bone : bakedModel.topLevelBones()) {
            getRenderer().renderRecursively(poseStack, animatable, bone,
                    swirl, bufferSource, swirlBuffer, true, partialTick,
                    LightTexture.FULL_BRIGHT, packedOverlay, rgb);
        }
        poseStack.popPose();
    }
}
