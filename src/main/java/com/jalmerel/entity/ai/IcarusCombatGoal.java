/*
 * Runs a flying titan's ranged fight against its current target every tick. start turns off
 * gravity and rolls an orbit; each tick counts down the attack, emergency, retreat-lock, action
 * and reposition timers, aims at a lead point, then either retreats (inside the retreat range or
 * while the lock holds) or repositions around the target. A shot fires when sight, range window
 * and cooldown all allow. All movement goes through flyToward, which both sets a path and pushes
 * flight acceleration toward the same point. stop clears navigation, the action pose and the trap
 * and lock counters.
 */
package com.jalmerel.entity.ai;

import com.jalmerel.entity.SpellProjectileEntity;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.entity.TitanEntity.TitanAction;
import com.jalmerel.spell.SpellDefinition;
import com.jalmerel.spell.SpellEffects;
import com.jalmerel.titan.IcarusConfig;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/** Ranged flying duelist: orbits the target firing blinding bolts, withdraws when too close and repositions. */
public final class IcarusCombatGoal extends Goal {
    /**
     * Ticks the RANGED pose is held before tick returns the titan to IDLE.
     */
    private static final int SHOT_ACTION_TICKS = 8;
    private final TitanEntity icarus;
    private int attackCooldown;
    private int actionTicks;
    private int repositionTicks;
    /**
     * Rises by one per tick while close and blocked during retreat, decays by two otherwise; the
     * emergency strike needs at least 8.
     */
    private int trappedTicks;
    private int emergencyCooldown;
    /**
     * After an emergency strike, keeps the retreat branch running for this many ticks even once
     * the target is beyond the retreat range.
     */
    private int retreatLockTicks;
    /**
     * Sign, +1 or -1, that picks which side of the target the orbit and retreat drift toward.
     */
    private double orbitDirection = 1.0D;
    /**
     * Extra height above the base combat altitude, rerolled to 2.0..6.5 by chooseNewOrbit.
     */
    private double altitudeOffset = 4.0D;
    private boolean leftWing = true;

    public IcarusCombatGoal(TitanEntity icarus) {
        this.icarus = icarus;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        LivingEntity target = this.icarus.getTarget();
        return !this.icarus.isRecalling() && target != null && target.isAlive() && this.icarus.canAttack(target);
    }

    @Override
    public boolean canContinueToUse() {
        return this.canUse();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void start() {
        this.icarus.setNoGravity(true);
        this.chooseNewOrbit();
    }

    @Override
    public void stop() {
        this.icarus.getNavigation().stop();
        this.icarus.setTitanAction(TitanAction.IDLE);
        this.actionTicks = 0;
        this.trappedTicks = 0;
        this.retreatLockTicks = 0;
    }

    @Override
    public void tick() {
        LivingEntity target = this.icarus.getTarget();
        if (target == null || !target.isAlive() || this.icarus.isAlliedTitanTarget(target)) {
            // Clearing the target makes canUse fail, so the goal stops on the next check.
            this.icarus.setTarget(null);
            return;
        }
        if (this.attackCooldown > 0) {
            this.attackCooldown--;
        }
        if (this.emergencyCooldown > 0) {
            this.emergencyCooldown--;
        }
        if (this.retreatLockTicks > 0) {
            this.retreatLockTicks--;
        }
        // Decrements only positive values, so the pose resets to IDLE once, exactly when the
        // counter reaches zero.
        if (this.actionTicks > 0 && --this.actionTicks == 0) {
            this.icarus.setTitanAction(TitanAction.IDLE);
        }
        Vec3 aim = this.predictedTargetPoint(target);
        // Look at the predicted point so the bolts lead a moving target.
        this.icarus.getLookControl().setLookAt(aim.x, aim.y, aim.z, 75.0F, 75.0F);

        double distance = this.icarus.distanceTo(target);
        double retreatRange = IcarusConfig.RETREAT_RANGE.get();
        boolean hasShot = this.icarus.getSensing().hasLineOfSight(target);
        if (--this.repositionTicks <= 0) {
            this.chooseNewOrbit();
        }
        // The retreat lock forces retreat even at long range, and trap tracking only updates here;
        // the orbit branch clears it.
        if (distance < retreatRange || this.retreatLockTicks > 0) {
            this.retreatFrom(target, distance);
            this.updateTrappedState(target, distance);
        } else {
            this.trappedTicks = 0;
            this.repositionAround(target, aim, distance, hasShot);
        }
        // Firing window runs from half a block inside the retreat range to 4 blocks past the ideal
        // maximum; e.g. with a retreat range of 6 and ideal maximum of 14, shots fire between 5.5
        // and 18.
        if (hasShot
            && distance <= IcarusConfig.IDEAL_MAXIMUM_RANGE.get() + 4.0D
            && distance >= retreatRange - 0.5D
            && this.attackCooldown <= 0) {
            this.fireRangedAttack(target);
        }
    }

    private void repositionAround(
        LivingEntity target,
        Vec3 aim,
        double distance,
        boolean hasShot
    ) {
        double minimum = IcarusConfig.IDEAL_MINIMUM_RANGE.get();
        // Keeping ideal at least one block above minimum stops the clamp range below from
        // inverting.
        double ideal = Math.max(minimum + 1.0D, IcarusConfig.IDEAL_MAXIMUM_RANGE.get());
        // Rotating the flat direction (x, z) by 90 degrees gives (-z, x), a sideways vector whose
        // side is flipped by orbitDirection.
        Vec3 fromTargetToIcarus = this.horizontalDirection(
            this.icarus.position().subtract(aim));
        Vec3 side = new Vec3(
            -fromTargetToIcarus.z,
            0.0D,
            fromTargetToIcarus.x).scale(this.orbitDirection);

        double desiredRadius;
        double radialBias;
        // Three bands: out of sight or beyond ideal pulls inward (radius ideal-2.5, bias -0.75);
        // closer than minimum pushes out (minimum+1.5, bias +0.8); otherwise holds the current
        // distance clamped between minimum+0.5 and ideal-0.5.
        if (!hasShot || distance > ideal) {
            // Approach until a clean line of shot is available.
            desiredRadius = Math.max(minimum + 1.0D, ideal - 2.5D);
            radialBias = -0.75D;
        } else if (distance < minimum) {
            desiredRadius = minimum + 1.5D;
            radialBias = 0.8D;
        } else {
            desiredRadius = Mth.clamp(distance, minimum + 0.5D, ideal - 0.5D);
            radialBias = 0.0D;
        }
        if (!hasShot) {
            // Fly straight toward the target at combat height until it is in sight.
            double y = this.icarus.combatFlightY(
                target,
                Math.max(2.5D, target.getBbHeight() * 0.65D));
            this.flyToward(
                aim.x,
                y,
                aim.z,
                IcarusConfig.COMBAT_FLIGHT_SPEED.get());
            return;
        }

        // Orbit sideways around the target with a slight altitude wave.
        double preferredSide = 4.5D + this.icarus.getRandom().nextDouble() * 1.5D;
        // The point lies radius plus bias out from the aim and 4.5 to 6 blocks sideways;
        // recomputing it from the new position each tick keeps the titan sliding around the
        // target, e.g. radius 10 with side 5 targets a spot 10 out and 5 across.
        Vec3 orbit = aim
            .add(fromTargetToIcarus.scale(desiredRadius + radialBias))
            .add(side.scale(preferredSide));
        // Sine with amplitude 1.6 and a period of about 52 ticks; the id-based phase keeps several
        // such titans from bobbing in sync.
        double wave = Math.sin((this.icarus.tickCount + this.icarus.getId() * 7) * 0.12D) * 1.6D;
        double y = this.icarus.combatFlightY(
            target,
            Math.max(2.5D, target.getBbHeight() * 0.65D) + this.altitudeOffset + wave);
        this.flyToward(orbit.x, y, orbit.z, IcarusConfig.COMBAT_FLIGHT_SPEED.get());
    }

    private void retreatFrom(LivingEntity target, double distance) {
        // Move outward and sideways at once so terrain is less likely to pin Icarus.
        Vec3 outward = this.horizontalDirection(
            this.icarus.position().subtract(target.position()));
        // Sideways weight 0.65 against outward 1.0, normalized, so the escape heads about 33
        // degrees off straight back.
        Vec3 side = new Vec3(-outward.z, 0.0D, outward.x).scale(this.orbitDirection * 0.65D);
        Vec3 escape = outward.add(side).normalize();
        double backoff = Math.max(8.0D, IcarusConfig.IDEAL_MINIMUM_RANGE.get() + 2.0D);
        Vec3 goal = this.icarus.position().add(escape.scale(backoff));
        // Climbs at least 2.5 above its current height or 4 above the target's top, whichever is
        // higher, passed through capFlightY.
        double retreatY = this.icarus.capFlightY(
            target,
            Math.max(this.icarus.getY() + 2.5D, target.getY() + target.getBbHeight() + 4.0D));
        this.flyToward(
            goal.x,
            retreatY,
            goal.z,
            IcarusConfig.COMBAT_FLIGHT_SPEED.get() * 1.22D);

        // Emergency strike and knockback when cornered at close range.
        if (distance < 3.25D
            && this.trappedTicks >= 8
            && this.emergencyCooldown <= 0
            && this.icarus.getSensing().hasLineOfSight(target)) {
            if (this.icarus.performTitanAttack(target, TitanAction.MELEE, false)) {
                target.knockback(1.25D, this.icarus.getX() - target.getX(), this.icarus.getZ() - target.getZ());
                this.icarus.setDeltaMovement(this.icarus.getDeltaMovement()
                    .add(escape.scale(0.85D))
                    .add(0.0D, 0.35D, 0.0D));
                this.icarus.hasImpulse = true;
            }
            // Cooldown and retreat lock are set even when the attack fails, so a failed strike
            // isn't retried every tick.
            this.emergencyCooldown = 60;
            this.retreatLockTicks = 24;
        }
    }

    private void updateTrappedState(LivingEntity target, double distance) {
        // Counts as blocked on horizontal collision or when squared horizontal speed is under
        // 0.035, about 0.19 blocks per tick.
        boolean blocked = this.icarus.horizontalCollision
            || this.icarus.getDeltaMovement().horizontalDistanceSqr() < 0.035D;
        if (distance < 4.0D && blocked) {
            this.trappedTicks++;
        } else {
            this.trappedTicks = Math.max(0, this.trappedTicks - 2);
        }
    }

    private void fireRangedAttack(LivingEntity target) {
        this.icarus.setTitanAction(TitanAction.RANGED);
        this.actionTicks = SHOT_ACTION_TICKS;
        float roll = this.icarus.getRandom().nextFloat();
        // 22% of shots use the titan's own RANGED attack instead of bolts, with a longer cooldown
        // of base plus 12..23 ticks.
        if (roll < 0.22F) {
            this.icarus.performTitanAttack(
                target,
                TitanAction.RANGED,
                false);
            this.attackCooldown = IcarusConfig.BLINDING_BOLT_COOLDOWN.get()
                + 12 + this.icarus.getRandom().nextInt(12);
            return;
        }
        // Sometimes fire both wings at reduced damage, otherwise alternate single full bolts.
        boolean burst = this.icarus.getRandom().nextFloat() < 0.24F;
        if (burst) {
            this.spawnWingBolt(target, true, 0.55F);
            this.spawnWingBolt(target, false, 0.55F);
        } else {
            this.spawnWingBolt(target, this.leftWing, 1.0F);
            this.leftWing = !this.leftWing;
        }
        this.attackCooldown = IcarusConfig.BLINDING_BOLT_COOLDOWN.get()
            + this.icarus.getRandom().nextInt(10);
    }

    private void spawnWingBolt(
        LivingEntity target,
        boolean leftWing,
        float damageMultiplier
    ) {
        // Projectiles are only spawned on the server level; the client does nothing here.
        if (!(this.icarus.level() instanceof ServerLevel level)) {
            return;
        }
        SpellProjectileEntity bolt = SpellEffects.spawnProjectile(
            level,
            this.icarus,
            SpellDefinition.RAYPULSE,
            1.0F);
        if (bolt == null) {
            return;
        }
        Vec3 aim = this.predictedTargetPoint(target);
        Vec3 toward = this.horizontalDirection(aim.subtract(this.icarus.position()));
        Vec3 side = new Vec3(-toward.z, 0.0D, toward.x);
        double spread = Math.max(0.7D, this.icarus.getBbWidth() * 0.62D);
        // Launches from 68% of body height, offset sideways by at least 0.7 blocks toward the
        // chosen wing and 0.25 forward, so both burst bolts converge on the same aim point.
        Vec3 origin = this.icarus.position()
            .add(0.0D, this.icarus.getBbHeight() * 0.68D, 0.0D)
            .add(side.scale(leftWing ? -spread : spread))
            .add(toward.scale(0.25D));
        Vec3 direction = aim.subtract(origin);
        // A near-zero direction is skipped so shoot is never handed a vector with no heading.
        if (direction.lengthSqr() < 1.0E-6D) {
            return;
        }
        // Configure the bolt before adding it to the level.
        bolt.configureIcarusBlindingBolt();
        bolt.setDamageOverride(this.icarus.effectiveBasicDamage() * damageMultiplier);
        bolt.setPos(origin.x, origin.y, origin.z);
        bolt.shoot(
            direction.x,
            direction.y,
            direction.z,
            IcarusConfig.BLINDING_BOLT_SPEED.get().floatValue(),
            0.03F);
        level.addFreshEntity(bolt);
    }

    private Vec3 predictedTargetPoint(LivingEntity target) {
        // Aims at 58% of the target's height rather than its feet.
        Vec3 current = target.position().add(0.0D, target.getBbHeight() * 0.58D, 0.0D);
        // Lead time in ticks is distance over bolt speed, clamped to 1.5..7; e.g. 20 blocks at
        // speed 2 gives 10, clamped to 7, so the aim moves ahead by 7 ticks of the target's
        // velocity.
        double time = this.icarus.distanceTo(target) / IcarusConfig.BLINDING_BOLT_SPEED.get();
        time = Mth.clamp(time, 1.5D, 7.0D);
        return current.add(target.getDeltaMovement().scale(time * 1.0D));
    }

    private Vec3 horizontalDirection(Vec3 direction) {
        Vec3 flat = new Vec3(direction.x, 0.0D, direction.z);
        // When the horizontal offset is nearly zero, a random heading replaces it, avoiding
        // normalization of a zero vector.
        if (flat.horizontalDistanceSqr() < 1.0E-5D) {
            double angle = this.icarus.getRandom().nextDouble() * Math.PI * 2.0D;
            return new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
        }
        return flat.normalize();
    }

    private void chooseNewOrbit() {
        // Next reroll in 28 to 63 ticks; orbit direction flips with 55% chance each reroll.
        this.repositionTicks = 28 + this.icarus.getRandom().nextInt(36);
        if (this.icarus.getRandom().nextFloat() < 0.55F) {
            this.orbitDirection *= -1.0D;
        }
        this.altitudeOffset = 2.0D + this.icarus.getRandom().nextDouble() * 4.5D;
    }

    private void flyToward(
        double x,
        double y,
        double z,
        double speedModifier
    ) {
        PathThrottle.moveTo(this.icarus, x, y, z, speedModifier);
        // Acceleration speed is 0.58 of the modifier clamped to 0.85..1.55; e.g. a modifier of 1.2
        // gives 0.696, raised to 0.85.
        this.icarus.accelerateFlightToward(
            x,
            y,
            z,
            Mth.clamp(speedModifier * 0.58D, 0.85D, 1.55D));
    }
}
