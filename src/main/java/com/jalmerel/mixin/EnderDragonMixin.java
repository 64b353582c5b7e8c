package com.jalmerel.mixin;

import com.jalmerel.entity.TitanEntity;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hits on the Ender Dragon caused by a Titan are re-issued to the dragon's head
 * with the {@code huntik:titan_dragon} damage type, keeping the original direct
 * and causing entities. Sources that already carry that type pass through, so
 * the re-issued hit doesn't recurse.
 */
@Mixin(EnderDragon.class)
public abstract class EnderDragonMixin {

    /**
     * Resolved through the level's registry at hit time; the key alone does not guarantee the type
     * exists.
     */
    private static final ResourceKey<DamageType> HUNTIK_TITAN_DRAGON =
        ResourceKey.create(Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("huntik", "titan_dragon"));

    @Inject(method = "hurt(Lnet/minecraft/world/entity/boss/EnderDragonPart;"
        + "Lnet/minecraft/world/damagesource/DamageSource;F)Z", at = @At("HEAD"), cancellable = true)
    private void huntik$titansHurtTheDragon(EnderDragonPart part, DamageSource source, float amount,
                                            CallbackInfoReturnable<Boolean> cir) {
        // Only hits whose causing entity is a Titan are redirected; checking the type first keeps
        // the re-issued hit from re-entering this branch.
        if (!(source.getEntity() instanceof TitanEntity) || source.is(HUNTIK_TITAN_DRAGON)) return;

        EnderDragon dragon = (EnderDragon) (Object) this;
        // Uses the dragon's own level registries, so a world without this damage type falls back
        // to the vanilla handling.
        Optional<Holder.Reference<DamageType>> type = dragon.level().registryAccess()
            .registryOrThrow(Registries.DAMAGE_TYPE).getHolder(HUNTIK_TITAN_DRAGON);
        if (type.isEmpty()) return; // damage type not registered: leave the hit as it is

        // Redirects to the head part so the dragon takes head damage; the original result is
        // replaced by the redirected call's result.
        cir.setReturnValue(dragon.hurt(dragon.head,
            new DamageSource(type.get(), source.getDirectEntity(), source.getEntity()), amount));
    }
}
