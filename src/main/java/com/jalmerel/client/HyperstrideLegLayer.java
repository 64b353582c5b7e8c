/*
 * Adds an emissive overlay to a humanoid model's legs while HyperstrideClient reports the entity
 * active, pulsing its alpha with the walk cycle. Each leg part is briefly scaled up, drawn with
 * the overlay texture, then restored.
 */
package com.jalmerel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

// Draws a pulsing, full-bright emissive pass over the legs while Hyperstride is active on the
// entity, in the same way OvermodeVeinLayer draws its veins.
public final class HyperstrideLegLayer<T extends LivingEntity, M extends HumanoidModel<T>>
        extends RenderLayer<T, M> {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("huntik", "textures/spell/hyperstride_legs.png");
    /**
     * Packed light with block and sky light both at their maximum, so the overlay ignores the
     * world's lighting.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;

    public HyperstrideLegLayer(RenderLayerParent<T, M> renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack ps, MultiBufferSource buffers, int light, T le,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        if (le.isInvisible() || !HyperstrideClient.isActive(le.getId())) return;
        // Brighter while running: the pulse follows the stride.
        float pulse = 0.6f + 0.4f * Mth.abs(Mth.sin(limbSwing * 0.6662f));
        // pulse runs from 0.6 at rest to 1.0 at the peak of the stride, so alpha runs from 153 to
        // 255; 0.6662 is the humanoid leg swing rate.
        int alpha = Mth.clamp((int) (pulse * 255f), 0, 255);
        int col = (alpha << 24) | 0xFFFFFF;
        VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucentEmissive(TEXTURE));
        M m = getParentModel();
        for (ModelPart part : new ModelPart[]{ m.rightLeg, m.leftLeg }) {
            float sx = part.xScale, sy = part.yScale, sz = part.zScale;
            // Two percent larger so the overlay sits just outside the leg's own surface.
            part.xScale = sx * 1.02f; part.yScale = sy * 1.02f; part.zScale = sz * 1.02f;
            part.render(ps, vc, FULL_BRIGHT, OverlayTexture.NO_OVERLAY, col);
            // The scales are put back because these parts belong to the parent model, which other
            // layers and later frames also draw.
            part.xScale = sx; part.yScale = sy; part.zScale = sz;
        }
    }
}
