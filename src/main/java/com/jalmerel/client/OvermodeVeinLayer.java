/*
 * A render layer that reads OvermodeForm.progress, turns it with a sine pulse into an alpha, and
 * redraws six base parts with a translucent emissive texture at that alpha. Part scales are
 * multiplied and then put back, so any bulk OvermodeForm set for this frame carries into the
 * overlay and survives it.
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

// Draws a pulsing, full-bright emissive texture pass over the main model
// parts while the overmode form is active, fading with its progress.
public final class OvermodeVeinLayer<T extends LivingEntity, M extends HumanoidModel<T>>
        extends RenderLayer<T, M> {

    public OvermodeVeinLayer(RenderLayerParent<T, M> renderer) {
        super(renderer);
    }

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("huntik", "textures/spell/overmode_form.png");
    /**
     * Packed light at full block and sky level, so the veins ignore world lighting.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;

    @Override
    public void render(PoseStack ps, MultiBufferSource buffers, int light, T le,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        float p = OvermodeForm.progress(le, partialTick);
        // At or below 0.02 the alpha would be at most 5 of 255, so the pass is skipped.
        if (p <= 0.02f) return;
        // Invisible entities get no veins either.
        if (le.isInvisible()) return;
        // The pulse swings between 0.56 and 1.0, one cycle about every 35 ticks.
        float pulse = 0.78f + 0.22f * Mth.sin(ageInTicks * 0.18f);
        // Example: p 0.5 with pulse 1.0 gives (int) 127.5 = 127.
        int alpha = Mth.clamp((int) (p * pulse * 255f), 0, 255);
        // Alpha fills the top byte while RGB stays white, leaving the texture colours untinted.
        int col = (alpha << 24) | 0xFFFFFF;
        VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucentEmissive(TEXTURE));
        M m = getParentModel();
        // Render each part 2% larger so the overlay sits just above the skin,
        // then restore the part's scale.
        for (ModelPart part : new ModelPart[]{
                m.head, m.body, m.rightArm, m.leftArm, m.rightLeg, m.leftLeg }) {
            float sx = part.xScale, sy = part.yScale, sz = part.zScale;
            part.xScale = sx * 1.02f; part.yScale = sy * 1.02f; part.zScale = sz * 1.02f;
            part.render(ps, vc, FULL_BRIGHT, OverlayTexture.NO_OVERLAY, col);
            part.xScale = sx; part.yScale = sy; part.zScale = sz;
        }
    }
}
