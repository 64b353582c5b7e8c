/*
 * Resolves GeckoLib model, texture and animation locations for one titan kind from its definition
 * id in the huntik namespace. While the entity is powerbonded, it switches to PowerbondAssets
 * geometry and animations, but only if those are reported as loaded. The base animations are then
 * listed as the fallback. Textures go through PowerbondAssets whenever an entity is given. After
 * the animated pose is applied, setCustomAnimations adds clamped look-at rotations to head bones
 * for Freelancer, Medusa, Hearthwarden, Baselaird and Mind Drone. Medusa also hides its gaze beam
 * bone, and every other titan is left as animated.
 */
package com.jalmerel.client.model;

import com.jalmerel.client.render.PowerbondAssets;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.titan.TitanDefinition;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

/**
 * Shared per-titan GeckoLib model+texture+animation resource resolver.
 *
 * <p>Head look-at is applied in {@link #setCustomAnimations}; the rotations
 * are added to the animated pose rather than replacing it.
 */
public final class GeckoTitanModel extends GeoModel<TitanEntity> {
    private final ResourceLocation model;
    private final ResourceLocation texture;
    private final ResourceLocation animations;
    private final TitanDefinition definition;

    public GeckoTitanModel(TitanDefinition definition) {
        this.definition = definition;
        String id = definition.id();
        // With an id of abc this resolves to huntik:geo/entity/titan/abc.geo.json, and the texture
        // and animation paths below follow the same pattern.
        this.model = huntik("geo/entity/titan/" + id + ".geo.json");
        this.texture = huntik("textures/entity/titan/" + id + ".png");
        this.animations = huntik("animations/entity/titan/" + id + ".animation.json");
    }

    @Override
    public ResourceLocation getModelResource(TitanEntity titan) {
        // A null titan always gets the base model.
        if (titan != null && titan.isPowerbonded()) {
            ResourceLocation powerModel = PowerbondAssets.geo(definition);
            // Falls back to the base model when the powerbond geometry is not loaded.
            if (PowerbondAssets.geckoModelLoaded(powerModel)) return powerModel;
        }
        return model;
    }

    @Override
    public ResourceLocation getTextureResource(TitanEntity titan) {
        // A null titan gets the base texture; otherwise PowerbondAssets chooses, given the base
        // texture as its fallback argument.
        return titan == null ? texture : PowerbondAssets.texture(titan, texture);
    }

    @Override
    public ResourceLocation getAnimationResource(TitanEntity titan) {
        if (titan != null && titan.isPowerbonded()) {
            ResourceLocation powerAnims = PowerbondAssets.animations(definition);
            // Falls back to the base animations when the powerbond set is not loaded.
            if (PowerbondAssets.geckoAnimationsLoaded(powerAnims)) return powerAnims;
        }
        return animations;
    }

    /**
     * While powerbonded, the base animations serve as the fallback for the
     * power animations.
     */
    @Override
    public ResourceLocation[] getAnimationResourceFallbacks(TitanEntity titan) {
        // Outside powerbond, the superclass's fallbacks apply.
        return titan != null && titan.isPowerbonded()
                ? new ResourceLocation[] { animations }
                : super.getAnimationResourceFallbacks(titan);
    }

    @Override
    public void setCustomAnimations(TitanEntity titan, long instanceId, AnimationState<TitanEntity> animationState) {
        // Runs the normal animation first, so the look-at rotations below are added on top of the
        // keyframed pose.
        super.setCustomAnimations(titan, instanceId, animationState);
        // Freelancer turns its head toward the look direction.
        if (definition == TitanDefinition.FREELANCER) {
            // Not while recalling or during its first 14 ticks.
            if (titan.isRecalling() || titan.tickCount < 14) {
                return;
            }
            // Without entity model data there is no look direction, so the pose is left as
            // animated.
            EntityModelData modelData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
            if (modelData == null) {
                return;
            }
            // Degrees to radians, roughly pi / 180.
            final float degToRad = 0.017453292f;
            // A yaw of 90 degrees clamps to 70 and adds about 1.22 radians to the head's Y
            // rotation.
            float netHeadYaw = Mth.clamp(modelData.netHeadYaw(), -70.0f, 70.0f);
            float headPitch = Mth.clamp(modelData.headPitch(), -40.0f, 40.0f);
            this.getBone("head").ifPresent(bone -> {
                bone.setRotY(bone.getRotY() + netHeadYaw * degToRad);
                bone.setRotX(bone.getRotX() + headPitch * degToRad);
            });
            return;
        }
        // Medusa: the model's own gaze_beam bone always stays hidden.
        if (definition == TitanDefinition.MEDUSA) {
            // Done before the recall and death check, so the bone stays hidden in those states
            // too.
            this.getBone("gaze_beam").ifPresent(bone -> bone.setHidden(true));
            if (titan.isRecalling() || titan.isDeadOrDying()) {
                return;
            }
            EntityModelData modelData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
            if (modelData == null) {
                return;
            }
            final float degToRad = 0.017453292f;
            // Medusa's range is narrower than Freelancer's: 50 degrees of yaw and 30 of pitch.
            float netHeadYaw = Mth.clamp(modelData.netHeadYaw(), -50.0f, 50.0f);
            float headPitch = Mth.clamp(modelData.headPitch(), -30.0f, 30.0f);
            this.getBone("head").ifPresent(bone -> {
                bone.setRotY(bone.getRotY() + netHeadYaw * degToRad);
                bone.setRotX(bone.getRotX() + headPitch * degToRad);
            });
            return;
        }
        // Hearthwarden and Baselaird share one look-at.
        if (definition == TitanDefinition.HEARTHWARDEN || definition == TitanDefinition.BASELAIRD) {
            hearthwardenLook(titan, animationState);
            return;
        }
        // Mind Drone: the head takes most of the look, the eye bone the bounded remainder.
        if (definition != TitanDefinition.MINDRONE) {
            // Every definition not handled above keeps its animated pose unchanged.
            return;
        }
        EntityModelData modelData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
        if (modelData == null) {
            return;
        }

        float netHeadYaw = Mth.clamp(modelData.netHeadYaw(), -75.0f, 75.0f);
        float headPitch = Mth.clamp(modelData.headPitch(), -45.0f, 45.0f);
        // The head takes up to 55 degrees of yaw and 35 of pitch, and the eye adds the rest up to
        // 12 and 10. A yaw of 70 gives head 55 and eye 12, losing 3 degrees. A pitch of 45 splits
        // into 35 and 10 with nothing lost.
        float headYaw = Mth.clamp(netHeadYaw, -55.0f, 55.0f);
        float headPitchInGeoFrame = Mth.clamp(headPitch, -35.0f, 35.0f);
        float eyeYaw = Mth.clamp(netHeadYaw - headYaw, -12.0f, 12.0f);
        float eyePitch = Mth.clamp(headPitch - headPitchInGeoFrame, -10.0f, 10.0f);
        final float degToRad = 0.017453292f;

        this.getBone("head").ifPresent((bone) -> {
            bone.setRotY(bone.getRotY() + headYaw * degToRad);
            bone.setRotX(bone.getRotX() + headPitchInGeoFrame * degToRad);
        });
        this.getBone("eye").ifPresent((bone) -> {
            bone.setRotY(bone.getRotY() + eyeYaw * degToRad);
            bone.setRotX(bone.getRotX() + eyePitch * degToRad);
        });
    }

    /**
     * Head look-at for Hearthwarden and Baselaird, applied only while idle,
     * intercepting, blocking or in total defense.
     */
    private void hearthwardenLook(TitanEntity titan, AnimationState<TitanEntity> animationState) {
        if (titan.isRecalling() || titan.isDeadOrDying()) {
            return;
        }
        // Look-at only applies in these four actions; any other action keeps its animated head.
        TitanEntity.TitanAction action = titan.titanAction();
        if (action != TitanEntity.TitanAction.IDLE
                && action != TitanEntity.TitanAction.HEARTHWARDEN_INTERCEPT
                && action != TitanEntity.TitanAction.BASELAIRD_BLOCK
                && action != TitanEntity.TitanAction.BASELAIRD_TOTAL_DEFENSE) {
            return;
        }
        EntityModelData modelData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
        if (modelData == null) {
            return;
        }
        float degToRad = 0.017453292f;
        // Both titans share one range: 45 degrees of yaw and 30 of pitch.
        float yaw = Mth.clamp(modelData.netHeadYaw(), -45.0f, 45.0f);
        float pitch = Mth.clamp(modelData.headPitch(), -30.0f, 30.0f);
        this.getBone("head").ifPresent(bone -> {
            bone.setRotY(bone.getRotY() + yaw * degToRad);
            bone.setRotX(bone.getRotX() + pitch * degToRad);
        });
    }

    private static ResourceLocation huntik(String path) {
        // Every resource this model resolves itself lives in the huntik namespace.
        return ResourceLocation.fromNamespaceAndPath("huntik", path);
    }
}
