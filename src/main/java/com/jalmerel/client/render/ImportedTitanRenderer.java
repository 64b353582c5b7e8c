/*
 * Draws a titan whose body model is baked from the definition's layer, or built by AnubianLayer
 * for ANUBIAN. Each renderer instance is tied to one TitanDefinition, which fixes its model,
 * texture, render scale and shadow size. TitanRecallRenderState supplies the recall scaling, lift
 * and body visibility. While limited invisibility is active the titan is drawn only for its owner,
 * and for that owner the base visibility check is bypassed.
 */
package com.jalmerel.client.render;

import com.jalmerel.client.model.AnubianLayer;
import com.jalmerel.client.model.ImportedTitanLayers;
import com.jalmerel.client.model.ImportedTitanModel;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.titan.TitanDefinition;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

/** Renderer for Titans with imported body geometry. */
public final class ImportedTitanRenderer extends MobRenderer<TitanEntity, ImportedTitanModel> {
    private final TitanDefinition definition;
    private final ResourceLocation textureLocation;

    public ImportedTitanRenderer(EntityRendererProvider.Context ctx, TitanDefinition definition) {
        // The shadow radius is 0.7 × entity width clamped to 0.35–2.4, e.g. width 1.0 gives 0.7
        // and width 5.0 gives 2.4.
        super(ctx, new ImportedTitanModel(modelRoot(ctx, definition), definition),
                Math.max(0.35F, Math.min(2.4F, definition.entityWidth() * 0.7F)));
        this.definition = definition;
        // The texture path comes from the definition id, under textures/entity/titan/.
        this.textureLocation = ResourceLocation.fromNamespaceAndPath("huntik",
                "textures/entity/titan/" + definition.id() + ".png");
        this.addLayer(new TitanRecallGlowLayer<>(this));
        this.addLayer(new PowerbondAuraLayer<>(this));
        // Only the ANTEDELUVIAN definition gets the rage sword layer, which is handed the base
        // texture.
        if (definition == TitanDefinition.ANTEDELUVIAN) {
            this.addLayer(new AntedeluvianRageSwordLayer(this, textureLocation));
        }
    }

    private static ModelPart modelRoot(
            EntityRendererProvider.Context ctx, TitanDefinition definition) {
        // ANUBIAN builds its geometry directly instead of baking a registered layer.
        if (definition == TitanDefinition.ANUBIAN) {
            return AnubianLayer.createModel();
        }
        return ctx.bakeLayer(ImportedTitanLayers.layer(definition));
    }

    @Override
    protected void scale(TitanEntity entity, PoseStack poseStack, float partialTickTime) {
        // The width factor goes on X and Z and the height factor on Y, each multiplied by the
        // definition's renderScale; applyLift runs afterwards on the already scaled pose.
        float entityScale = definition.renderScale();
        float widthScale = TitanRecallRenderState.modelScale(entity, partialTickTime);
        float heightScale = TitanRecallRenderState.modelHeightScale(entity, partialTickTime);
        poseStack.scale(entityScale * widthScale, entityScale * heightScale, entityScale * widthScale);
        TitanRecallRenderState.applyLift(entity, poseStack, partialTickTime);
    }

    @Override
    public void render(TitanEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Anyone but the owner sees nothing at all, layers included, while limited invisibility is
        // active.
        if (entity.isLimitedInvisibilityActive() && !isOwnedByLocalPlayer(entity)) {
            return;
        }
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    protected boolean isBodyVisible(TitanEntity entity) {
        // Vaporeal hides the body regardless of owner or recall state.
        if (entity.isVaporealActive()) {
            return false;
        }
        // The owner's view skips the base visibility check, so only the recall state decides
        // whether they see the body.
        if (entity.isLimitedInvisibilityActive() && isOwnedByLocalPlayer(entity)) {
            return TitanRecallRenderState.isBodyVisible(entity);
        }
        return super.isBodyVisible(entity) && TitanRecallRenderState.isBodyVisible(entity);
    }

    /**
     * False when there is no local player or the titan has no owner.
     */
    private static boolean isOwnedByLocalPlayer(TitanEntity entity) {
        return Minecraft.getInstance().player != null
                && entity.getOwnerUUID() != null
                && entity.getOwnerUUID().equals(Minecraft.getInstance().player.getUUID());
    }

    @Override
    public ResourceLocation getTextureLocation(TitanEntity entity) {
        return PowerbondAssets.texture(entity, textureLocation);
    }


    /**
     * Zero flip degrees keeps the dying body from tipping over sideways.
     */
    @Override
    protected float getFlipDegrees(TitanEntity entity) {
        return 0.0F;
    }
}
