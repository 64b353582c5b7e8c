/*
 * isFire is a stateless test on a DamageSource that returns true for fire-tagged damage, for the
 * breaks_control_web tag, or for a Boltflare projectile whose owner is not a Brahe titan.
 */
package com.jalmerel.titan;

import com.jalmerel.entity.SpellProjectileEntity;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.spell.SpellDefinition;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;

/**
 * Damage that counts as fire for breaking control webs: fire-tagged damage,
 * the breaks_control_web tag, and Boltflare not cast by Brahe.
 */
public final class ControlFireDamage {
    /**
     * The tag is resolved through source.is at check time, so damage types added to it by data
     * apply without code changes.
     */
    public static final TagKey<DamageType> BREAKS_WEB = TagKey.create(Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("huntik", "breaks_control_web"));

    private ControlFireDamage() {
    }

    public static boolean isFire(DamageSource source) {
        // && binds tighter than ||, so the Boltflare branch needs a direct SpellProjectileEntity
        // carrying BOLTFLARE. An ownerless Boltflare still counts as fire.
        return source.is(DamageTypeTags.IS_FIRE) || source.is(BREAKS_WEB)
                || source.getDirectEntity() instanceof SpellProjectileEntity projectile
                && projectile.spell() == SpellDefinition.BOLTFLARE
                && !(projectile.getOwner() instanceof TitanEntity owner
                && owner.definition() == TitanDefinition.BRAHE);
    }
}
