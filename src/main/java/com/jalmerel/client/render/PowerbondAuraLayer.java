/*
 * Draws a slightly enlarged, full-bright copy of the parent model over a powerbonded Titan, using
 * the scrolling energy-swirl render type. The copy is tinted with PowerbondAssets.auraColor for
 * the Titan's role at fixed alpha. It scrolls with the entity's age.
 */
package com.jalmerel.client.render;

import com.jalmerel.entity.TitanEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.util.FastColor;

/** Translucent energy shell for bonded Titans. */
public final class PowerbondAuraLayer<M extends EntityModel<TitanEntity>> extends RenderLayer<TitanEntity, M> {
    public PowerbondAuraLayer(RenderLayerParent<TitanEntity, M> parent) { super(parent); }

    /**
     * Any one of the four conditions suppresses the shell, so it never appears while recalling,
     * while invisible or inside an active hologram context.
     */
    @Override public void render(PoseStack pose, MultiBufferSource buffer, int light, TitanEntity e,
                                 float limb, float amount, float partial, float age, float head, float pitch) {
        if (!e.isPowerbonded() || e.isRecalling() || e.isInvisible() || HolotomeHologramContext.isActive()) return;
        // Turns age into slow texture scroll: at age 250, t is 1.0, so the U offset wraps to 0 and
        // the V offset (t*0.7) is 0.7. V moves more slowly than U.
        float t = age * 0.004f;
        VertexConsumer consumer = buffer.getBuffer(RenderType.energySwirl(GeckoPowerbondAuraLayer.SWIRL, t % 1.0f, (t * 0.7f) % 1.0f));
        int rgb = PowerbondAssets.auraColor(e.definition());
        // Unpacks the 0xRRGGBB role colour and repacks it with alpha 150. For 0x4FA8FF this gives
        // red 79, green 168 and blue 255.
        int color = FastColor.ARGB32.color(150, (rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255);
        pose.pushPose();
        // Scaling by 1.5% around the model origin makes the shell sit just outside the body
        // instead of overlapping its surface. The push/pop pair keeps this scale from leaking into
        // later layers.
        pose.scale(1.015f, 1.015f, 1.015f);
        getParentModel().renderToBuffer(pose, consumer, LightTexture.FULL_BRIGHT, LivingEntityRenderer.getOverlayCoords(e, 0.0f), color);
        pose.popPose();
    }
}
