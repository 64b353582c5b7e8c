package com.jalmerel.client;

import com.jalmerel.item.ArmorforgeShieldItem;
import com.jalmerel.network.SpellAuraPayload;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.ItemAbilities;

/**
 * Draws the Armorforge overlay on any held shield that is not an Armorforge shield
 * while the entity has an active (not fading) spell aura of type 5.
 *
 * <p>Only the overlay is drawn here, never a shield model: the entity's own held
 * shield is already rendered, and the overlay is placed on its face using the
 * same hand transform.
 */
public final class ArmorforgeShieldLayer<T extends LivingEntity, M extends EntityModel<T> & ArmedModel>
        extends RenderLayer<T, M> {

    public ArmorforgeShieldLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                       T entity, float limbSwing, float limbSwingAmount, float partialTick,
                       float ageInTicks, float netHeadYaw, float headPitch) {
        // Aura type 5 drives this overlay; an aura that has started fading (fadeStart >= 0) draws
        // nothing, so the overlay disappears at once instead of fading out.
        var aura = SpellAuraClient.aura(SpellAuraPayload.ARMORFORGE, entity);
        if (aura == null || aura.fadeStart >= 0) {
            return;
        }
        // Each hand is checked on its own, so a shield in either hand, or in both, gets the
        // overlay.
        draw(poseStack, buffers, entity, entity.getMainHandItem(), entity.getMainArm(), partialTick);
        draw(poseStack, buffers, entity, entity.getOffhandItem(), entity.getMainArm().getOpposite(), partialTick);
    }

    private void draw(PoseStack poseStack, MultiBufferSource buffers, T entity,
                      ItemStack held, HumanoidArm arm, float partialTick) {
        // Only an item that can block as a shield (and isn't an Armorforge shield) gets the overlay.
        if (held.isEmpty() || held.getItem() instanceof ArmorforgeShieldItem
                || !held.canPerformAction(ItemAbilities.SHIELD_BLOCK)) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        boolean left = arm == HumanoidArm.LEFT;

        poseStack.pushPose();
        // These steps follow the held-item transform order; changing it would move the overlay
        // away from the shield the entity is already holding.
        getParentModel().translateToHand(arm, poseStack);
        poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F));
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
        // Offset from the hand to the item's grip, as vanilla's held-item layer does.
        poseStack.translate(left ? -1.0F / 16.0F : 1.0F / 16.0F, 0.125F, -0.625F);

        // The item's own third-person transform is used, so the overlay follows whatever display
        // settings the held shield's model defines.
        mc.getItemRenderer()
                .getModel(held, entity.level(), entity, entity.getId())
                .applyTransform(left ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                        : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, poseStack, left);
        // Moves the origin from the centre of the item's 0..1 block space to its corner.
        poseStack.translate(-0.5F, -0.5F, -0.5F);
        // Flip Y and Z into the overlay model's frame.
        poseStack.scale(1.0F, -1.0F, -1.0F);

        float time = SpellAuraClient.clock() + partialTick;
        // Activation is simply 1 while blocking and 0 otherwise, with no blend between the two.
        ArmorforgeShieldModel.renderOverlayOnVanilla(poseStack, buffers, time, entity.isBlocking() ? 1.0F : 0.0F,
                SpellAuraClient.forgeFlash(entity, time));
        poseStack.popPose();
    }
}
