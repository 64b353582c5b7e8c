package com.jalmerel.artifact.heart;

import com.jalmerel.entity.SpellProjectileEntity;
import com.jalmerel.spell.SpellDefinition;

import java.util.EnumSet;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;

/**
 * Classifies fire damage for {@link HeartRitual}'s curse: magical fire (tagged
 * damage types, damage dealt while a fire spell is the current cast, hits from
 * fire-spell projectiles, fire caused by a living entity) versus any other fire.
 */
public final class HuntikFire {
    /**
     * Damage types in the huntik:fire_magic tag always count as fire magic, whatever dealt them.
     */
    public static final TagKey<DamageType> FIRE_MAGIC = TagKey.create(Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("huntik", "fire_magic"));
    /** The spells whose damage counts as fire magic. */
    private static final EnumSet<SpellDefinition> FIRE_SPELLS = EnumSet.of(
            SpellDefinition.ENDERFLAME, SpellDefinition.FIRESTORM, SpellDefinition.FIREBRAND, SpellDefinition.FIRESWARM,
            SpellDefinition.ARMORBURN, SpellDefinition.FIREPORT);

    /** The spell whose damage is currently being dealt on this thread. */
    private static final ThreadLocal<SpellDefinition> CURRENT = new ThreadLocal<>();

    private HuntikFire() {}

    /** The spell currently dealing damage on this thread, or null. */
    @Nullable
    public static SpellDefinition currentSpell() {
        return CURRENT.get();
    }

    /** Runs {@code hurt} with {@code spell} as the source of whatever it damages. */
    public static boolean hurtAs(SpellDefinition spell, BooleanSupplier hurt) {
        // The previous value is saved and put back in finally, so nested hurtAs calls and thrown
        // exceptions leave the outer spell in place.
        SpellDefinition previous = CURRENT.get();
        CURRENT.set(spell);
        try {
            return hurt.getAsBoolean();
        } finally {
            CURRENT.set(previous);
        }
    }

    /**
     * Whether {@code source} is magical fire: a {@code huntik:fire_magic} damage
     * type, damage dealt while a fire spell is the current cast ({@link #hurtAs}),
     * a hit from a fire spell's projectile, or fire damage caused by a living
     * entity.
     */
    public static boolean isFireMagic(DamageSource source) {
        if (source.is(FIRE_MAGIC)) return true;
        // Any damage dealt inside hurtAs with a fire spell counts, even when its damage type is
        // not fire.
        if (isFireSpell(CURRENT.get())) return true;
        if (source.getDirectEntity() instanceof SpellProjectileEntity projectile && isFireSpell(projectile.spell())) return true;
        // Vanilla fire counts as magic only when a living entity caused it; fire from blocks, lava
        // or burning alone does not.
        return source.is(DamageTypeTags.IS_FIRE) && source.getEntity() instanceof LivingEntity;
    }

    /**
     * Null, meaning no current spell, is never a fire spell.
     */
    public static boolean isFireSpell(@Nullable SpellDefinition spell) {
        return spell != null && FIRE_SPELLS.contains(spell);
    }

    /** Any damage in the vanilla fire tag. */
    public static boolean isFire(DamageSource source) {
        return source.is(DamageTypeTags.IS_FIRE);
    }
}
