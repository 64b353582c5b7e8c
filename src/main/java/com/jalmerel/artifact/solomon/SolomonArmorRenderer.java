/*
 * Animates the raiment's cloth on the wearer's GeckoLib armor model each frame. create wraps a
 * model location in a Cloth renderer. Before each bone is drawn, renderRecursively calls
 * animateCloth, which overwrites the X/Z rotation of cloth bones listed in its switch. Those
 * rotations are derived from the current leg, arm and head bone rotations, the limb swing phase
 * and amount, and entity tick time. Because every value is set absolutely rather than added,
 * nothing carries over from one frame to the next.
 */
package com.jalmerel.artifact.solomon;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.DefaultedItemGeoModel;
import software.bernie.geckolib.renderer.GeoArmorRenderer;

/**
 * Solomon Raiment renderer with procedural cloth motion: skirt, drape, sash, hem, sleeve and jewellery
 * bones are rotated each frame from the wearer's limb swing, the current limb poses and a slow idle breeze.
 */
public final class SolomonArmorRenderer {

    private SolomonArmorRenderer() {}

    /** Registered for the raiment. */
    static Object create(ResourceLocation model) {
        return new Cloth(model);
    }

    /**
     * Sets the rotation of the cloth bones in {@code renderRecursively}, before each bone is drawn,
     * choosing the motion by bone name.
     */
    static final class Cloth extends GeoArmorRenderer<SolomonRaimentItem> {
        static final float SKIRT_FOLLOW = 0.7f;

        Cloth(ResourceLocation model) {
            super(new DefaultedItemGeoModel(model));
        }

        @Override
        public void renderRecursively(PoseStack poseStack, SolomonRaimentItem animatable, GeoBone bone,
                                      RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                                      boolean isReRender, float partialTick, int packedLight, int packedOverlay,
                                      int colour) {
            // This runs before the super call so the bone is drawn with the rotation set this
            // frame.
            animateCloth(bone);
            super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender,
                    partialTick, packedLight, packedOverlay, colour);
        }

        private void animateCloth(GeoBone bone) {
            String n = bone.getName();
            // The prefix filter is broader than the switch below. A matching name that is not a
            // listed case passes here but keeps whatever rotation it already had.
            boolean cloth = n.startsWith("skirt_") || n.startsWith("rear_drape_")
                    || n.equals("sash_tails") || n.startsWith("earring_")
                    || n.startsWith("armband_drop_") || n.startsWith("vest_hem_")
                    || n.startsWith("sleeve_hang_");
            if (!cloth) return;

            // Armor stands and non-living holders render the cloth still; riding, sleeping,
            // gliding and swimming flatten the swinging pieces.
            Entity e = currentEntity;
            // A null entity also counts as still, because instanceof is false on null.
            boolean still = !(e instanceof LivingEntity) || e instanceof ArmorStand;
            boolean flattened = (e instanceof LivingEntity le)
                    && (e.isPassenger() || le.isSleeping() || le.isFallFlying() || le.isVisuallySwimming());
            float time = e == null ? 0f : e.tickCount + partialTick;
            // When still, both walk and sway are zero, so only the limb-derived terms below can
            // move a bone.
            float walk = still ? 0f : Mth.clamp(limbSwingAmount, 0f, 1f);   // walk speed
            float gaitPhase = limbSwing * 0.6662f;                           // gait phase
            float sway = still ? 0f : 1f;                                    // idle breeze, none when still
            switch (n) {
                case "skirt_r", "skirt_l" -> {
                    GeoBone leg = n.endsWith("_r") ? rightLeg : leftLeg;   // the leg on the same side
                    // Skirts copy 0.3 of the same-side leg's rotation, negated. For example, a leg
                    // rotX of 0.5 gives a skirt rotX of -0.15. When flattened, follow is 0 and the
                    // skirt rests at zero.
                    float follow = !flattened && leg != null ? 0.3f : 0f;
                    bone.setRotX(leg == null ? 0f : -follow * leg.getRotX());
                    bone.setRotZ(leg == null ? 0f : -follow * leg.getRotZ());
                }
                case "sash_tails" -> {
                    // Worked example: at walk 1, with both sines at 0 and sway 1, front = 0.22 +
                    // 0.02 = 0.24.
                    float front = walk * (0.22f + 0.08f * Mth.sin(gaitPhase * 2f)) + sway * 0.02f * (1f + Mth.sin(time * 0.06f));
                    bone.setRotX(flattened ? 0f : front);
                    bone.setRotZ(flattened ? 0f : sway * 0.04f * Mth.sin(time * 0.045f) + walk * 0.06f * Mth.sin(gaitPhase));
                }
                case "rear_drape_r", "rear_drape_l" -> {
                    // The left drape is offset by 1.3 in phase, so the two sides do not swing in
                    // unison.
                    float front = walk * (0.2f + 0.06f * Mth.sin(gaitPhase * 2f + (n.endsWith("_r") ? 0f : 1.3f)))
                            + sway * 0.015f * (1f + Mth.sin(time * 0.05f + 0.7f));
                    // This is negated, so the drapes swing opposite to the sash for the same front
                    // value.
                    bone.setRotX(flattened ? 0f : -front);
                }
                case "earring_r", "earring_l" -> {
                    GeoBone head = this.head;                          // hangs against the head pitch
                    // The earring counter-rotates against head pitch, capped to ±1. For example, a
                    // head rotX of 0.4 gives a droop of -0.4.
                    float droop = head == null ? 0f : Mth.clamp(-head.getRotX(), -1f, 1f);
                    bone.setRotX(droop + walk * 0.12f * Mth.sin(gaitPhase * 2f));
                    bone.setRotZ(sway * 0.06f * Mth.sin(time * 0.09f + (n.endsWith("_r") ? 0f : 1.6f)));
                }
                case "armband_drop_r", "armband_drop_l" -> {
                    GeoBone arm = n.endsWith("_r") ? rightArm : leftArm;
                    // The clamp caps the counter-rotation at ±1.3, so a raised arm cannot flip the
                    // band past that.
                    float droop = arm == null ? 0f : Mth.clamp(-arm.getRotX(), -1.3f, 1.3f);
                    bone.setRotX(droop + walk * 0.10f * Mth.sin(gaitPhase * 2f + 0.5f));
                    bone.setRotZ(arm == null ? 0f : Mth.clamp(-arm.getRotZ(), -0.8f, 0.8f));
                }
                case "vest_hem_front_r", "vest_hem_front_l" -> {
                    GeoBone leg = n.endsWith("_r") ? rightLeg : leftLeg;   // the hem lifts with the forward leg
                    // Only forward leg swing (positive rotX) lifts the hem; a leg swung back
                    // contributes 0.
                    float lift = leg == null ? 0f : Math.max(0f, leg.getRotX());
                    bone.setRotX(lift + walk * 0.04f * (1f + Mth.sin(gaitPhase * 2f)) + sway * 0.01f * (1f + Mth.sin(time * 0.05f)));
                }
                case "vest_hem_back" -> {
                    // Starting at 0 and taking the minimum keeps drag at or below zero. Legs at
                    // 0.3 and -0.5 give -0.5, while both legs forward give 0.
                    float drag = 0f;                                   // trails the leg swung furthest back
                    if (rightLeg != null) drag = Math.min(drag, rightLeg.getRotX());
                    if (leftLeg != null) drag = Math.min(drag, leftLeg.getRotX());
                    bone.setRotX(drag - walk * 0.06f * (1f + Mth.sin(gaitPhase * 2f + 1f)) - sway * 0.01f * (1f + Mth.sin(time * 0.05f + 1.2f)));
                }
                case "vest_hem_side_r", "vest_hem_side_l" -> {
                    GeoBone leg = n.endsWith("_r") ? rightLeg : leftLeg;   // placket sways with the stride
                    // This follows half the leg pitch with no walk, sway or flattened terms; a leg
                    // rotX of 0.4 gives 0.2.
                    bone.setRotX(leg == null ? 0f : 0.5f * leg.getRotX());
                }
                case "sleeve_hang_r", "sleeve_hang_l" -> {
                    GeoBone arm = n.endsWith("_r") ? rightArm : leftArm; // follows a fraction of the arm
                    // The sleeve takes 0.15 of the clamped, negated arm pitch. An arm rotX of -2.0
                    // clamps to 1.6, which gives 0.24 before the walk term.
                    bone.setRotX(arm == null ? 0f : 0.15f * Mth.clamp(-arm.getRotX(), -1.6f, 1.6f) + walk * 0.03f * Mth.sin(gaitPhase * 2f));
                    bone.setRotZ(arm == null ? 0f : 0.15f * Mth.clamp(-arm.getRotZ(), -1f, 1f));
                }
            }
        }
    }
}
