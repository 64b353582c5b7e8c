package com.jalmerel.client;

import com.jalmerel.item.SpearOfVladItem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

/** Client-side poses for the spear of Vlad. */
public final class SpearOfVladClient {
    private SpearOfVladClient() {
    }

    /** Thrust curve: short pull back, fast jab, slow recovery. */
    static float thrust(float progress) {
        if (progress <= 0.0f) {
            return 0.0f;
        }
        if (progress < 0.2f) {
            return 0.15f * (progress / 0.2f);
        }
        if (progress < 0.45f) {
            return Mth.lerp((progress - 0.2f) / 0.25f, 0.15f, -0.5f);
        }
        // The slow recovery covers the last 0.55 of the swing, e.g. 0.725 gives -0.25.
        return -0.5f * (1.0f - (progress - 0.45f) / 0.55f);
    }

    public static IClientItemExtensions itemExtensions() {
        return new IClientItemExtensions() {
            @Override
            public boolean applyForgeHandTransform(PoseStack poseStack, LocalPlayer player,
                                                   HumanoidArm arm, ItemStack stack, float partialTick,
                                                   float equipProcess, float swingProcess) {
                int side = arm == HumanoidArm.RIGHT ? 1 : -1;
                float thrust = thrust(swingProcess);
                // The side sign mirrors the offset for the left arm; the equip progress lowers the
                // spear up to 0.6 units.
                poseStack.translate(side * 0.56f, -0.52f + equipProcess * -0.6f, -0.72f);
                poseStack.translate(0.0f, thrust * 0.12f, thrust * 0.9f);
                // True replaces the default hand transform entirely.
                return true;
            }
        };
    }

    /** Third-person hold: overrides the base arm pose when the spear is in the main hand and not in use. */
    public static void applyPose(HumanoidModel<?> model, LivingEntity entity) {
        boolean mainArmRight = entity.getMainArm() == HumanoidArm.RIGHT;
        // The pose applies only to the main hand while no item is in use, so use poses take
        // priority.
        if (!(entity.getMainHandItem().getItem() instanceof SpearOfVladItem) || entity.isUsingItem()) {
            return;
        }
        ModelPart arm = mainArmRight ? model.rightArm : model.leftArm;
        ModelPart offArm = mainArmRight ? model.leftArm : model.rightArm;
        int side = mainArmRight ? 1 : -1;
        float lunge = model.attackTime;
        // Forward jab with a short pull-back while the attack animation runs; 0 at rest, so the
        // arm lines below give the still hold pose.
        float thrust = thrust(lunge);
        if (lunge > 0.0f) {
            // Cuts body twist to a quarter during the jab so the thrust stays aimed forward.
            model.body.yRot *= 0.25f;
        }
        arm.x = side * -5.0f;
        arm.xRot = -0.35f + thrust * 0.6f;
        arm.yRot = side * -0.1f;
        arm.zRot = side * 0.05f;
        arm.z = thrust * 7.0f;
        // Only an empty off hand is posed, so a held item keeps its own pose.
        if (entity.getOffhandItem().isEmpty()) {
            // A free off arm follows the spear arm, raised a little higher.
            offArm.xRot = arm.xRot - 0.45f;
            offArm.yRot = side * 0.55f;
            offArm.zRot = 0.0f;
            offArm.z = arm.z - 1.0f;
        }
    }
}
