/*
 * Defines the fog monster's mesh and poses its head and arms each frame. createBodyLayer builds a
 * legless body under a root pivot, with the head and both arms as children of the body, and the
 * constructor looks those parts up by the same names. setupAnim turns the head to the look angles
 * and swings the arms on a slow timer.
 */
package com.jalmerel.client.model;

import com.jalmerel.entity.FogMonsterEntity;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The fog monster: a hooded head over a tapering body with two long arms and no legs; the arms
 * sway slowly and the body drifts, so the ghost never holds still.
 */
public final class FogMonsterModel extends HierarchicalModel<FogMonsterEntity> {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("huntik", "fog_monster"), "main");

    private final ModelPart root;
    private final ModelPart head;
    private final ModelPart rightArm;
    private final ModelPart leftArm;

    public FogMonsterModel(ModelPart bakedRoot) {
        this.root = bakedRoot.getChild("root");
        ModelPart body = root.getChild("body");
        this.head = body.getChild("head");
        this.rightArm = body.getChild("right_arm");
        this.leftArm = body.getChild("left_arm");
    }

    @Override
    public ModelPart root() {
        return root;
    }

    /** The part names must match those read in the constructor. */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition meshRoot = mesh.getRoot();
        // 24 is ground level in model space, where y grows downward; the body pivot at -22 below
        // sits 22 units above it.
        PartDefinition root = meshRoot.addOrReplaceChild("root", CubeListBuilder.create(), PartPose.offset(0.0F, 24.0F, 0.0F));
        // The upper box rises 14 from the body pivot; the lower box hangs 10 below it, shrunk by
        // 0.5 on each side, and ends about 12 units above the ground, so the body narrows and
        // floats.
        PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(0, 16).addBox(-5.0F, -14.0F, -3.0F, 10.0F, 14.0F, 6.0F, new CubeDeformation(0.0F))
                .texOffs(0, 36).addBox(-4.0F, 0.0F, -2.5F, 8.0F, 10.0F, 5.0F, new CubeDeformation(-0.5F)),
                PartPose.offset(0.0F, -22.0F, 0.0F));
        body.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, new CubeDeformation(0.5F)),
                PartPose.offset(0.0F, -14.0F, 0.0F));
        // Arm pivots sit at the shoulders, one unit below the top of the body; both arms use the
        // texture at 32,0, the left one mirrored.
        body.addOrReplaceChild("right_arm", CubeListBuilder.create()
                .texOffs(32, 0).addBox(-2.0F, 0.0F, -1.5F, 3.0F, 20.0F, 3.0F, new CubeDeformation(0.0F)),
                PartPose.offset(-6.0F, -13.0F, 0.0F));
        body.addOrReplaceChild("left_arm", CubeListBuilder.create()
                .texOffs(32, 0).mirror().addBox(-1.0F, 0.0F, -1.5F, 3.0F, 20.0F, 3.0F, new CubeDeformation(0.0F)),
                PartPose.offset(6.0F, -13.0F, 0.0F));
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public void setupAnim(FogMonsterEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        ModelParts.resetAll(root);
        // The look angles arrive in degrees, while part rotations take radians.
        head.yRot = netHeadYaw * Mth.DEG_TO_RAD;
        head.xRot = headPitch * Mth.DEG_TO_RAD;
        // The arms hang forward a little and sway out of step with each other.
        float sway = Mth.sin(ageInTicks * 0.07F) * 0.12F;
        // sway peaks at 0.12 radians and repeats about every 90 ticks; at that peak the right arm
        // sits at -0.13 and the left at -0.37.
        rightArm.xRot = -0.25F + sway;
        leftArm.xRot = -0.25F - sway;
        // Each arm is tilted outward by the same small angle.
        rightArm.zRot = 0.08F;
        leftArm.zRot = -0.08F;
    }
}
