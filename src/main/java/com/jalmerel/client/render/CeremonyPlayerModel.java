package com.jalmerel.client.render;

import com.jalmerel.npc.SeekerNpcEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

/**
 * Eases the NPC's arms and head toward three ceremony poses, weighted by the
 * entity's ceremony weights, on top of the regular player animation.
 */
public class CeremonyPlayerModel extends PlayerModel<SeekerNpcEntity> {
    public CeremonyPlayerModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    @Override
    public void setupAnim(SeekerNpcEntity entity, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        // The fractional part of ageInTicks is the partial tick.
        float t = Mth.clamp(ageInTicks - entity.tickCount, 0F, 1F);
        float salute = entity.ceremonyWeight(1, t);
        float prayer = entity.ceremonyWeight(2, t);
        float raised = entity.ceremonyWeight(3, t);
        // Near-zero total weight leaves the vanilla pose untouched, including the sleeve copies
        // below.
        if (salute + prayer + raised < 0.001F) return;

        float settle = Mth.sin(ageInTicks * 0.08F) * 0.025F;
        // Salute and raised poses share the same raised, inward-swept arm pose.
        float guardedSalute = Mth.clamp(salute + raised, 0F, 1F);
        pose(rightArm, guardedSalute, -0.42F + settle, -0.42F, 0.00F);
        pose(leftArm, guardedSalute, -0.42F + settle, 0.42F, 0.00F);

        // Applied after the salute blend, so prayer lerps from the already adjusted rotations; the
        // order of these calls sets the mix.
        pose(rightArm, prayer, -0.88F + settle, -0.78F, 0.22F);
        pose(leftArm, prayer, -0.08F, 0.08F, -0.06F);
        head.xRot = Mth.lerp(salute, head.xRot, 0.05F);
        head.xRot = Mth.lerp(prayer, head.xRot, 0.24F);
        head.xRot = Mth.lerp(raised, head.xRot, 0.55F);

        // Overlay parts copy the final rotations, or the hat and sleeves lag behind the posed head
        // and arms.
        hat.copyFrom(head);
        rightSleeve.copyFrom(rightArm);
        leftSleeve.copyFrom(leftArm);
    }

    private static void pose(ModelPart part, float weight, float x, float y, float z) {
        // Zero weight skips the call; weights above 1 are not clamped here and would extrapolate
        // past the target.
        if (weight <= 0F) return;
        part.xRot = Mth.lerp(weight, part.xRot, x);
        part.yRot = Mth.lerp(weight, part.yRot, y);
        part.zRot = Mth.lerp(weight, part.zRot, z);
    }
}
