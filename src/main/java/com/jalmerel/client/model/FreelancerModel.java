/*
 * Builds and animates a humanoid model with a lance and shield, for any living entity. Each frame,
 * setupAnim resets every part, then picks one AnimationMode. It takes that mode from a one-shot
 * override set by forceAnimation, or else from entity state checked in a fixed priority order. It
 * works out a playback time in seconds, samples the keyframe animation looked up by that mode's
 * id, and finally adds head look rotation. createBodyLayer builds the part tree, and the
 * constructor looks up the names "root", "body", "upper_body" and "head" in that tree, so the two
 * must stay in step.
 */
package com.jalmerel.client.model;

import com.jalmerel.entity.TitanEntity;

import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.KeyframeAnimations;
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.UseAnim;
import net.neoforged.neoforge.client.entity.animation.json.AnimationHolder;

import org.joml.Vector3f;

/**
 * Generic over LivingEntity, so it can render any living entity. Only TitanEntity instances get
 * the recall, summon and action branches; every other entity falls through to the hurt, block,
 * attack and movement checks.
 */
public final class FreelancerModel<T extends LivingEntity> extends HierarchicalModel<T> {
    /**
     * Layer id with path "freelancer" in the "huntik" namespace and layer name "main". The part
     * baked for this layer must come from createBodyLayer, because the constructor walks child
     * names that only that definition creates.
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
        ResourceLocation.fromNamespaceAndPath("huntik", "freelancer"), "main");

    /**
     * Holds the "root" child rather than the baked top-level part. root() returns it, so
     * rendering, getAllParts and keyframe bone lookup all work on this subtree, and animation bone
     * names must exist beneath it.
     */
    private final ModelPart root;
    /**
     * Head part cached once so setupAnim can add look rotation without walking the tree every
     * frame.
     */
    private final ModelPart head;
    /**
     * Scratch vector passed to every KeyframeAnimations.animate call, so no new vector is
     * allocated per frame.
     */
    private final Vector3f animationVectorCache = new Vector3f();
    /**
     * One-shot override; null means setupAnim chooses the mode from entity state. setupAnim clears
     * it on every call, whether or not it was set.
     */
    private AnimationMode forcedMode;
    /**
     * Playback time used only together with forcedMode. A stale value stays here, but it is
     * ignored once forcedMode is null.
     */
    private float forcedSeconds;

    /**
     * Walks root → body → upper_body → head by name. Vanilla getChild throws when a name is
     * absent, so renaming any of these parts in createBodyLayer breaks construction.
     */
    public FreelancerModel(ModelPart bakedRoot) {
        this.root = bakedRoot.getChild("root");
        this.head = root.getChild("body").getChild("upper_body").getChild("head");
    }

    @Override
    public ModelPart root() {
        return root;
    }

    /**
     * Overrides the mode and time for the next setupAnim call only. To hold a pose across frames,
     * call it before each setupAnim. A forced WALK is still sped up by 1.2 further down.
     */
    public void forceAnimation(AnimationMode mode, float seconds) {
        this.forcedMode = mode;
        this.forcedSeconds = seconds;
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Keyframe animation and the head look both add onto the current pose. Without this reset,
        // rotations and offsets would pile up from one frame to the next.
        root().getAllParts().forEach(ModelPart::resetPose);
        AnimationMode mode = forcedMode;
        float seconds = forcedSeconds;
        // Clearing the override right after reading it is what makes forceAnimation one-shot.
        forcedMode = null;
        // Branches are checked in priority order and the first match wins: recall, summon, Titan
        // action, hurt, item block, attack, movement, idle.
        if (mode == null) {
            // Default clock is entity age: for example, 30 ticks / 20 gives 1.5 s. Non-looping
            // animations therefore sit at whatever frame the entity's age reaches, unless a branch
            // below resets the clock.
            seconds = ageInTicks / 20.0F;
            // Recall beats every other state, even during the first 8 ticks or an active action.
            if (entity instanceof TitanEntity titan && titan.isRecalling()) {
                mode = AnimationMode.RECALL;
                // Time is measured from the recall start tick. For example, age 110 with start 100
                // gives 10 / 20 = 0.5 s. Math.max pins it to 0 if the start tick is ahead of
                // ageInTicks.
                seconds = Math.max(0.0F, ageInTicks - titan.clientRecallStartTick()) / 20.0F;
            } else if (entity instanceof TitanEntity && entity.tickCount < 8) {
                // Summon covers tickCount 0 to 7. Seconds keeps the age-based value here, so the
                // clip plays from about the entity's first tick.
                mode = AnimationMode.SUMMON;
            } else if (entity instanceof TitanEntity actionTitan
                && actionTitan.freelancerAction() != TitanEntity.FreelancerAction.IDLE) {
                // Action clips restart at each action's start tick, measured the same way as
                // recall: age 47 with start 40 gives 0.35 s.
                seconds = Math.max(0.0F, ageInTicks - actionTitan.clientActionStartTick()) / 20.0F;
                // LANCE_THRUST, SHIELD_DEFENSE and CHARGE reuse the attack, block and run clips.
                // Any other non-IDLE action falls back to IDLE, still timed from the action start.
                mode = switch (actionTitan.freelancerAction()) {
                    case LANCE_THRUST -> AnimationMode.ATTACK;
                    case SHIELD_DEFENSE -> AnimationMode.BLOCK;
                    case CHARGE -> AnimationMode.RUN;
                    default -> AnimationMode.IDLE;
                };
            } else if (entity.hurtTime > 0) {
                mode = AnimationMode.HURT;
            } else if (entity.isUsingItem() && entity.getUseItem().getUseAnimation() == UseAnim.BLOCK) {
                mode = AnimationMode.BLOCK;
            } else if (attackTime > 0.0F) {
                mode = AnimationMode.ATTACK;
            } else if (limbSwingAmount > 0.08F) {
                mode = entity.isSprinting() ? AnimationMode.RUN : AnimationMode.WALK;
            } else {
                mode = AnimationMode.IDLE;
            }
        }
        // Walking plays 1.2 times faster: 2.0 s of elapsed time samples the clip at 2.4 s. This
        // also applies to a forced WALK.
        if (mode == AnimationMode.WALK) {
            seconds *= 1.2F;
        }

        // Resolves the clip for the chosen mode through the id built in animation(mode); every
        // enum value needs a matching animation resource.
        AnimationDefinition definition = animation(mode).get();
        // Seconds become whole milliseconds for sampling, e.g. 1.5 s → 1500 ms, truncated by the
        // long cast. A scale of 1.0 applies keyframe values unchanged, and the definition's own
        // looping flag decides whether time wraps.
        KeyframeAnimations.animate(this, definition, (long)(seconds * 1000.0F), 1.0F, animationVectorCache);
        // Head look is added on top of the animated head for every mode except SUMMON and RECALL,
        // so those two clips play without the entity's look direction.
        if (mode != AnimationMode.SUMMON && mode != AnimationMode.RECALL) {
            // netHeadYaw and headPitch arrive in degrees; DEG_TO_RAD converts them because
            // ModelPart rotations are in radians, e.g. 90° → about 1.5708.
            head.yRot += netHeadYaw * Mth.DEG_TO_RAD;
            head.xRot += headPitch * Mth.DEG_TO_RAD;
        }
    }

    /**
     * Builds the id "huntik:freelancer/<path>" and asks the model for the matching
     * AnimationHolder; the returned holder's get() supplies the definition.
     */
    private AnimationHolder animation(AnimationMode mode) {
        return getAnimation(
            ResourceLocation.fromNamespaceAndPath("huntik", "freelancer/" + mode.path)
        );
    }

    /**
     * Each constant's path is the last id segment of its animation resource, so renaming a path
     * means renaming the resource too.
     */
    public enum AnimationMode {
        IDLE("idle"),
        WALK("walk"),
        RUN("run"),
        ATTACK("attack"),
        BLOCK("block"),
        HURT("hurt"),
        SUMMON("summon"),
        RECALL("recall");

        private final String path;

        AnimationMode(String path) {
            this.path = path;
        }
    }

    /**
     * Pivot offsets are in model pixels relative to the parent, and rotations are in radians.
     * Child names only need to be unique under one parent, which is why box_0 and cube_1 repeat
     * across limbs.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition meshRoot = mesh.getRoot();
        // The root pivot sits at y 24 and body and legs rise 26 above it. Every other part hangs
        // below this node, so root-level animation moves the whole figure.
        PartDefinition part_root = meshRoot.addOrReplaceChild("root", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 24.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        PartDefinition part_body = part_root.addOrReplaceChild("body", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, -26.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // Parts named box_N carry geometry at PartPose.ZERO, fixed to their parent. Parts named
        // cube_N are empty pivots that only add a rotation for their box.
        part_body.addOrReplaceChild("box_0", CubeListBuilder.create().texOffs(0, 54).mirror(false).addBox(-4.0F, -9.0F, -3.75F, 8.0F, 9.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.ZERO);

        // A deformation of 0.2 grows each face outward by 0.2, so this band draws just outside the
        // torso box_0 it overlaps, instead of z-fighting with it.
        part_body.addOrReplaceChild("box_1", CubeListBuilder.create().texOffs(60, 0).mirror(false).addBox(-4.0F, -5.5F, -3.75F, 8.0F, 2.0F, 8.0F, new CubeDeformation(0.2F)), PartPose.ZERO);

        part_body.addOrReplaceChild("box_2", CubeListBuilder.create().texOffs(54, 24).mirror(false).addBox(-2.0F, -6.5F, -4.75F, 4.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.ZERO);

        // upper_body is a child of body, so both arms and the head follow torso motion. It is also
        // the second link in the path the constructor walks.
        PartDefinition part_upper_body = part_body.addOrReplaceChild("upper_body", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, -9.0F, 4.25F, 0.0F, 0.0F, 0.0F));

        part_upper_body.addOrReplaceChild("box_0", CubeListBuilder.create().texOffs(0, 0).mirror(false).addBox(-8.0F, -10.0F, -11.0F, 16.0F, 10.0F, 14.0F, new CubeDeformation(0.0F)), PartPose.ZERO);

        // Tilted 0.392699 rad (22.5°) on X around its pivot; its box_1 inherits that tilt.
        PartDefinition part_upper_body_cube_1 = part_upper_body.addOrReplaceChild("cube_1", CubeListBuilder.create(), PartPose.offsetAndRotation(3.0F, -5.25F, -8.0F, 0.392699F, 0.0F, 0.0F));

        part_upper_body_cube_1.addOrReplaceChild("box_1", CubeListBuilder.create().texOffs(0, 38).mirror(false).addBox(-10.0F, -5.0F, 0.0F, 14.0F, 5.0F, 11.0F, new CubeDeformation(0.0F)), PartPose.ZERO);

        // The arms mirror each other at x = ±8 on upper_body, but their geometry differs: this
        // left arm ends in the shield, the right arm in the spear.
        PartDefinition part_left_arm = part_upper_body.addOrReplaceChild("left_arm", CubeListBuilder.create(), PartPose.offsetAndRotation(8.0F, -7.0F, -4.25F, 0.0F, 0.0F, 0.0F));

        part_left_arm.addOrReplaceChild("box_0", CubeListBuilder.create().texOffs(60, 10).mirror(false).addBox(0.0F, -2.0F, -2.75F, 6.0F, 6.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.ZERO);

        // The two pivots cube_1 and cube_2 tilt 0.087266 rad (5°) on Z; the right arm uses
        // +0.087266 for the mirrored tilt.
        PartDefinition part_left_arm_cube_1 = part_left_arm.addOrReplaceChild("cube_1", CubeListBuilder.create(), PartPose.offsetAndRotation(3.0F, 3.0F, 0.25F, 0.0F, 0.0F, -0.087266F));

        part_left_arm_cube_1.addOrReplaceChild("box_1", CubeListBuilder.create().texOffs(80, 30).mirror(false).addBox(-3.25F, -1.0F, -3.25F, 6.5F, 2.0F, 6.5F, new CubeDeformation(0.0F)), PartPose.ZERO);

        PartDefinition part_left_arm_cube_2 = part_left_arm.addOrReplaceChild("cube_2", CubeListBuilder.create(), PartPose.offsetAndRotation(3.5F, 1.0F, 0.25F, 0.0F, 0.0F, -0.087266F));

        part_left_arm_cube_2.addOrReplaceChild("box_2", CubeListBuilder.create().texOffs(80, 30).mirror(false).addBox(-3.5F, -1.0F, -3.25F, 6.75F, 2.0F, 6.5F, new CubeDeformation(0.1F)), PartPose.ZERO);

        part_left_arm.addOrReplaceChild("box_3", CubeListBuilder.create().texOffs(64, 55).mirror(false).addBox(1.0F, 4.0F, -1.75F, 4.0F, 9.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.ZERO);

        // Each joint pivot in the chain arm → elbow → hand → shield carries its children, so
        // rotating the elbow moves the hand and shield with it.
        PartDefinition part_left_elbow = part_left_arm.addOrReplaceChild("left_elbow", CubeListBuilder.create(), PartPose.offsetAndRotation(3.0F, 13.0F, 1.75F, 0.0F, 0.0F, 0.0F));

        part_left_elbow.addOrReplaceChild("box_0", CubeListBuilder.create().texOffs(0, 71).mirror(false).addBox(-1.5F, 0.0F, -3.0F, 3.0F, 9.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.ZERO);

        PartDefinition part_left_hand = part_left_elbow.addOrReplaceChild("left_hand", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 8.0F, -1.5F, 0.0F, 0.0F, 0.0F));

        part_left_hand.addOrReplaceChild("box_0", CubeListBuilder.create().texOffs(0, 83).mirror(false).addBox(-2.0F, 0.0F, -2.0F, 4.0F, 5.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.ZERO);

        // The shield pivot sits at the hand's edge (x 2) and its boxes reach from z -24 to z 27,
        // so hand rotation swings the whole plate.
        PartDefinition part_shield = part_left_hand.addOrReplaceChild("shield", CubeListBuilder.create(), PartPose.offsetAndRotation(2.0F, 0.0F, -0.25F, 0.0F, 0.0F, 0.0F));

        part_shield.addOrReplaceChild("box_0", CubeListBuilder.create().texOffs(9, 78).mirror(false).addBox(0.0F, -10.0F, -19.0F, 2.0F, 18.0F, 30.0F, new CubeDeformation(0.0F)), PartPose.ZERO);

        part_shield.addOrReplaceChild("box_1", CubeListBuilder.create().texOffs(73, 77).mirror(false).addBox(2.0F, -8.0F, -17.0F, 1.0F, 14.0F, 26.0F, new CubeDeformation(0.0F)), PartPose.ZERO);

        part_shield.addOrReplaceChild("box_2", CubeListBuilder.create().texOffs(101, 89).mirror(false).addBox(3.0F, -4.0F, -8.0F, 2.0F, 6.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.ZERO);

        part_shield.addOrReplaceChild("box_3", CubeListBuilder.create().texOffs(101, 71).mirror(false).addBox(3.0F, -5.0F, -9.0F, 1.0F, 8.0F, 10.0F, new CubeDeformation(0.0F)), PartPose.ZERO);

        part_shield.addOrReplaceChild("box_4", CubeListBuilder.create().texOffs(87, 117).mirror(false).addBox(0.0F, -6.0F, 11.0F, 2.0F, 10.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.ZERO);

        part_shield.addOrReplaceChild("box_5", CubeListBuilder.create().texOffs(107, 117).mirror(false).addBox(0.0F, -4.0F, 19.0F, 2.0F, 6.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.ZERO);

        part_shield.addOrReplaceChild("box_6", CubeListBuilder.create().texOffs(73, 117).mirror(false).addBox(0.0F, -8.0F, -24.0F, 2.0F, 14.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.ZERO);

        // mirror(true) on the right-side boxes flips their UVs, so they can reuse or mirror
        // left-side texture regions, such as texOffs 64,55 for the forearm.
        PartDefinition part_right_arm = part_upper_body.addOrReplaceChild("right_arm", CubeListBuilder.create(), PartPose.offsetAndRotation(-8.0F, -7.0F, -4.25F, 0.0F, 0.0F, 0.0F));

        part_right_arm.addOrReplaceChild("box_0", CubeListBuilder.create().texOffs(82, 38).mirror(true).addBox(-8.0F, -3.0F, -2.75F, 8.0F, 8.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.ZERO);

        PartDefinition part_right_arm_cube_1 = part_right_arm.addOrReplaceChild("cube_1", CubeListBuilder.create(), PartPose.offsetAndRotation(-4.0F, 5.0F, 0.25F, 0.0F, 0.0F, 0.087266F));

        part_right_arm_cube_1.addOrReplaceChild("box_1", CubeListBuilder.create().texOffs(80, 52).mirror(true).addBox(-4.25F, -1.0F, -3.25F, 8.5F, 2.0F, 6.5F, new CubeDeformation(0.0F)), PartPose.ZERO);

        PartDefinition part_right_arm_cube_2 = part_right_arm.addOrReplaceChild("cube_2", CubeListBuilder.create(), PartPose.offsetAndRotation(-4.0F, 2.0F, 0.25F, 0.0F, 0.0F, 0.087266F));

        part_right_arm_cube_2.addOrReplaceChild("box_2", CubeListBuilder.create().texOffs(80, 60).mirror(true).addBox(-4.5F, -1.0F, -3.25F, 9.0F, 2.0F, 6.5F, new CubeDeformation(0.0F)), PartPose.ZERO);

        // A third stacked plate; it is inflated by 0.2 like the other outer bands.
        PartDefinition part_right_arm_cube_3 = part_right_arm.addOrReplaceChild("cube_3", CubeListBuilder.create(), PartPose.offsetAndRotation(-4.0F, -1.0F, 0.25F, 0.0F, 0.0F, 0.087266F));

        part_right_arm_cube_3.addOrReplaceChild("box_3", CubeListBuilder.create().texOffs(80, 68).mirror(true).addBox(-4.25F, -2.0F, -3.25F, 8.5F, 3.0F, 6.5F, new CubeDeformation(0.2F)), PartPose.ZERO);

        part_right_arm.addOrReplaceChild("box_4", CubeListBuilder.create().texOffs(64, 55).mirror(true).addBox(-5.0F, 4.0F, -1.75F, 4.0F, 9.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.ZERO);

        PartDefinition part_right_elbow = part_right_arm.addOrReplaceChild("right_elbow", CubeListBuilder.create(), PartPose.offsetAndRotation(-3.0F, 13.0F, 2.25F, 0.0F, 0.0F, 0.0F));

        part_right_elbow.addOrReplaceChild("box_0", CubeListBuilder.create().texOffs(19, 80).mirror(true).addBox(-2.5F, 0.0F, -4.5F, 5.0F, 9.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.ZERO);

        PartDefinition part_right_hand = part_right_elbow.addOrReplaceChild("right_hand", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 8.0F, -2.0F, 0.0F, 0.0F, 0.0F));

        part_right_hand.addOrReplaceChild("box_0", CubeListBuilder.create().texOffs(0, 92).mirror(true).addBox(-3.0F, 0.0F, -3.0F, 6.0F, 6.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.ZERO);

        // The spear pivot is 3 pixels down the hand. The shaft and head run along negative z to a
        // tip at -48, so hand pitch aims the lance.
        PartDefinition part_spear = part_right_hand.addOrReplaceChild("spear", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 3.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        part_spear.addOrReplaceChild("box_0", CubeListBuilder.create().texOffs(0, 126).mirror(true).addBox(-1.5F, -1.5F, -8.0F, 3.0F, 3.0F, 21.0F, new CubeDeformation(0.0F)), PartPose.ZERO);

        part_spear.addOrReplaceChild("box_1", CubeListBuilder.create().texOffs(48, 136).mirror(true).addBox(-7.0F, -7.0F, -14.0F, 14.0F, 14.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.ZERO);

        part_spear.addOrReplaceChild("box_2", CubeListBuilder.create().texOffs(88, 135).mirror(true).addBox(-5.0F, -5.0F, -25.0F, 10.0F, 10.0F, 11.0F, new CubeDeformation(0.0F)), PartPose.ZERO);

        part_spear.addOrReplaceChild("box_3", CubeListBuilder.create().texOffs(0, 150).mirror(true).addBox(-3.0F, -3.0F, -34.0F, 6.0F, 6.0F, 9.0F, new CubeDeformation(0.0F)), PartPose.ZERO);

        part_spear.addOrReplaceChild("box_4", CubeListBuilder.create().texOffs(30, 150).mirror(true).addBox(-1.5F, -1.5F, -42.0F, 3.0F, 3.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.ZERO);

        part_spear.addOrReplaceChild("box_5", CubeListBuilder.create().texOffs(52, 156).mirror(true).addBox(-0.75F, -0.75F, -48.0F, 1.5F, 1.5F, 6.0F, new CubeDeformation(0.0F)), PartPose.ZERO);

        part_spear.addOrReplaceChild("box_6", CubeListBuilder.create().texOffs(27, 126).mirror(true).addBox(-2.5F, -2.5F, 12.0F, 5.0F, 5.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.ZERO);

        // The name "head" must stay exactly this, under upper_body, because the constructor looks
        // it up to drive look rotation.
        PartDefinition part_head = part_upper_body.addOrReplaceChild("head", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, -10.0F, -5.0F, 0.0F, 0.0F, 0.0F));

        part_head.addOrReplaceChild("box_0", CubeListBuilder.create().texOffs(50, 38).mirror(false).addBox(-4.0F, -9.0F, -4.0F, 8.0F, 9.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.ZERO);

        PartDefinition part_head_cube_1 = part_head.addOrReplaceChild("cube_1", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, -7.75F, 3.5F, 0.1309F, 0.0F, 0.0F));

        part_head_cube_1.addOrReplaceChild("box_1", CubeListBuilder.create().texOffs(64, 77).mirror(false).addBox(-5.0F, -1.0F, -0.5F, 10.0F, 7.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.ZERO);

        // cube_2 and cube_3 sit at x ±5 with opposite Y and Z tilts of 0.1309 rad (7.5°), splaying
        // the two side flaps symmetrically.
        PartDefinition part_head_cube_2 = part_head.addOrReplaceChild("cube_2", CubeListBuilder.create(), PartPose.offsetAndRotation(5.0F, -8.25F, -1.0F, 0.0F, 0.1309F, -0.1309F));

        part_head_cube_2.addOrReplaceChild("box_2", CubeListBuilder.create().texOffs(80, 14).mirror(false).addBox(-1.0F, 0.0F, -4.0F, 1.0F, 8.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.ZERO);

        PartDefinition part_head_cube_3 = part_head.addOrReplaceChild("cube_3", CubeListBuilder.create(), PartPose.offsetAndRotation(-5.0F, -8.25F, -1.0F, 0.0F, -0.1309F, 0.1309F));

        part_head_cube_3.addOrReplaceChild("box_3", CubeListBuilder.create().texOffs(80, 14).mirror(true).addBox(0.0F, 0.0F, -4.0F, 1.0F, 8.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.ZERO);

        part_head.addOrReplaceChild("box_4", CubeListBuilder.create().texOffs(32, 55).mirror(false).addBox(-4.0F, -10.0F, -4.0F, 8.0F, 2.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.ZERO);

        part_head.addOrReplaceChild("box_5", CubeListBuilder.create().texOffs(0, 24).mirror(false).addBox(-6.0F, -9.0F, -6.0F, 12.0F, 1.0F, 12.0F, new CubeDeformation(0.0F)), PartPose.ZERO);

        // Legs hang from root instead of body, so torso animations do not drag the legs; they
        // share the body's pivot height of -26.
        PartDefinition part_left_leg = part_root.addOrReplaceChild("left_leg", CubeListBuilder.create(), PartPose.offsetAndRotation(2.0F, -26.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        part_left_leg.addOrReplaceChild("box_0", CubeListBuilder.create().texOffs(64, 22).mirror(false).addBox(-2.0F, 0.0F, -1.75F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.ZERO);

        PartDefinition part_left_leg_cube_1 = part_left_leg.addOrReplaceChild("cube_1", CubeListBuilder.create(), PartPose.offsetAndRotation(0.75F, -0.5F, 0.25F, 0.0F, 0.0F, -0.1309F));

        part_left_leg_cube_1.addOrReplaceChild("box_1", CubeListBuilder.create().texOffs(12, 71).mirror(false).addBox(-1.0F, 0.5F, -2.0F, 2.0F, 6.0F, 4.0F, new CubeDeformation(0.2F)), PartPose.ZERO);

        // Each knee pivot is 12 pixels below its hip, and each foot pivot 12 below its knee, so
        // leg chains bend at these points.
        PartDefinition part_left_knee = part_left_leg.addOrReplaceChild("left_knee", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 12.0F, -1.25F, 0.0F, 0.0F, 0.0F));

        part_left_knee.addOrReplaceChild("box_0", CubeListBuilder.create().texOffs(24, 73).mirror(false).addBox(-2.0F, -3.0F, -1.0F, 4.0F, 6.0F, 1.0F, new CubeDeformation(0.1F)), PartPose.ZERO);

        part_left_knee.addOrReplaceChild("box_1", CubeListBuilder.create().texOffs(52, 65).mirror(false).addBox(-1.5F, 0.0F, 0.0F, 3.0F, 12.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.ZERO);

        PartDefinition part_left_knee_cube_2 = part_left_knee.addOrReplaceChild("cube_2", CubeListBuilder.create(), PartPose.offsetAndRotation(1.5F, 12.0F, 3.0F, 0.0F, 0.392699F, 0.0F));

        // A box with zero width on X is a flat plane, textured on both faces; cube_2 and cube_3
        // turn their planes ±22.5° to form a fan.
        part_left_knee_cube_2.addOrReplaceChild("box_2", CubeListBuilder.create().texOffs(64, 63).mirror(false).addBox(0.0F, -4.0F, 0.0F, 0.0F, 4.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.ZERO);

        PartDefinition part_left_knee_cube_3 = part_left_knee.addOrReplaceChild("cube_3", CubeListBuilder.create(), PartPose.offsetAndRotation(-1.5F, 12.0F, 3.0F, 0.0F, -0.392699F, 0.0F));

        part_left_knee_cube_3.addOrReplaceChild("box_3", CubeListBuilder.create().texOffs(64, 63).mirror(true).addBox(0.0F, -4.0F, 0.0F, 0.0F, 4.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.ZERO);

        PartDefinition part_left_foot = part_left_knee.addOrReplaceChild("left_foot", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 12.0F, 1.25F, 0.0F, 0.0F, 0.0F));

        part_left_foot.addOrReplaceChild("box_0", CubeListBuilder.create().texOffs(34, 73).mirror(false).addBox(-1.0F, 0.0F, -6.75F, 2.0F, 2.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.ZERO);

        part_left_foot.addOrReplaceChild("box_1", CubeListBuilder.create().texOffs(32, 65).mirror(false).addBox(-2.0F, 0.0F, -3.75F, 4.0F, 2.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.ZERO);

        // This right leg copies the left leg's boxes with mirrored UVs and negated x offsets and
        // rotations.
        PartDefinition part_right_leg = part_root.addOrReplaceChild("right_leg", CubeListBuilder.create(), PartPose.offsetAndRotation(-2.0F, -26.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        part_right_leg.addOrReplaceChild("box_0", CubeListBuilder.create().texOffs(64, 22).mirror(true).addBox(-2.0F, 0.0F, -1.75F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.ZERO);

        PartDefinition part_right_leg_cube_1 = part_right_leg.addOrReplaceChild("cube_1", CubeListBuilder.create(), PartPose.offsetAndRotation(-0.75F, -0.5F, 0.25F, 0.0F, 0.0F, 0.1309F));

        part_right_leg_cube_1.addOrReplaceChild("box_1", CubeListBuilder.create().texOffs(12, 71).mirror(true).addBox(-1.0F, 0.5F, -2.0F, 2.0F, 6.0F, 4.0F, new CubeDeformation(0.2F)), PartPose.ZERO);

        PartDefinition part_right_knee = part_right_leg.addOrReplaceChild("right_knee", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 12.0F, -1.25F, 0.0F, 0.0F, 0.0F));

        part_right_knee.addOrReplaceChild("box_0", CubeListBuilder.create().texOffs(24, 73).mirror(true).addBox(-2.0F, -3.0F, -1.0F, 4.0F, 6.0F, 1.0F, new CubeDeformation(0.1F)), PartPose.ZERO);

        part_right_knee.addOrReplaceChild("box_1", CubeListBuilder.create().texOffs(52, 65).mirror(true).addBox(-1.5F, 0.0F, 0.0F, 3.0F, 12.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.ZERO);

        PartDefinition part_right_knee_cube_2 = part_right_knee.addOrReplaceChild("cube_2", CubeListBuilder.create(), PartPose.offsetAndRotation(-1.5F, 12.0F, 3.0F, 0.0F, -0.392699F, 0.0F));

        part_right_knee_cube_2.addOrReplaceChild("box_2", CubeListBuilder.create().texOffs(64, 63).mirror(true).addBox(0.0F, -4.0F, 0.0F, 0.0F, 4.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.ZERO);

        PartDefinition part_right_knee_cube_3 = part_right_knee.addOrReplaceChild("cube_3", CubeListBuilder.create(), PartPose.offsetAndRotation(1.5F, 12.0F, 3.0F, 0.0F, 0.392699F, 0.0F));

        part_right_knee_cube_3.addOrReplaceChild("box_3", CubeListBuilder.create().texOffs(64, 63).mirror(false).addBox(0.0F, -4.0F, 0.0F, 0.0F, 4.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.ZERO);

        PartDefinition part_right_foot = part_right_knee.addOrReplaceChild("right_foot", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 12.0F, 1.25F, 0.0F, 0.0F, 0.0F));

        part_right_foot.addOrReplaceChild("box_0", CubeListBuilder.create().texOffs(34, 73).mirror(true).addBox(-1.0F, 0.0F, -6.75F, 2.0F, 2.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.ZERO);

        part_right_foot.addOrReplaceChild("box_1", CubeListBuilder.create().texOffs(32, 65).mirror(true).addBox(-2.0F, 0.0F, -3.75F, 4.0F, 2.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.ZERO);

        // Texture size is 256×256, so every texOffs region above must fit inside it, e.g. the
        // spear parts at v 150–156.
        return LayerDefinition.create(mesh, 256, 256);
    }
}
