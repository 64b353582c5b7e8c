/*
 * Seeker NPC layer that redraws the body and both arms with the cloak texture, but only for the
 * three Thor kinds. Each part is scaled up just for its own draw and then restored, so the base
 * model and later layers are unchanged.
 */
package com.jalmerel.client.render;

import com.jalmerel.npc.SeekerNpcEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;

/**
 * The cloak of the Thor NPCs (elder, guardians and suit), drawn as a slightly enlarged body and
 * arm pass with the cloak texture; other seekers draw nothing here.
 */
public final class ThorCloakLayer extends RenderLayer<SeekerNpcEntity, PlayerModel<SeekerNpcEntity>> {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("huntik", "textures/entity/seeker/thor_cloak.png");

    public ThorCloakLayer(RenderLayerParent<SeekerNpcEntity, PlayerModel<SeekerNpcEntity>> renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffers, int packedLight, SeekerNpcEntity seeker,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        if (seeker.isInvisible() || !(seeker.isThorElder() || seeker.isThorGuardian() || seeker.isThorSuit())) return;
        // Cutout without back-face culling, so the inside of the cloak shows where the enlarged
        // shell is open.
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
        // Passing 0 as the white-flash progress still lets the hurt tint reach the cloak.
        int overlay = LivingEntityRenderer.getOverlayCoords(seeker, 0.0F);
        PlayerModel<SeekerNpcEntity> m = getParentModel();
        // Head and legs are left out, so the cloak covers only the torso and arms.
        for (ModelPart part : new ModelPart[]{ m.body, m.rightArm, m.leftArm }) {
            // The original scales are saved first. Without the restore, each frame would compound,
            // for example 1.08 to the tenth power is about 2.16 after ten frames.
            float sx = part.xScale, sy = part.yScale, sz = part.zScale;
            // Depth grows most (12%), width 8% and height 4%, so the shell stands off the front
            // and back more than it lengthens.
            part.xScale = sx * 1.08f; part.yScale = sy * 1.04f; part.zScale = sz * 1.12f;
            part.render(poseStack, vc, packedLight, overlay);
            part.xScale = sx; part.yScale = sy; part.zScale = sz;
        }
    }
}
