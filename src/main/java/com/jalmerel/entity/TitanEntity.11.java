package com.jalmerel.entity;
import com.jalmerel.registry.ModEntities;
import com.jalmerel.spell.SpellDefinition;
import com.jalmerel.titan.SabrielConfig;
import com.jalmerel.titan.TitanControl;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.TitanStride;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;

public class TitanEntity extends TamableAnimal implements GeoEntity, PlayerRideableJumping {

    private final TitanDefinition definition;

    private double ymirStepDistance;
    private boolean ymirStepLeft;
    private float powerEmpowerMultiplier;
    private int powerEmpowerTicks;
    /** Set by hits heavy enough to interrupt Brahe; read and cleared by {@link #consumeBraheInterrupt}. */
    private boolean braheInterrupted;
    /** Remaining ticks of the Brahe arrival animation; non-zero = arrival in progress. */
    private int braheArriveTicks;
    private int sabrielLastStandCooldown;
    private int sabrielParryCooldown;
    /** Parry riposte: the deflected attacker, handed out once by {@link #consumeSabrielRiposteTarget}. */
    @Nullable
    private LivingEntity sabrielRiposteTarget;

    /**
     * Ymir's strike: a scaled attack (consuming any power empowerment), knockback, an optional upward
     * lift reduced by the target's knockback resistance, and crit/ice particles.
     */
    public boolean ymirStrike(LivingEntity target, double damage, double knockback, double lift) {
        // Allied titans and titans under TitanControl.maintaining are never struck; returning
        // false tells the caller nothing happened.
        if (definition != TitanDefinition.YMIR || TitanControl.maintaining(this) || isAlliedTitanTarget(target)) {
            return false;
        }
        double scaled = damage;
        // An empowerment is spent by the first strike that uses it, even if that attack then
        // fails.
        if (isPowerEmpowered()) {
            scaled *= powerEmpowerMultiplier;
            powerEmpowerMultiplier = 0.0f;
            powerEmpowerTicks = 0;
        }
        // Knockback and effects only apply when the attack actually landed.
        if (!performScaledAttack(target, scaled)) {
            return false;
        }
        target.knockback(knockback, getX() - target.getX(), getZ() - target.getZ());
        if (lift > 0) {
            // Lift is reduced by knockback resistance and clamped so resistance above 1 gives no
            // lift rather than a downward pull.
            target.push(0, lift * Math.max(0.0, 1.0 - target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE)), 0);
            // Marks the velocity change so it is sent to the client.
            target.hurtMarked = true;
        }
        if (level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY(0.6), target.getZ(), 10, 0.5, 0.5, 0.5, 0.2);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.PACKED_ICE.defaultBlockState()),
                    target.getX(), target.getY(0.5), target.getZ(), 12, 0.4, 0.4, 0.4, 0.1);
        }
        return true;
    }

    /**
     * Ymir's footfalls: every {@link TitanStride#strideBlocks} of ground movement a step lands on
     * alternating feet, with block and snowflake particles and a low, heavy step sound.
     */
    private void tickYmir() {
        if (definition != TitanDefinition.YMIR || isRecalling()) {
            return;
        }
        // Ignores airborne movement and tiny drift (speed at or below about 0.016 blocks per tick)
        // so standing still never produces steps.
        if (!onGround() || getDeltaMovement().horizontalDistanceSqr() <= 0.00025) {
            return;
        }
        ymirStepDistance += Math.sqrt(getDeltaMovement().horizontalDistanceSqr());
        if (ymirStepDistance < TitanStride.strideBlocks(TitanDefinition.YMIR)) {
            return;
        }
        // Leftover distance is dropped on each step rather than carried over.
        ymirStepDistance = 0.0;
        ymirStepLeft = !ymirStepLeft;
        double rad = Math.toRadians(yBodyRot);
        // Feet sit 1.6 blocks to either side of the body's center along the body's side axis.
        double side = ymirStepLeft ? -1.6 : 1.6;
        double fx = getX() + Math.cos(rad) * side;
        double fz = getZ() + Math.sin(rad) * side;
        if (level() instanceof ServerLevel level) {
            // Dust from the block under the foot.
            BlockState under = level.getBlockState(BlockPos.containing(fx, getY() - 0.2, fz));
            if (!under.isAir()) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, under), fx, getY() + 0.1, fz,
                        10, 0.8, 0.05, 0.8, 0.05);
            }
            level.sendParticles(ParticleTypes.SNOWFLAKE, fx, getY() + 0.2, fz, 8, 0.7, 0.1, 0.7, 0.02);
        }
        playSound(SoundEvents.BASALT_STEP, 1.6f, 0.45f);
        playSound(SoundEvents.POWDER_SNOW_STEP, 1.0f, 0.5f);
    }

    /** Returns whether Brahe was interrupted since the last call, and clears the flag. */
    public boolean consumeBraheInterrupt() {
        boolean fired = braheInterrupted;
        braheInterrupted = false;
        return fired;
    }

    /** Flags an interrupt when a hit deals enough of the max health; titan attackers need less. */
    private void noteBraheHit(@Nullable LivingEntity attacker, float amount) {
        // Example: with 400 max health a non-titan hit needs 40 damage, a titan hit only 24.
        double threshold = attacker instanceof TitanEntity ? 0.06 : 0.10;
        if (amount >= getMaxHealth() * threshold) {
            braheInterrupted = true;
        }
    }

    /** Whether Brahe keeps its current, nearby target instead of switching to the given entity. */
    private boolean braheKeepsTarget(@Nullable LivingEntity slain) {
        if (definition != TitanDefinition.BRAHE) {
            return false;
        }
        LivingEntity current = getTarget();
        // A null or repeated candidate, or a missing or dead current target, lets Brahe switch.
        if (current == null || !current.isAlive() || current == slain || slain == null) {
            return false;
        }
        double reach = 9.0;
        if (distanceToSqr(current) > reach * reach) {
            return false;
        }
        // A titan only takes precedence over a current target that is not itself a titan.
        return !(slain instanceof TitanEntity) || current instanceof TitanEntity;
    }

    /** World position of Brahe's throwing hand, offset forward and to the side of the body. */
    public Vec3 braheHandPos() {
        double rad = Math.toRadians(yBodyRot);
        double side = 0.8;
        double forward = 1.5;
        // The forward and side vectors are rotated by the body yaw; the hand sits 1.5 blocks
        // forward, 0.8 to the side and at 65 percent of the body height.
        return position().add(Math.cos(rad) * forward + -Math.sin(rad) * side,
                getBbHeight() * 0.65,
                Math.sin(rad) * forward + Math.cos(rad) * side);
    }

    /** Throws a cobblestone projectile from the hand toward a world point. */
    public void braheThrowRock(Vec3 aim) {
        if (!(level() instanceof ServerLevel level) || TitanControl.maintaining(this)
                || isVaporealActive()) {
            return;
        }
        Vec3 hand = braheHandPos();
        Vec3 dir = aim.subtract(hand);
        // An aim point on the hand itself has no direction, so nothing is thrown.
        if (dir.lengthSqr() < 1.0e-4) {
            return;
        }
        dir = dir.normalize();
        SpellProjectileEntity rock = ModEntities.SPELL_PROJECTILE.get().create(level);
        if (rock == null) {
            return;
        }
        rock.configure(this, SpellDefinition.BOLTFLARE);
        rock.setItem(new ItemStack(Blocks.COBBLESTONE.asItem()));
        // Rock damage follows the titan's basic damage with a 10 percent bonus instead of the
        // spell's own damage.
        rock.setDamageOverride((float) (effectiveBasicDamage() * 1.1));
        rock.setPos(hand.x, hand.y, hand.z);
        // Speed 1.05 with 5 degrees of spread.
        rock.shoot(dir.x, dir.y, dir.z, 1.05f, 5f);
        level.addFreshEntity(rock);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.COBBLESTONE.defaultBlockState()),
                hand.x, hand.y, hand.z, 18, 0.3, 0.3, 0.3, 0.08);
        playSound(SoundEvents.STONE_BREAK, 1.4f, 0.6f);
        playSound(SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.0f, 0.5f);
    }

    /** Brahe's damage multiplier per attack tier. */
    private double braheDamageMultiplier(int tier) {
        // Tier 1 is the heaviest strike, tier 2 the lightest; any other tier uses the middle
        // value.
        return switch (tier) {
            case 1 -> 1.8;
            case 2 -> 1.0;
            default -> 1.4;
        };
    }

    /**
     * Brahe's tiered melee strike: scaled damage and tier-dependent knockback on the target (tier 1
     * also lifts it), then a splash hitting other valid targets within 2.75 blocks for a share of
     * the damage. Allied titans are never hit.
     */
    public boolean braheStrike(LivingEntity target, int tier) {
        if (definition != TitanDefinition.BRAHE || TitanControl.maintaining(this)
                || isVaporealActive() || isAlliedTitanTarget(target)) {
            return false;
        }
        if (!(level() instanceof ServerLevel level)) {
            return false;
        }
        double base = braheDamageMultiplier(tier);
        // As with Ymir, empowerment is spent before the hit is known to land.
        if (isPowerEmpowered()) {
            base *= powerEmpowerMultiplier;
            powerEmpowerMultiplier = 0.0f;
            powerEmpowerTicks = 0;
        }
        if (!performScaledAttack(target, base)) {
            return false;
        }
        double knock = switch (tier) {
            case 1 -> 1.6;
            case 2 -> 1.9;
            default -> 2.4;
        };
        target.knockback(knock, getX() - target.getX(), getZ() - target.getZ());
        if (tier == 1) {
            target.push(0, 0.38, 0);
            target.hurtMarked = true;
        }
        // Splash around the struck target.
        double rippleFrac = 0.45;
        double grounds = 2.75;
        Vec3 at = target.position().add(0, target.getBbHeight() * 0.4, 0);
        // The box is inflated around the target and then trimmed to a sphere of 2.75 blocks around
        // its torso; splash victims take 45 percent of the scaled damage.
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
                target.getBoundingBox().inflate(grounds),
                e -> e != this && e != target && e.isAlive() && TitanControl.validCombatTarget(this, e)
                        && !isAlliedTitanTarget(e)
                        && e.distanceToSqr(at) <= grounds * grounds)) {
            // Splash hits ignore whether the attack landed and always knock back.
            performScaledAttack(victim, base * rippleFrac);
            victim.knockback(0.8, getX() - victim.getX(), getZ() - victim.getZ());
        }
        braheImpactEffects(level, target, tier);
        return true;
    }

    /** Brahe's sweep: hits every valid target within reach that is not behind it. Allies untouched. */
    public boolean braheSweep(int tier) {
        if (!(level() instanceof ServerLevel level) || TitanControl.maintaining(this)
                || isVaporealActive()) {
            return false;
        }
        double rad = Math.toRadians(yBodyRot);
        Vec3 fwd = new Vec3(-Math.sin(rad), 0, Math.cos(rad));
        // Reach runs from the body's edge: half the width plus 3.3 blocks.
        double reach = getBbWidth() * 0.5 + 2.1 + 1.2;
        boolean struck = false;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(reach, 2.0, reach),
                e -> e != this && e.isAlive() && TitanControl.validCombatTarget(this, e)
                        && !isAlliedTitanTarget(e))) {
            Vec3 to = e.position().subtract(position()).multiply(1, 0, 1);
            if (to.horizontalDistance() > reach + e.getBbWidth() * 0.5 || to.lengthSqr() < 1.0e-4) {
                continue;
            }
            // Skips targets clearly behind Brahe; a dot product of -0.2 allows slightly more than
            // a half-circle in front.
            if (fwd.dot(to.normalize()) < -0.2) {
                continue;
            }
            // Sweep damage does not use or consume power empowerment.
            if (performScaledAttack(e, braheDamageMultiplier(tier))) {
                e.knockback(1.9, getX() - e.getX(), getZ() - e.getZ());
                braheImpactEffects(level, e, tier);
                struck = true;
            }
        }
        return struck;
    }

    /** Brahe's single-target hit with explicit damage, knockback and upward push. */
    public boolean braheHit(LivingEntity target, double damage, double shove, double cripple) {
        if (definition != TitanDefinition.BRAHE || TitanControl.maintaining(this)
                || isVaporealActive() || isAlliedTitanTarget(target)) {
            return false;
        }
        if (!(level() instanceof ServerLevel level)) {
            return false;
        }
        double scaled = damage;
        if (isPowerEmpowered()) {
            scaled *= powerEmpowerMultiplier;
            powerEmpowerMultiplier = 0.0f;
            powerEmpowerTicks = 0;
        }
        if (!performScaledAttack(target, scaled)) {
            return false;
        }
        if (shove > 0) {
            target.knockback(shove, getX() - target.getX(), getZ() - target.getZ());
        }
        if (cripple > 0) {
            target.push(0, cripple, 0);
            target.hurtMarked = true;
        }
        braheImpactEffects(level, target, 0);
        return true;
    }

    /**
     * Brahe's shockwave: every valid target in range takes damage and knockback that fall off
     * linearly to half at the rim. Returns the number of targets hit.
     */
    public int braheShockwave(Vec3 center, double radius, double damage, double knockUp, double knockOut) {
        if (!(level() instanceof ServerLevel level) || TitanControl.maintaining(this)
                || isVaporealActive()) {
            return 0;
        }
        int struck = 0;
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(radius, 3.0, radius),
                t -> t != this && t.isAlive() && TitanControl.validCombatTarget(this, t)
                        && !isAlliedTitanTarget(t))) {
            // Subtracting half the target's width lets wide entities whose edge reaches the ring
            // be hit even when their center lies outside it.
            double flat = target.position().subtract(center).horizontalDistance() - target.getBbWidth() * 0.5;
            // The bounding box is a square of half-width radius; this trims its corners to a
            // circle and keeps the vertical band at 3 blocks.
            if (flat > radius || Math.abs(target.getY() - center.y) > 3.0) {
                continue;
            }
            // Damage and knockback scale from 1.0 at the center to 0.5 at the rim; flat is
            // measured to the target's near edge and clamped at 0, so a target overlapping the
            // center takes full force. Example: radius 6, flat 3 gives falloff 0.75.
            double falloff = 1.0 - 0.5 * Math.max(0.0, flat) / radius;
            if (!performScaledAttack(target, damage * falloff)) {
                continue;
            }
            Vec3 away = target.position().subtract(center).multiply(1, 0, 1);
            // A target standing on the center has no direction to be pushed; a fixed +X fallback
            // keeps normalizing inside knockback from producing NaN.
            if (away.lengthSqr() < 1.0e-4) {
                away = new Vec3(1, 0, 0);
            }
            // knockback pushes away from the given offset, so the negated away vector sends the
            // target outward from the center.
            target.knockback(knockOut * falloff, -away.x, -away.z);
            target.push(0, knockUp * falloff, 0);
            target.hurtMarked = true;
            struck++;
        }
        // Ring of particles from the block under the center.
        BlockState material = level.getBlockState(BlockPos.containing(center).below());
        // Air under the center would give invisible particles, so cobblestone is used instead.
        if (material.isAir()) {
            material = Blocks.COBBLESTONE.defaultBlockState();
        }
        int rays = 28;
        for (int i = 0; i < rays; i++) {
            double a = 2.0 * Math.PI * i / rays;
            double dx = Math.cos(a), dz = Math.sin(a);
            // With a radius below 1 no debris particles are emitted, only the inner ring.
            for (double r = 1.0; r <= radius; r += 1.5) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, material),
                        center.x + dx * r, center.y + 0.1, center.z + dz * r, 2, 0.2, 0.1, 0.2, 0.15);
            }
            level.sendParticles(ParticleTypes.WITCH, center.x + dx * radius * 0.7, center.y + 0.4,
                    center.z + dz * radius * 0.7, 1, 0.1, 0.2, 0.1, 0.02);
        }
        level.sendParticles(ParticleTypes.EXPLOSION, center.x, center.y + 0.4, center.z, 3, 0.8, 0.2, 0.8, 0.0);
        level.sendParticles(ParticleTypes.CLOUD, center.x, center.y + 0.2, center.z, 30, radius * 0.4, 0.1, radius * 0.4, 0.08);
        playSound(SoundEvents.GENERIC_EXPLODE.value(), 1.3f, 0.55f);
        playSound(SoundEvents.ANVIL_LAND, 1.2f, 0.45f);
        return struck;
    }

    /**
     * Brahe's arrival: faces the given entity's horizontal look direction (or its own), moves forward,
     * starts the arrival action and plays particles and a roar.
     */
    public void braheArrive(@Nullable LivingEntity rider) {
        if (definition != TitanDefinition.BRAHE || !(level() instanceof ServerLevel level)) {
            return;
        }
        Vec3 forward = rider != null
                ? rider.getLookAngle().multiply(1, 0, 1)
                : getLookAngle().multiply(1, 0, 1);
        // A straight-up or straight-down look has no horizontal part, so it falls back to +Z.
        if (forward.lengthSqr() < 1.0e-4) {
            forward = new Vec3(0, 0, 1);
        }
        forward = forward.normalize();
        // Converts the direction to the yaw convention in which +Z is 0 degrees and -X is 90.
        float face = (float) (Mth.atan2(-forward.x, forward.z) * (180.0 / Math.PI));
        setYRot(face);
        setYBodyRot(face);
        setYHeadRot(face);
        setDeltaMovement(forward.scale(0.9).add(0, 0.05, 0));
        // Marks the velocity change so it is sent to the client.
        hurtMarked = true;
        setTitanAction(TitanAction.BRAHE_ARRIVE);
        // The arrival lasts 20 ticks; braheArriving reports true while this is non-zero.
        braheArriveTicks = 20;
        level.sendParticles(ParticleTypes.FLAME, getX(), getY() + 0.3, getZ(), 40, 1.2, 0.2, 1.2, 0.05);
        level.sendParticles(ParticleTypes.WITCH, getX(), getY() + 2.0, getZ(), 40, 1.5, 1.5, 1.5, 0.1);
        playSound(SoundEvents.RAVAGER_ROAR, 1.2f, 0.6f);
    }

    public boolean braheArriving() {
        return braheArriveTicks > 0;
    }

    /** Shared impact particles and sounds for Brahe's hits; tier 1 is heavier. Cosmetic only. */
    private void braheImpactEffects(ServerLevel level, LivingEntity at, int tier) {
        BlockState material = level.getBlockState(at.blockPosition().below());
        if (material.isAir()) {
            material = Blocks.COBBLESTONE.defaultBlockState();
        }
        double cx = at.getX(), y = at.getY(0.1), cz = at.getZ();
        boolean heavy = tier == 1;
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, material),
                cx, y, cz, heavy ? 38 : 20, 0.9, 0.15, 0.9, 0.12);
        level.sendParticles(ParticleTypes.CRIT, cx, at.getY(0.6), cz, heavy ? 14 : 10, 0.5, 0.5, 0.5, 0.2);
        if (heavy) {
            level.sendParticles(ParticleTypes.POOF, cx, y, cz, 12, 1.1, 0.1, 1.1, 0.05);
        }
        playSound(heavy ? SoundEvents.ANVIL_LAND : SoundEvents.PLAYER_ATTACK_KNOCKBACK,
                heavy ? 1.1f : 1.3f, heavy ? 0.5f : 0.45f);
        playSound(SoundEvents.GENERIC_BIG_FALL, 1.0f, 0.55f);
    }

    /**
     * Sabriel's parry: a configurable chance to deflect a direct hit from a living attacker within
     * the frontal arc. Bypass-invulnerability and bypass-armor damage is never parried. A successful
     * parry starts the cooldown, targets the attacker and arms the riposte.
     */
    private boolean trySabrielParry(DamageSource source) {
        // The parry cooldown also counts down once per damage attempt rather than per tick, and an
        // attempt that only decrements it can never parry.
        if (sabrielParryCooldown > 0) {
            sabrielParryCooldown--;
            return false;
        }
        if (isRecalling() || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                || source.is(DamageTypeTags.BYPASSES_ARMOR)) {
            return false;
        }
        // Only melee-style hits qualify: the entity touching her must be the one credited for the
        // damage, which excludes projectiles and other indirect sources.
        if (!(source.getDirectEntity() instanceof LivingEntity attacker) || source.getEntity() != attacker) {
            return false;
        }
        // The attacker must be within the frontal arc.
        Vec3 toward = attacker.position().subtract(position());
        Vec3 flatToward = new Vec3(toward.x, 0, toward.z);
        if (flatToward.lengthSqr() < 1.0e-4) {
            return false;
        }
        Vec3 look = getLookAngle();
        Vec3 flatLook = new Vec3(look.x, 0, look.z);
        if (flatLook.lengthSqr() < 1.0e-4) {
            return false;
        }
        double arcDegrees = SabrielConfig.PARRY_ARC_DEGREES.get();
        // The arc is centered on the look direction, so half the configured angle is compared.
        // Example: a 120 degree arc accepts a dot product of at least cos 60 = 0.5.
        if (flatLook.normalize().dot(flatToward.normalize()) < Math.cos(Math.toRadians(arcDegrees * 0.5))) {
            return false;
        }
        // PARRY_CHANCE is a probability from 0 to 1; at 1 every eligible hit is parried, at 0 none
        // is.
        if (getRandom().nextDouble() >= SabrielConfig.PARRY_CHANCE.get()) {
            return false;
        }
        // Cooldown, riposte target and retargeting are only set after the chance roll succeeds, so
        // failed rolls do not start the cooldown.
        sabrielParryCooldown = SabrielConfig.PARRY_COOLDOWN.get();
        sabrielRiposteTarget = attacker;
        setTarget(attacker);
        playSound(SoundEvents.ANVIL_LAND, 0.55f, 2.0f);
        playSound(SoundEvents.PLAYER_ATTACK_NODAMAGE, 0.9f, 1.6f);
        if (level() instanceof ServerLevel level) {
            Vec3 spark = position().add(flatLook.normalize().scale(0.8)).add(0, getBbHeight() * 0.6, 0);
            level.sendParticles(ParticleTypes.CRIT, spark.x, spark.y, spark.z, 12, 0.18, 0.18, 0.18, 0.25);
            level.sendParticles(ParticleTypes.ENCHANTED_HIT, spark.x, spark.y, spark.z, 8, 0.15, 0.15, 0.15, 0.1);
        }
        return true;
    }

    /** Returns the pending riposte target, if any, and clears it. */
    @Nullable
    public LivingEntity consumeSabrielRiposteTarget() {
        LivingEntity target = sabrielRiposteTarget;
        sabrielRiposteTarget = null;
        return target;
    }

    /** Ymir cannot freeze. */
    @Override
    public boolean canFreeze() {
        return definition != TitanDefinition.YMIR && super.canFreeze();
    }

    /** Ymir speaks with a low, slightly varied pitch. */
    @Override
    public float getVoicePitch() {
        if (definition == TitanDefinition.YMIR) {
            return 0.45f + random.nextFloat() * 0.1f;
        }
        return super.getVoicePitch();
    }

    /** Sabriel is immune to slowness, weakness and mining fatigue. */
    @Override
    public boolean canBeAffected(MobEffectInstance instance) {
        if (definition == TitanDefinition.SABRIEL && (instance.is(MobEffects.MOVEMENT_SLOWDOWN)
                || instance.is(MobEffects.WEAKNESS) || instance.is(MobEffects.DIG_SLOWDOWN))) {
            return false;
        }
        return super.canBeAffected(instance);
    }

    /**
     * Sabriel's damage reduction, with a last stand on a cooldown: a hit that would kill her leaves
     * her at one health instead.
     */
    private float applyUnaffectedByInjury(DamageSource source, float amount) {
        // The cooldown counts down once per damage call, not per tick, so its length is measured
        // in hits taken.
        if (sabrielLastStandCooldown > 0) {
            sabrielLastStandCooldown--;
        }
        if (amount <= 0 || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return amount;
        }
        // INJURY_DAMAGE_REDUCTION is a fraction; 0.25 turns a 20 damage hit into 15.
        float reduced = amount * (float) (1.0 - SabrielConfig.INJURY_DAMAGE_REDUCTION.get());
        int standTicks = SabrielConfig.INJURY_STAND_COOLDOWN.get();
        float remaining = getHealth() - reduced;
        // The last stand only triggers when it is enabled (cooldown above 0), the hit would be
        // lethal, it is off cooldown, and there is health above 1 to spare; at 1 health or less
        // the lethal hit goes through.
        if (standTicks > 0 && remaining <= 0.0f && sabrielLastStandCooldown <= 0 && getHealth() > 1.0f) {
            sabrielLastStandCooldown = standTicks;
            // Clamped so the damage leaves exactly one health; Math.max guards against a negative
            // result.
            reduced = Math.max(0.0f, getHealth() - 1.0f);
            playSound(SoundEvents.ANVIL_LAND, 0.7f, 1.9f);
            playSound(SoundEvents.PLAYER_ATTACK_NODAMAGE, 1.2f, 0.7f);
            if (level() instanceof ServerLevel level) {
                level.sendParticles(ParticleTypes.ENCHANTED_HIT, getX(), getY(0.6), getZ(), 26, 0.4, 0.6, 0.4, 0.25);
            }
        }
        return reduced;
    }

    /** Whether the damage counts as an energy attack: magic-type damage or a titan's ranged attack. */
    private static boolean isEnergyAttack(DamageSource source) {
        // Damage counts as energy either by its type or by being dealt directly by a titan
        // currently in its ranged action.
        if (source.is(DamageTypes.MAGIC) || source.is(DamageTypes.INDIRECT_MAGIC)
                || source.is(DamageTypes.SONIC_BOOM) || source.is(DamageTypes.DRAGON_BREATH)) {
            return true;
        }
        return source.getDirectEntity() instanceof TitanEntity titan
                && titan.titanAction() == TitanAction.RANGED;
    }

}
