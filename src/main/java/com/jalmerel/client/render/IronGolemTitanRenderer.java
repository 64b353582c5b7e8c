/*
 * Renders a golem titan with vanilla's iron golem geometry and texture, plus the recall glow and
 * powerbond aura layers. Recall state from TitanRecallRenderState scales, lifts and can hide the
 * body. Unlike the imported-titan renderer, it applies no per-definition scale and keeps a fixed
 * 0.7 shadow.
 */
package com.jalmerel.client.render;

import com.jalmerel.client.model.IronGolemTitanModel;
import com.jalmerel.entity.TitanEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

/** Golem uses vanilla's iron golem body model and texture. */
public final class IronGolemTitanRenderer extends MobRenderer<TitanEntity, IronGolemTitanModel> {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.withDefaultNamespace("textures/entity/iron_golem/iron_golem.png");

    public IronGolemTitanRenderer(EntityRendererProvider.Context context) {
        super(context, new IronGolemTitanModel(context.bakeLayer(ModelLayers.IRON_GOLEM)), 0.7F);
        this.addLayer(new TitanRecallGlowLayer<>(this));
        this.addLayer(new PowerbondAuraLayer<>(this));
    }

    @Override
    protected void scale(TitanEntity entity, PoseStack poseStack, float partialTickTime) {
        float widthScale = TitanRecallRenderState.modelScale(entity, partialTickTime);
        float heightScale = TitanRecallRenderState.modelHeightScale(entity, partialTickTime);
        // X and Z share the width factor so the body narrows evenly; Y takes the height factor.
        poseStack.scale(widthScale, heightScale, widthScale);
        TitanRecallRenderState.applyLift(entity, poseStack, partialTickTime);
    }

    @Override
    protected boolean isBodyVisible(TitanEntity entity) {
        // The body is drawn only when both the base check and the recall state allow it.
        return super.isBodyVisible(entity) && TitanRecallRenderState.isBodyVisible(entity);
    }

    @Override
    public ResourceLocation getTextureLocation(TitanEntity entity) {
        // The vanilla texture is the base that PowerbondAssets.texture receives.
        return PowerbondAssets.texture(entity, TEXTURE);
    }
}
