/*
 * Draws the Holotome item for each display context by posing a PoseStack and passing it to
 * HolotomeJsonModel.render. The model is centred in the item's unit cube, then rotated and scaled
 * for the context. It is then shifted back so its origin sits off the pivot. The push and pop keep
 * all these transforms from leaking to the caller.
 */
package com.jalmerel.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Renders the Holotome item through its JSON model, posed per display context. */
public final class HolotomeItemRenderer extends BlockEntityWithoutLevelRenderer {
    public HolotomeItemRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack,
                             MultiBufferSource buffers, int packedLight, int packedOverlay) {
        poseStack.pushPose();
        // Rotation and scaling pivot about the cube's centre. On the ground the pivot sits lower,
        // at 0.20 instead of 0.50.
        poseStack.translate(0.5F, displayContext == ItemDisplayContext.GROUND ? 0.20F : 0.50F, 0.5F);
        switch (displayContext) {
            case GUI -> {
                poseStack.mulPose(Axis.XP.rotationDegrees(30.0F));
                poseStack.mulPose(Axis.YP.rotationDegrees(225.0F));
                poseStack.scale(0.65F, 0.65F, 0.65F);
            }
            case FIRST_PERSON_RIGHT_HAND, FIRST_PERSON_LEFT_HAND -> {
                poseStack.mulPose(Axis.XP.rotationDegrees(15.0F));
                // The left hand turns 135° instead of 225°, a 90° difference between the two
                // hands.
                poseStack.mulPose(Axis.YP.rotationDegrees(displayContext == ItemDisplayContext.FIRST_PERSON_LEFT_HAND ? 135.0F : 225.0F));
                poseStack.scale(0.55F, 0.55F, 0.55F);
            }
            case THIRD_PERSON_RIGHT_HAND, THIRD_PERSON_LEFT_HAND -> {
                poseStack.mulPose(Axis.XP.rotationDegrees(65.0F));
                // Third person uses a steeper 65° tilt and a smaller scale than first person, with
                // the same 135°/225° hand split.
                poseStack.mulPose(Axis.YP.rotationDegrees(displayContext == ItemDisplayContext.THIRD_PERSON_LEFT_HAND ? 135.0F : 225.0F));
                poseStack.scale(0.40F, 0.40F, 0.40F);
            }
            case GROUND -> poseStack.scale(0.45F, 0.45F, 0.45F);
            case FIXED -> {
                poseStack.mulPose(Axis.XP.rotationDegrees(25.0F));
                poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
                poseStack.scale(0.65F, 0.65F, 0.65F);
            }
            // Contexts not listed, such as the head slot, get the GUI scale without any rotation.
            default -> poseStack.scale(0.65F, 0.65F, 0.65F);
        }
        // This shift runs in the rotated, scaled frame. With the 0.65 scale it moves the model
        // 0.325 blocks on both of its X and Z axes and 0.2275 down.
        poseStack.translate(-0.5F, -0.35F, -0.5F);
        HolotomeJsonModel.render(poseStack, buffers, packedLight, packedOverlay);
        poseStack.popPose();
    }
}
