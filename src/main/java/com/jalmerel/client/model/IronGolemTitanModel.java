/*
 * Poses an iron-golem-shaped Titan from look angles and walk state alone, with no keyframes and no
 * pose reset. The renderer calls prepareMobModel before setupAnim: prepareMobModel sets the arms,
 * while setupAnim sets the head and legs. Every rotation these methods touch is assigned directly
 * each frame, so nothing carries over between frames.
 */
package com.jalmerel.client.model;

import com.jalmerel.entity.TitanEntity;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

public final class IronGolemTitanModel extends HierarchicalModel<TitanEntity> {
    private final ModelPart root; private final ModelPart head; private final ModelPart rightArm; private final ModelPart leftArm; private final ModelPart rightLeg; private final ModelPart leftLeg;
    public IronGolemTitanModel(ModelPart root) { this.root = root; this.head = root.getChild("head"); this.rightArm = root.getChild("right_arm"); this.leftArm = root.getChild("left_arm"); this.rightLeg = root.getChild("right_leg"); this.leftLeg = root.getChild("left_leg"); }
    public ModelPart root() { return root; }
    @Override public void setupAnim(TitanEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        head.yRot = netHeadYaw * Mth.DEG_TO_RAD; head.xRot = headPitch * Mth.DEG_TO_RAD;
        // The legs share one triangle wave of period 13 with opposite signs, so they swing against
        // each other, and limbSwingAmount scales them to zero at rest.
        rightLeg.xRot = -1.5F * Mth.triangleWave(limbSwing, 13.0F) * limbSwingAmount; leftLeg.xRot = 1.5F * Mth.triangleWave(limbSwing, 13.0F) * limbSwingAmount;
        rightLeg.yRot = 0.0F; leftLeg.yRot = 0.0F;
    }
    @Override public void prepareMobModel(TitanEntity entity, float limbSwing, float limbSwingAmount, float partialTick) {
        float attack = entity.getAttackAnim(partialTick);
        // While attacking, both arms share one rotation of -2.0 plus 1.5 times a wave in [-1, 1],
        // which stays between -3.5 and -0.5; otherwise they swing in opposite directions around a
        // -0.2 tilt.
        if (attack > 0.0F) { rightArm.xRot = -2.0F + 1.5F * Mth.triangleWave(attack * 10.0F, 10.0F); leftArm.xRot = rightArm.xRot; }
        else { rightArm.xRot = (-0.2F + 1.5F * Mth.triangleWave(limbSwing, 13.0F)) * limbSwingAmount; leftArm.xRot = (-0.2F - 1.5F * Mth.triangleWave(limbSwing, 13.0F)) * limbSwingAmount; }
    }
}
