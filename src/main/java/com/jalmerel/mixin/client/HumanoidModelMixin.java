/*
 * Runs after the vanilla HumanoidModel.setupAnim and hands the same model to eight client pose
 * helpers, one after another, each of which may rewrite the part rotations vanilla just set. Only
 * SpellCastPose gets the entity's age in ticks; the other seven take just the model and the
 * entity.
 */
package com.jalmerel.mixin.client;

import com.jalmerel.client.HeartClient;
import com.jalmerel.client.MjolnirClient;
import com.jalmerel.client.NecklaceClient;
import com.jalmerel.client.PiedPipeClient;
import com.jalmerel.client.SceptreClient;
import com.jalmerel.client.ScryingGlassClient;
import com.jalmerel.client.SpearOfVladClient;
import com.jalmerel.client.SpellCastPose;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Applies the mod's body poses after the vanilla animation, in this order;
    later poses override earlier ones. */
@Mixin(HumanoidModel.class)
public abstract class HumanoidModelMixin {

    /**
     * Injecting at TAIL means every vanilla rotation is already in place, so the helpers override
     * them rather than being overwritten.
     */
    @Inject(method = "setupAnim("
        + "Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void huntik$spellCast(LivingEntity entity, float walk, float swing, float ticks,
                                  float headYaw, float headPitch, CallbackInfo ci) {
        // The double cast through Object is needed because the mixin class does not extend
        // HumanoidModel at compile time, though at runtime it is that model.
        SpellCastPose.apply((HumanoidModel<?>) (Object) this, entity, ticks);
        PiedPipeClient.applyPose((HumanoidModel<?>) (Object) this, entity);
        SpearOfVladClient.applyPose((HumanoidModel<?>) (Object) this, entity);
        HeartClient.applyPose((HumanoidModel<?>) (Object) this, entity);
        SceptreClient.applyPose((HumanoidModel<?>) (Object) this, entity);
        NecklaceClient.applyPose((HumanoidModel<?>) (Object) this, entity);
        ScryingGlassClient.applyPose((HumanoidModel<?>) (Object) this, entity);
        MjolnirClient.applyPose((HumanoidModel<?>) (Object) this, entity);
    }
}
