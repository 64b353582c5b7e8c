/*
 * Draws a TitanEntity with the vanilla warden model layer and texture, plus two extra layers added
 * in the constructor (recall glow and powerbond aura). Each frame, the scale hook asks
 * TitanRecallRenderState for a width factor, a separate height factor and a lift. Body visibility
 * is also gated by that state. The texture is resolved through PowerbondAssets, which is given the
 * warden texture.
 */
package com.jalmerel.client.render;

import com.jalmerel.client.model.WardenTitanModel;
import com.jalmerel.entity.TitanEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public final class WardenTitanRenderer extends MobRenderer<TitanEntity, WardenTitanModel> {
  private static final ResourceLocation TEXTURE =
      ResourceLocation.withDefaultNamespace("textures/entity/warden/warden.png");

  public WardenTitanRenderer(EntityRendererProvider.Context context) {
    // The third argument, 0.9F, is the shadow radius in blocks.
    super(context, new WardenTitanModel(context.bakeLayer(ModelLayers.WARDEN)), 0.9F);
    addLayer(new TitanRecallGlowLayer<>(this));
    addLayer(new PowerbondAuraLayer<>(this));
  }

  @Override
  protected void scale(TitanEntity entity, PoseStack stack, float partialTick) {
    float scale = TitanRecallRenderState.modelScale(entity, partialTick);
    // The width factor is applied to both X and Z and the height factor to Y alone, so the model
    // can stretch vertically without widening.
    stack.scale(scale, TitanRecallRenderState.modelHeightScale(entity, partialTick), scale);
    TitanRecallRenderState.applyLift(entity, stack, partialTick);
  }

  @Override
  protected boolean isBodyVisible(TitanEntity entity) {
    // Both the usual invisibility check and the recall state must allow the body to be drawn;
    // either one can hide it.
    return super.isBodyVisible(entity) && TitanRecallRenderState.isBodyVisible(entity);
  }

  @Override
  public ResourceLocation getTextureLocation(TitanEntity entity) {
    return PowerbondAssets.texture(entity, TEXTURE);
  }
}
