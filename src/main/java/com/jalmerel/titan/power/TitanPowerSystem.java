/*
 * Picks and runs at most one combat power for a Titan per call to tryUseBestPower. It walks the
 * definition's power list from TitanPowers in order, so list order acts as priority. It skips
 * powers still on cooldown or whose health trigger is below the Titan's current health fraction,
 * then uses contextMatches to check distance, line of sight and current buff state for each kind.
 * execute starts the cooldown and hands off to one handler per kind; each handler changes the
 * Titan through its setters or the spell managers, and most add particles and sound on a
 * ServerLevel.
 */
package com.jalmerel.titan.power;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.spell.BreakspellManager;
import com.jalmerel.spell.HidesightManager;
import com.jalmerel.spell.PowerscanManager;
import com.jalmerel.spell.SpellDefinition;
import com.jalmerel.titan.TitanControl;


import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Evaluates a Titan's assigned powers and fires the first ready power that
 * matches the combat situation, then starts its cooldown.
 */
public final class TitanPowerSystem {
    /**
     * Private because the class holds only static members and is never instantiated.
     */
    private TitanPowerSystem() {
    }

    /** Runs the first ready power whose conditions match; returns whether one fired. */
    public static boolean tryUseBestPower(TitanEntity titan, LivingEntity target) {
        // Bails out before any work; the null test comes before target.isAlive() so a missing
        // target returns false instead of throwing.
        if (TitanControl.maintaining(titan) || titan.level().isClientSide || target == null || !target.isAlive()) {
            return false;
        }

        // Squared distance is compared against squared ranges throughout, which avoids a square
        // root.
        double targetDistanceSq = titan.distanceToSqr(target);
        // The divisor is clamped to at least 1 so a max health of zero cannot divide by zero.
        // Example: 30 of 120 health gives 0.25, so a power with trigger 0.5 may fire while one
        // with trigger 0.2 is skipped.
        float healthFraction = titan.getHealth() / Math.max(1.0f, titan.getMaxHealth());
        // An empty list, such as for a definition with no assignment, makes the loop do nothing
        // and the method return false.
        for (TitanPower power : TitanPowers.powersFor(titan.definition())) {
            if (!titan.isPowerReady(power.id()) || healthFraction > power.triggerHealthFraction()) {
                continue;
            }
            if (!contextMatches(titan, target, power, targetDistanceSq)) {
                continue;
            }
            // Only the first power that passes both checks runs; later ready powers wait for
            // another call.
            execute(titan, target, power);
            return true;
        }
        return false;
    }

    /** True when {@code power} suits the current fight (health window checked by the caller). */
    private static boolean contextMatches(TitanEntity titan, LivingEntity target, TitanPower power,
            double distanceSq) {
        // Ranges are squared to match distanceSq. Example: maxRange 16 becomes 256, so a target 10
        // blocks away (100) is inside.
        double minRangeSq = power.minRange() * power.minRange();
        double maxRangeSq = power.maxRange() * power.maxRange();
        // As a switch expression over the kind it must name every constant, so a new kind needs a
        // case here to compile.
        return switch (power.kind()) {
            // The effective minimum is the larger of minRange and RANGED_PREFERENCE_DISTANCE (7,
            // so 49 squared). Line of sight is tested only after the cheaper distance checks pass.
            case PROJECTILE -> distanceSq >= minRangeSq
                    && distanceSq <= maxRangeSq
                    && distanceSq >= TitanPowerSystem.RANGED_PREFERENCE_DISTANCE
                            * TitanPowerSystem.RANGED_PREFERENCE_DISTANCE
                    && titan.getSensing().hasLineOfSight(target);
            // Not reapplied while an empower is already active.
            case EMPOWER -> !titan.isPowerEmpowered()
                    && distanceSq >= minRangeSq
                    && distanceSq <= maxRangeSq
                    && titan.getSensing().hasLineOfSight(target);
            case GUARD -> !titan.isPowerGuarded();
            // Ignores the power's own ranges; the target must be more than 12 blocks away (over
            // 144 squared) and the Titan on the ground.
            case HASTE -> distanceSq > TitanPowerSystem.HASTE_MIN_DISTANCE
                    * TitanPowerSystem.HASTE_MIN_DISTANCE
                    && titan.onGround();
            // Only for non-flying Titans already in the air and falling, shown by more than 3
            // blocks of fall distance or a downward speed faster than 0.60 per tick.
            case FEATHER -> !titan.definition().isFlying()
                    && !titan.isPowerFeathered()
                    && !titan.onGround()
                    && (titan.fallDistance > 3.0f || titan.getDeltaMovement().y < -0.60);
            // Only the upper range matters; minRange is not checked for this kind.
            case REGENERATE -> distanceSq <= maxRangeSq;
            case VEIL -> distanceSq <= maxRangeSq && !titan.hasEffect(MobEffects.INVISIBILITY);
            case DISPEL -> hasHarmfulEffect(titan);
            // Fires when the target is close but hidden from view, the opposite of the ranged
            // kinds.
            case SCOUT -> distanceSq <= maxRangeSq && !titan.getSensing().hasLineOfSight(target);
            case RAM -> distanceSq >= minRangeSq
                    && distanceSq <= maxRangeSq
                    && titan.getSensing().hasLineOfSight(target);
        };
    }

    /**
     * Returns on the first active effect whose category is not beneficial, so neutral effects
     * count too; with no effects it returns false.
     */
    private static boolean hasHarmfulEffect(TitanEntity titan) {
        for (MobEffectInstance effect : titan.getActiveEffects()) {
            if (!effect.getEffect().value().isBeneficial()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Public and unchecked, so direct callers skip the readiness and context tests. The cooldown
     * is set first, so it is spent even when the handler ends up doing nothing.
     */
    public static void execute(TitanEntity titan, LivingEntity target, TitanPower power) {
        titan.setPowerCooldown(power.id(), power.cooldownTicks());
        switch (power.kind()) {
            case PROJECTILE -> fireProjectile(titan, target, power);
            case EMPOWER -> empowerMelee(titan, power);
            case GUARD -> raiseGuard(titan, power);
            case HASTE -> hasten(titan, power);
            case FEATHER -> feather(titan, power);
            case REGENERATE -> regenerate(titan, power);
            case VEIL -> veil(titan, power);
            case DISPEL -> dispel(titan, power);
            case SCOUT -> scout(titan, target, power);
            case RAM -> ram(titan, target, power);
        }
    }

    private static void fireProjectile(TitanEntity titan, LivingEntity target, TitanPower power) {
        // Final damage is the spell's base times the power multiplier, e.g. 8 × 1.5 = 12.
        float damage = power.spell().projectileDamage() * power.damageMultiplier();
        titan.firePowerProjectile(power.spell(), damage, power.projectileSpeed());

        // Visuals depend on the spell; any spell not named below falls through to the flame style.
        if (titan.level() instanceof ServerLevel level) {
            // Effects start at 72% of the Titan's height, roughly hand level.
            Vec3 hand = titan.position().add(0.0, titan.getBbHeight() * 0.72, 0.0);
            if (power.spell() == SpellDefinition.RAYPULSE) {
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, hand.x, hand.y, hand.z, 10,
                        0.2, 0.25, 0.2, 0.05);
                level.playSound(null, hand.x, hand.y, hand.z, SoundEvents.BEACON_POWER_SELECT,
                        SoundSource.HOSTILE, 0.7f, 1.6f);
            } else if (power.spell() == SpellDefinition.AUGERFROST) {
                level.sendParticles(ParticleTypes.SNOWFLAKE, hand.x, hand.y, hand.z, 12,
                        0.25, 0.3, 0.25, 0.02);
                level.playSound(null, hand.x, hand.y, hand.z, SoundEvents.GLASS_BREAK,
                        SoundSource.HOSTILE, 0.7f, 1.4f);
            } else if (power.spell() == SpellDefinition.NULLCURSE) {
                level.sendParticles(ParticleTypes.SMOKE, hand.x, hand.y, hand.z, 12,
                        0.25, 0.3, 0.25, 0.02);
                level.playSound(null, hand.x, hand.y, hand.z, SoundEvents.WARDEN_SONIC_CHARGE,
                        SoundSource.HOSTILE, 0.7f, 0.8f);
            } else if (power.spell() == SpellDefinition.DARKVOID) {
                level.sendParticles(ParticleTypes.PORTAL, hand.x, hand.y, hand.z, 12,
                        0.25, 0.3, 0.25, 0.4);
                level.playSound(null, hand.x, hand.y, hand.z, SoundEvents.PORTAL_TRIGGER,
                        SoundSource.HOSTILE, 0.7f, 0.7f);
            } else {
                level.sendParticles(ParticleTypes.FLAME, hand.x, hand.y, hand.z, 12,
                        0.25, 0.3, 0.25, 0.05);
                level.playSound(null, hand.x, hand.y, hand.z, SoundEvents.FIRECHARGE_USE,
                        SoundSource.HOSTILE, 0.9f, 0.9f);
            }
        }
    }

    private static void empowerMelee(TitanEntity titan, TitanPower power) {
        // A zero or negative buff duration falls back to 100 ticks.
        titan.setPowerEmpower(power.damageMultiplier(),
                power.buffDurationTicks() > 0 ? power.buffDurationTicks() : 100);
        if (titan.level() instanceof ServerLevel level) {
            Vec3 chest = titan.position().add(0.0, titan.getBbHeight() * 0.72, 0.0);
            level.sendParticles(ParticleTypes.FLAME, chest.x, chest.y, chest.z, 16,
                    0.3, 0.4, 0.3, 0.05);
            level.sendParticles(ParticleTypes.CRIT, chest.x, chest.y, chest.z, 10,
                    0.3, 0.4, 0.3, 0.05);
            level.playSound(null, chest.x, chest.y, chest.z, SoundEvents.FIRECHARGE_USE,
                    SoundSource.HOSTILE, 0.8f, 0.7f);
        }
    }

    private static void raiseGuard(TitanEntity titan, TitanPower power) {
        titan.setPowerGuardTicks(power.buffDurationTicks());
        titan.setTitanAction(TitanEntity.TitanAction.BLOCK);
        if (titan.level() instanceof ServerLevel level) {
            Vec3 center = titan.position().add(0.0, titan.getBbHeight() * 0.55, 0.0);
            // A ring of particles around the titan marks the raised guard.
            for (int i = 0; i < 24; i++) {
                // 24 points spaced 2π/24 radians (15 degrees) apart on a circle of radius 1.2.
                double angle = (Math.PI * 2.0) * i / 24.0;
                level.sendParticles(ParticleTypes.END_ROD,
                        center.x + Math.cos(angle) * 1.2,
                        center.y,
                        center.z + Math.sin(angle) * 1.2,
                        1, 0.0, 0.0, 0.0, 0.0);
            }
            level.playSound(null, center.x, center.y, center.z, SoundEvents.SHIELD_BLOCK,
                    SoundSource.HOSTILE, 1.0f, 0.9f);
        }
    }

    private static void hasten(TitanEntity titan, TitanPower power) {
        titan.setPowerHasteTicks(power.buffDurationTicks());
        // The sound is played through level() before the ServerLevel check, unlike the particles,
        // which need the server level.
        titan.level().playSound(null, titan.getX(), titan.getY(), titan.getZ(),
                SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 0.8f, 1.8f);
        if (titan.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.CLOUD, titan.getX(), titan.getY(0.25), titan.getZ(), 10,
                    0.35, 0.10, 0.35, 0.04);
        }
    }

    private static void feather(TitanEntity titan, TitanPower power) {
        titan.setPowerFeatherTicks(power.buffDurationTicks());
        // Clearing the accumulated fall distance means the height already fallen does not count
        // toward fall damage.
        titan.resetFallDistance();
        if (titan.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.CLOUD, titan.getX(), titan.getY(), titan.getZ(), 12,
                    0.4, 0.2, 0.4, 0.05);
            level.playSound(null, titan.getX(), titan.getY(), titan.getZ(), SoundEvents.PHANTOM_FLAP,
                    SoundSource.HOSTILE, 0.6f, 1.6f);
        }
    }

    /**
     * The heal or effect is applied on either branch, so it does not depend on the level type;
     * only the visuals need a ServerLevel. NEWLIFE heals a quarter of max health at once (200 max
     * gives 50); any other spell grants Regeneration at amplifier 1 for the buff duration.
     */
    private static void regenerate(TitanEntity titan, TitanPower power) {
        if (titan.level() instanceof ServerLevel level) {
            if (power.spell() == SpellDefinition.NEWLIFE) {
                titan.heal(titan.getMaxHealth() * 0.25f);
                Vec3 body = titan.position().add(0.0, titan.getBbHeight() * 0.55, 0.0);
                level.sendParticles(ParticleTypes.HAPPY_VILLAGER, body.x, body.y, body.z, 16,
                        0.4, 0.5, 0.4, 0.05);
                level.playSound(null, body.x, body.y, body.z, SoundEvents.TOTEM_USE,
                        SoundSource.HOSTILE, 0.8f, 1.2f);
            } else {
                titan.addEffect(new MobEffectInstance(MobEffects.REGENERATION, power.buffDurationTicks(), 1));
                Vec3 body = titan.position().add(0.0, titan.getBbHeight() * 0.55, 0.0);
                level.sendParticles(ParticleTypes.HEART, body.x, body.y, body.z, 8,
                        0.3, 0.4, 0.3, 0.05);
                level.playSound(null, body.x, body.y, body.z, SoundEvents.BEACON_ACTIVATE,
                        SoundSource.HOSTILE, 0.8f, 1.2f);
            }
        } else if (power.spell() == SpellDefinition.NEWLIFE) {
            titan.heal(titan.getMaxHealth() * 0.25f);
        } else {
            titan.addEffect(new MobEffectInstance(MobEffects.REGENERATION, power.buffDurationTicks(), 1));
        }
    }

    private static void veil(TitanEntity titan, TitanPower power) {
        // While the Titan is invisible, contextMatches does not offer this power again.
        HidesightManager.conceal(titan, power.buffDurationTicks());
        if (titan.level() instanceof ServerLevel level) {
            Vec3 mid = titan.position().add(0.0, titan.getBbHeight() * 0.55, 0.0);
            level.sendParticles(ParticleTypes.SMOKE, mid.x, mid.y, mid.z, 14, 0.4, 0.5, 0.4, 0.02);
            level.playSound(null, mid.x, mid.y, mid.z, SoundEvents.ILLUSIONER_PREPARE_BLINDNESS,
                    SoundSource.HOSTILE, 0.8f, 1.1f);
        }
    }

    private static void dispel(TitanEntity titan, TitanPower power) {
        // cleanse always runs because it is the left operand; particles and sound follow only when
        // it reports more than zero.
        if (BreakspellManager.cleanse(titan) > 0 && titan.level() instanceof ServerLevel level) {
            Vec3 mid = titan.position().add(0.0, titan.getBbHeight() * 0.55, 0.0);
            level.sendParticles(ParticleTypes.EFFECT, mid.x, mid.y, mid.z, 12, 0.3, 0.4, 0.3, 0.05);
            level.playSound(null, mid.x, mid.y, mid.z, SoundEvents.BEACON_DEACTIVATE,
                    SoundSource.HOSTILE, 0.8f, 1.3f);
        }
    }

    private static void scout(TitanEntity titan, LivingEntity target, TitanPower power) {
        if (titan.level() instanceof ServerLevel level) {
            Vec3 point = titan.position().add(0.0, 1.0, 0.0);
            // Scans a radius of 24 around a point one block above the Titan's feet; visuals appear
            // only if something was revealed.
            if (PowerscanManager.revealAround(level, point, 24.0, power.buffDurationTicks(), titan) > 0) {
                level.sendParticles(ParticleTypes.GLOW, point.x, point.y, point.z, 10, 0.5, 0.5, 0.5, 0.02);
                level.playSound(null, point.x, point.y, point.z, SoundEvents.BEACON_POWER_SELECT,
                        SoundSource.HOSTILE, 0.8f, 1.4f);
            }
            // Retargets only if the target is still alive and now visible.
            if (target.isAlive() && titan.getSensing().hasLineOfSight(target)) {
                titan.setTarget(target);
            }
        }
    }

    private static void ram(TitanEntity titan, LivingEntity target, TitanPower power) {
        Vec3 toward = target.position().subtract(titan.position());
        double horizontal = Math.sqrt(toward.x * toward.x + toward.z * toward.z);
        // Skips the lunge when the target is almost straight above or below, to avoid dividing by
        // a near-zero length; empower and CHARGE still apply.
        if (horizontal > 0.0001) {
            double speed = 1.4;
            // Horizontal speed is normalized to 1.4, and lift is at least 0.15. Example: toward
            // (6, 2, 8) gives length 10 and velocity (0.84, 0.4, 1.12).
            titan.setDeltaMovement(toward.x / horizontal * speed,
                    Math.max(0.15, toward.y * 0.2),
                    toward.z / horizontal * speed);
            // Flags the entity so the new motion is synced.
            titan.hasImpulse = true;
        }
        // Reuses the empower state with the power's own duration, without the 100-tick fallback
        // used by empowerMelee.
        titan.setPowerEmpower(power.damageMultiplier(), power.buffDurationTicks());
        titan.setTitanAction(TitanEntity.TitanAction.CHARGE);
        if (titan.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.CLOUD, titan.getX(), titan.getY(0.25), titan.getZ(), 10,
                    0.35, 0.10, 0.35, 0.04);
            level.playSound(null, titan.getX(), titan.getY(), titan.getZ(),
                    SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.HOSTILE, 0.9f, 0.8f);
        }
    }

    /**
     * In blocks; squared to 49 in contextMatches.
     */
    public static final double RANGED_PREFERENCE_DISTANCE = 7.0;
    
    /**
     * In blocks; squared to 144 in contextMatches.
     */
    public static final double HASTE_MIN_DISTANCE = 12.0;
}
