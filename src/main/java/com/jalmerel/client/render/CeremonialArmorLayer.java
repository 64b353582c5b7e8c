/*
 * Armor layer for Seeker NPCs built from the player's inner and outer armor models. It draws worn
 * armor only when the NPC is Sophie and has at least one ceremonial piece on; otherwise it draws
 * nothing at all.
 */
package com.jalmerel.client.render;

import com.jalmerel.artifact.solomon.SolomonRaiment;
import com.jalmerel.npc.SeekerNpcEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;

/** Renders armor on Sophie only while she wears at least one ceremonial piece. */
public final class CeremonialArmorLayer extends HumanoidArmorLayer<
        SeekerNpcEntity,
        PlayerModel<SeekerNpcEntity>,
        HumanoidArmorModel<SeekerNpcEntity>> {

    /**
     * Bakes the standard player armor layers so the armor fits the player-shaped model.
     */
    public CeremonialArmorLayer(
            RenderLayerParent<SeekerNpcEntity, PlayerModel<SeekerNpcEntity>> parent,
            EntityRendererProvider.Context context) {
        super(parent,
                new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
                new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)),
                context.getModelManager());
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource bufferSource, int packedLight,
                       SeekerNpcEntity entity, float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // When either check fails, no armor is drawn for this entity, including non-ceremonial
        // pieces.
        if (entity.isSophie() && SolomonRaiment.wearsAnyCeremonialPiece(entity)) {
            super.render(pose, bufferSource, packedLight, entity, limbSwing, limbSwingAmount,
                    partialTick, ageInTicks, netHeadYaw, headPitch);
        }
    }
}
