/*
 * Draws the Freelancer titan with its model and a 1.3 shadow radius, adding a recall-glow layer
 * and a powerbond aura layer. Its scale multiplies the definition's render scale by the recall
 * animation factors, visibility also needs the recall state to allow it, and the texture is chosen
 * by PowerbondAssets.
 */
package com.jalmerel.client.render;

import com.jalmerel.client.model.FreelancerModel;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.titan.TitanDefinition;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

/** Renderer for the Freelancer titan. */
public final class FreelancerTitanRenderer
        extends MobRenderer<TitanEntity, FreelancerModel<TitanEntity>> {

    public static final ResourceLocation TEXTURE = ResourceLocation
            .fromNamespaceAndPath("huntik",
                    "textures/entity/titan/freelancer.png");

    public FreelancerTitanRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new FreelancerModel<>(
                ctx.bakeLayer(FreelancerModel.LAYER_LOCATION)), 1.3F);
        // Layers are added in this order, recall glow then aura.
        addLayer(new TitanRecallGlowLayer<>(this));
        addLayer(new PowerbondAuraLayer<>(this));
    }

    @Override
    protected void scale(TitanEntity entity, PoseStack poseStack,
                         float partialTickTime) {
        // X and z share one animation factor, while y takes a separate height factor, each
        // multiplied by the render scale. applyLift runs after the scale, so anything it adds to
        // the pose works in the scaled frame.
        float anim = TitanRecallRenderState.modelScale(entity, partialTickTime);
        float s = TitanDefinition.FREELANCER.renderScale();
        poseStack.scale(s * anim,
                s * TitanRecallRenderState.modelHeightScale(
                        entity, partialTickTime),
                s * anim);
        TitanRecallRenderState.applyLift(entity, poseStack, partialTickTime);
    }

    @Override
    protected boolean isBodyVisible(TitanEntity entity) {
        // Both the vanilla visibility check and the recall state must pass for the body to be
        // drawn.
        return super.isBodyVisible(entity)
                && TitanRecallRenderState.isBodyVisible(entity);
    }

    @Override
    public ResourceLocation getTextureLocation(TitanEntity entity) {
        // The Freelancer TEXTURE is passed to PowerbondAssets.texture, which returns the texture
        // actually bound.
        return PowerbondAssets.texture(entity, TEXTURE);
    }
}
