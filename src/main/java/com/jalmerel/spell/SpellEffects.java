/*
 * Server-side helpers used when casting spells. spawnProjectile builds a scaled projectile but
 * does not add it to the level, and aimAtTarget then places and launches it. isGuarded checks
 * Honorguard on players, Titans and Seeker NPCs; the two damage and effect helpers use it together
 * with the spell. hasFallImmunity checks fall protection the same way, for players and Titans
 * only.
 */
package com.jalmerel.spell;

import com.jalmerel.entity.SpellProjectileEntity;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.registry.ModEntities;
import com.jalmerel.registry.ModItems;
import com.jalmerel.seeker.SeekerManager;
import com.jalmerel.seeker.SeekerStats;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class SpellEffects {
    private SpellEffects() {}

    @Nullable
    public static SpellProjectileEntity spawnProjectile(ServerLevel level, LivingEntity caster, SpellDefinition spell, float damageMultiplier) {
        SpellProjectileEntity projectile = ModEntities.SPELL_PROJECTILE.get().create(level);
        if (projectile == null) {
            return null;
        }
        projectile.configure(caster, spell);
        projectile.setDamageOverride(spell.projectileDamage() * damageMultiplier * SeekerStats.spellDamageMultiplier(caster));
        projectile.setItem(new ItemStack(ModItems.spell(spell)));
        return projectile;
    }

    public static boolean aimAtTarget(SpellProjectileEntity projectile, Vec3 origin, LivingEntity target, float speed, float inaccuracy) {
        // The shot aims at 55% of the target's bounding-box height. A zero-length vector returns
        // false and leaves the projectile where it was.
        Vec3 to = target.position().add(0.0, target.getBbHeight() * 0.55, 0.0).subtract(origin);
        if (to.lengthSqr() < 1.0e-8) {
            return false;
        }
        projectile.setPos(origin.x, origin.y, origin.z);
        projectile.shoot(to.x, to.y, to.z, speed, inaccuracy);
        return true;
    }

    public static boolean isGuarded(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) return SeekerManager.isHonorguardActive(player);
        if (entity instanceof TitanEntity titan) return titan.isPowerGuarded();
        if (entity instanceof SeekerNpcEntity npc) return npc.isHonorguardActive();
        return false;
    }

    /**
     * Through a guard, a 40-damage NULLCURSE deals 20, DARKWAVE deals full damage, and any other
     * spell deals 0.
     */
    public static float guardedSpellDamage(LivingEntity target, float damage, SpellDefinition spell) {
        if (!isGuarded(target) || spell.bypassesHonorguard()) return damage;
        return spell == SpellDefinition.NULLCURSE ? damage * 0.5f : 0.0f;
    }

    public static boolean honorguardBlocksEffects(LivingEntity target, SpellDefinition spell) {
        return isGuarded(target) && !spell.bypassesHonorguard() && spell != SpellDefinition.NULLCURSE;
    }

    public static boolean hasFallImmunity(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) return SeekerManager.isFeatherdropActive(player);
        if (entity instanceof TitanEntity titan) return titan.isPowerFeathered() || FallProtection.active(titan);
        return false;
    }
}
