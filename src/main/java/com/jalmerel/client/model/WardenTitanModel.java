/*
 * Animates a warden-shaped Titan procedurally each frame. After a pose reset, it sets the head
 * from the look angles, adds an idle bob, a walk cycle, a tendril flap and a melee swing, most of
 * them by adding to earlier values. The constructor requires a fixed part tree: bone holds body
 * and legs, body holds head and arms, and head holds the tendrils.
 */
package com.jalmerel.client.model;

import com.jalmerel.entity.TitanEntity;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

/** Warden-shaped Titan model with animated tendrils. */
public final class WardenTitanModel extends HierarchicalModel<TitanEntity> {
    private final ModelPart root, body, head, rightTendril, leftTendril;
    private final ModelPart leftLeg, rightLeg, leftArm, rightArm;
    public WardenTitanModel(ModelPart root) {
        this.root = root; ModelPart bone = root.getChild("bone");
        body = bone.getChild("body"); head = body.getChild("head");
        rightTendril = head.getChild("right_tendril"); leftTendril = head.getChild("left_tendril");
        leftLeg = bone.getChild("left_leg"); rightLeg = bone.getChild("right_leg");
        leftArm = body.getChild("left_arm"); rightArm = body.getChild("right_arm");
    }
    public ModelPart root() { return root; }
    @Override public void setupAnim(TitanEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // The reset must come first because the lines below add to rotations with +=, which would
        // pile up across frames otherwise.
        ModelParts.resetAll(root); head.xRot = headPitch * Mth.DEG_TO_RAD; head.yRot = netHeadYaw * Mth.DEG_TO_RAD;
        // Idle bob on head and body.
        float idleBob = ageInTicks * 0.1F; head.zRot += 0.06F * Mth.cos(idleBob); head.xRot += 0.06F * Mth.sin(idleBob);
        body.zRot += 0.025F * Mth.sin(idleBob); body.xRot += 0.025F * Mth.cos(idleBob);
        // The amount reaches its 0.5 cap once limbSwingAmount is 1/6 or more, and the bob is
        // capped further at 0.35.
        float amount = Math.min(0.5F, 3.0F * limbSwingAmount); float phase = limbSwing * 0.8662F;
        float cos = Mth.cos(phase), sin = Mth.sin(phase); float bobAmount = Math.min(0.35F, amount);
        head.zRot += 0.3F * sin * amount; head.xRot += 1.2F * Mth.cos(phase + (float)Math.PI / 2.0F) * bobAmount;
        body.zRot += 0.1F * sin * amount; body.xRot += cos * bobAmount;
        // The legs are half a cycle apart; the head term above uses cos(phase + π/2), which equals
        // -sin(phase).
        leftLeg.xRot = cos * amount; rightLeg.xRot = Mth.cos(phase + (float)Math.PI) * amount;
        // The arms follow cos and sin, so they are a quarter cycle apart rather than mirrored.
        leftArm.xRot = -0.8F * cos * amount; rightArm.xRot = -0.8F * sin * amount;
        // The tendrils flap in opposite directions with an amplitude of 0.1π, about 0.31 radians.
        float tendril = Mth.cos(ageInTicks * 2.25F) * (float)Math.PI * 0.1F; leftTendril.xRot = tendril; rightTendril.xRot = -tendril;
        // Procedural arm swing over the first 18 ticks of a melee action.
        if (!entity.isRecalling() && entity.titanAction() == TitanEntity.TitanAction.MELEE) {
            // For example, an action starting at tick 100 and read at age 109 gives 0.5, where sin
            // reaches 1 for the full 1.65 arm swing. From tick 18 onward the clamp holds the
            // progress at 1, so the swing ends even if MELEE continues.
            float progress = Math.min(1.0F, Math.max(0, ageInTicks - entity.clientActionStartTick()) / 18.0F);
            float swing = Mth.sin(progress * (float)Math.PI); leftArm.xRot -= swing * 1.65F; rightArm.xRot -= swing * 1.65F; body.xRot += swing * 0.18F;
        }
    }
}
