package com.jalmerel.titan;

import com.jalmerel.entity.TitanEntity;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;

/**
 * While a titan is controlled, difficulty-scaled damage from its own seeker
 * is turned into the dedicated controlled-titan damage type.
 */
public final class ControlledTitanBetrayal {
    public static final ResourceKey<DamageType> DAMAGE = ResourceKey.create(
            Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("huntik", "controlled_titan"));

    private ControlledTitanBetrayal() {
    }

    public static boolean isOwnSeeker(TitanEntity controlled, @Nullable Entity attacker) {
        // Only a titan currently under control can be betrayed by its owner.
        if (attacker == null || !TitanControl.controlled(controlled)) return false;
        UUID owner = controlled.getOwnerUUID();
        return owner != null && owner.equals(attacker.getUUID());
    }

    public static DamageSource source(TitanEntity controlled) {
        Holder.Reference<DamageType> type = controlled.level().registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(DAMAGE);
        return new DamageSource(type, controlled, controlled);
    }

    /**
     * Replaces difficulty-scaled damage from the controlled titan's own seeker
     * with the controlled-titan source; any other source is returned unchanged.
     */
    public static DamageSource adjust(TitanEntity controlled, Entity attacker, DamageSource source) {
        // Damage that does not scale with difficulty keeps its source, so its amount is untouched.
        if (!isOwnSeeker(controlled, attacker) || !source.scalesWithDifficulty()) return source;
        return source(controlled);
    }
}
