/*
 * Moves one arm of a humanoid model while an entity is using the sceptre, easing it toward a fixed
 * held-out pose.
 */
package com.jalmerel.client;

import com.jalmerel.item.SceptreOfNefertitiItem;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

/** Held-out-front pose for the sceptre of Nefertiti while it is in use. */
public final class SceptreClient {
    private SceptreClient() {
    }

    public static void applyPose(HumanoidModel<?> model, LivingEntity entity) {
        if (!entity.isUsingItem() || !(entity.getUseItem().getItem() instanceof SceptreOfNefertitiItem)) {
            return;
        }
        // raise grows from 0 to 1 over the first five ticks of use, e.g. 2 ticks gives 0.4; each
        // rotation blends from the arm's current value, so the targets hold fully from the fifth
        // tick on.
        float raise = Mth.clamp(entity.getTicksUsingItem() / 5.0F, 0.0F, 1.0F);
        boolean mainHand = entity.getUsedItemHand() == InteractionHand.MAIN_HAND;
        // The used arm is the right one when the main hand is used with a right main arm, or the
        // off hand with a left one; side mirrors the yaw target for the left arm.
        boolean usingRight = mainHand == (entity.getMainArm() == HumanoidArm.RIGHT);
        ModelPart arm = usingRight ? model.rightArm : model.leftArm;
        float side = usingRight ? 1.0F : -1.0F;
        arm.xRot = Mth.lerp(raise, arm.xRot, -1.15F);
        arm.yRot = Mth.lerp(raise, arm.yRot, -0.12F * side);
        arm.zRot = Mth.lerp(raise, arm.zRot, 0.0F);
    }
}
