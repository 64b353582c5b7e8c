/*
 * Draws a glowing, additive shell over the titan model while it is recalling. render turns recall
 * progress into a fade-in until progress 0.30, a fade-out from 0.91 onward, and a gentle sine
 * pulse. It returns early when the product of these is nearly zero. Otherwise it draws the parent
 * model twice, slightly enlarged, into the white additive buffer, each time with its own alpha
 * cap.
 */
package com.jalmerel.client.render;

import com.jalmerel.entity.TitanEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;

public final class TitanRecallGlowLayer<M extends EntityModel<TitanEntity>> extends RenderLayer<TitanEntity, M> {
    public TitanRecallGlowLayer(RenderLayerParent<TitanEntity, M> renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int packedLight, TitanEntity entity,
            float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw,
            float headPitch) {
        if (!entity.isRecalling()) {
            return;
        }

        float progress = entity.recallProgress(partialTick);
        // Ramps from 0.18 to 1.0 over progress 0 to 0.30, so the glow is already faintly visible
        // when the recall begins.
        float entry = 0.18F + 0.82F * TitanRecallRenderState.smoothstep(0.0F, 0.30F, progress);
        float vanish = 1.0F - TitanRecallRenderState.smoothstep(0.91F, 1.0F, progress);
        // Oscillates between 0.76 and 1.0 with the entity's age, giving a subtle flicker.
        float pulse = 0.88F + 0.12F * Mth.sin(ageInTicks * 1.7F);
        float intensity = entry * vanish * pulse;

        if (intensity <= 0.01F) {
            return;
        }

        VertexConsumer glow = buffers.getBuffer(TitanRecallRenderTypes.WHITE_ADDITIVE);
        // The inner shell is 1.8% larger than the body and strongest, at up to alpha 196.
        renderPass(pose, glow, entity, intensity, 1.018F, 196);
        // The outer halo is 5.2% larger and fainter, capped at alpha 72.
        renderPass(pose, glow, entity, intensity, 1.052F, 72);
    }

    private void renderPass(PoseStack pose, VertexConsumer glow, TitanEntity entity,
            float intensity, float scale, int maximumAlpha) {
        // For example, an intensity of 0.5 with a cap of 196 gives alpha 98; the clamp keeps the
        // result within the colour byte range.
        int alpha = Mth.clamp((int) (maximumAlpha * intensity), 0, 255);
        int tint = FastColor.ARGB32.color(alpha, 255, 246, 188);
        // Push and pop confine the enlargement to this pass, so later passes and layers see the
        // original pose.
        pose.pushPose();
        pose.scale(scale, scale, scale);
        // Full-bright light value so the glow ignores world lighting
        this.getParentModel().renderToBuffer(pose, glow, 15_728_880,
                LivingEntityRenderer.getOverlayCoords(entity, 0.0F), tint);
        pose.popPose();
    }
}
