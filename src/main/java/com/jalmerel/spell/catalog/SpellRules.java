package com.jalmerel.spell.catalog;

import com.jalmerel.artifact.heart.HuntikFire;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.faction.FactionRelationService;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.seeker.SeekerStats;
import com.jalmerel.spell.HonorguardManager;
import com.jalmerel.spell.SpellDamage;
import com.jalmerel.spell.SpellDefinition;
import com.jalmerel.spell.SpellEffects;
import com.jalmerel.spell.SpellMark;
import com.jalmerel.spell.SpellTargeting;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Shared targeting and authority rules for spell effects.
 */
public final class SpellRules {

    private SpellRules() {}

    /**
     * Control strength against a target: Titans resist by defense (0.75, 0.5
     * or 0.35), legendary Titans take a quarter; everything else takes full.
     */
    public static float controlScale(LivingEntity target) {
        if (target instanceof TitanEntity titan) {
            // Legendary is checked first, so a legendary Titan takes 0.25 whatever its defense.
            if (titan.definition().isLegendary()) return 0.25f;
            int defense = titan.definition().defense();
            // Defense 3 or below gives 0.75, 4 to 6 gives 0.5, and 7 or more gives 0.35.
            return defense <= 3 ? 0.75f : defense <= 6 ? 0.5f : 0.35f;
        }
        return 1.0f;
    }

    /** A control duration scaled by the target's power, never below ten ticks. */
    public static int scaled(LivingEntity target, int baseTicks) {
        // Worked example: 100 base ticks on a defense-5 Titan gives 50; 20 ticks on a legendary
        // gives 5, raised to 10.
        return Math.max(10, Math.round(baseTicks * controlScale(target)));
    }

    /** True when compulsion and possession changes may not land on the target. */
    public static boolean mindImmune(LivingEntity target) {
        if (target instanceof TitanEntity titan && titan.definition().isLegendary()) return true;
        return BuffManager.hasFlag(target, BuffManager.Flag.MIND_GUARD);
    }

    /** Combined spellpower multiplier from the caster's stats and buffs. */
    public static float spellPower(LivingEntity caster) {
        return SeekerStats.spellDamageMultiplier(caster) * BuffManager.spellMultiplier(caster);
    }

    /**
     * Applies spell damage only to currently legal offensive targets, after
     * guards have had their say.
     */
    public static boolean hurt(LivingEntity caster, LivingEntity target, SpellDefinition spell,
                               float amount, Vec3 from) {
        // Only the server applies damage, and only to targets SpellTargeting allows.
        if (!(caster.level() instanceof ServerLevel level) || !SpellTargeting.canHarm(caster, target)) {
            return false;
        }
        float modifiedDamage = amount * spellPower(caster);
        float damage = SpellEffects.guardedSpellDamage(target, modifiedDamage, spell);
        // A block is reported with the unguarded amount and the direction from the source to the
        // target's center, even if some damage still gets through.
        if (SpellEffects.isGuarded(target)) {
            HonorguardManager.reportBlock(target, spell, modifiedDamage, caster, target.getBoundingBox()
                .getCenter(), target.getBoundingBox().getCenter().subtract(from));
        }
        if (damage <= 0) {
            return false;
        }
        DamageSource source = level.damageSources().indirectMagic(caster, caster);
        SpellMark.mark(caster, target);
        // Clearing invulnerability time lets spell hits land during the cooldown left by an
        // earlier hit.
        target.invulnerableTime = 0;
        return HuntikFire.hurtAs(spell, () -> SpellDamage.deal(target, source, damage));
    }

    /** Control applications consult this before changing target behavior. */
    public static boolean effectsApply(LivingEntity target, SpellDefinition spell) {
        return !SpellEffects.honorguardBlocksEffects(target, spell);
    }

    /**
     * Pushes the target horizontally away from a point and adds vertical
     * lift; knockback resistance softens the horizontal part.
     */
    public static void push(LivingEntity target, Vec3 from, double horizontal, double vertical) {
        Vec3 away = target.position().subtract(from);
        Vec3 direction = new Vec3(away.x, 0, away.z);
        // When the target stands almost exactly at the source point, the push falls back to +Z
        // rather than normalizing a near-zero vector.
        if (direction.lengthSqr() < 1.0e-4) {
            direction = new Vec3(0, 0, 1);
        }
        Vec3 horizontalPush = direction.normalize().scale(
            horizontal * (1 - target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE) * 0.6));
        target.setDeltaMovement(target.getDeltaMovement().add(
            horizontalPush.x, vertical, horizontalPush.z));
        // These flags make the velocity change reach the client.
        target.hasImpulse = true;
        target.hurtMarked = true;
    }

    /**
     * One chokepoint for "may not be damaged or controlled by me": yourself,
     * your own Titans, friendly factions, and vanilla or hero alliances.
     */
    public static boolean isAlly(LivingEntity caster, LivingEntity target) {
        if (target == caster) return true;
        if (target instanceof TitanEntity titan && titan.getOwner() == caster) return true;
        // Faction relations are checked only on the server.
        if (!caster.level().isClientSide
            && FactionRelationService.areFriendly(caster, target)) return true;
        // Between players only vanilla alliance counts.
        if (caster instanceof Player && target instanceof Player) {
            // Players are never spared by faction-free hero rules; only vanilla teams count
            // between them.
            return caster.isAlliedTo(target);
        }
        // Hero-alliance seekers and companions allied with the caster are spared.
        return SeekerNpcEntity.areHeroAllianceAllies(caster, target)
            || caster.isAlliedTo(target)
            || (target instanceof SeekerNpcEntity npc && npc.companion() != null
                && npc.isAlliedTo(caster));
    }
}
