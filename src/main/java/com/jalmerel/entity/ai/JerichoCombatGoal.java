/*
 * Runs a flying titan's fight against its current target as a tick-driven state machine. Each tick
 * counts down the shared cooldowns, advances phaseTicks and hands off to the handler for the
 * current phase. ENGAGE either brawls when close or chases, and can start the aerial loop CLIMB →
 * LINE_UP → DIVE → RECOVER → ENGAGE. While brawling, a weighted roll can start a melee move
 * (MOVE), which plays a fixed timeline of ticks and then returns to ENGAGE. Every phase change
 * resets phaseTicks to 0, and stop() releases any held rider so nothing stays mounted once the
 * goal ends.
 */
package com.jalmerel.entity.ai;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.entity.TitanEntity.TitanAction;

import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

/**
 * Jericho's combat behaviour. At close range she circles the target and uses
 * melee moves (punch, swipe, spike, grab). Further out she climbs to a setup
 * point above and beside the target, hovers briefly as a telegraph, then
 * dives at the target and pulls up again afterwards.
 */
public final class JerichoCombatGoal extends Goal {
    /**
     * Only the current phase's handler runs each tick; toEngage() and the begin* methods are the
     * only places that switch phase.
     */
    private enum Phase { ENGAGE, CLIMB, LINE_UP, DIVE, RECOVER, MOVE }

    /**
     * Below this distance (but outside close range) a dive is only a 45% roll, made once every 20
     * ticks.
     */
    private static final double DIVE_RANGE = 11.0;          // at or beyond this distance a ready dive is always started
    /**
     * Added to reach() to give closeRange(); inside it ENGAGE brawls instead of chasing and CLIMB
     * gives up. With the minimum reach of 3.4 this is 6.0 blocks.
     */
    private static final double CLOSE_MARGIN = 2.6;
    /**
     * These speeds are passed to accelerateFlightToward; a far chase uses a literal 0.682 instead
     * of CHASE_SPEED.
     */
    private static final double CHASE_SPEED = 0.62;
    private static final double CLIMB_SPEED = 0.58;
    /**
     * diveDirection is always normalized before use, so this is the exact velocity length set on
     * every dive tick.
     */
    private static final double DIVE_SPEED = 1.35;
    private static final double BRAWL_SPEED = 0.42;
    /**
     * The room check adds this to the target's feet, but setupPoint() adds it to the target's
     * mid-height before capping.
     */
    private static final double DIVE_ALTITUDE = 7.0;
    // Horizontal distance of the setup point from the target, on the side
    // she approached from.
    private static final double SETUP_MIN = 13.0;
    /**
     * Her current horizontal distance is clamped into this range, so a start 8 blocks out gives a
     * 13-block offset and one 20 blocks out gives 18.
     */
    private static final double SETUP_MAX = 18.0;
    /**
     * Minimum hover before a dive; with LINE_UP_TURN_MAX the dive starts between tick 10 and tick
     * 30 of LINE_UP.
     */
    private static final int LINE_UP_TICKS = 10;
    /**
     * CLIMB ends after this many ticks even if the setup point was never reached.
     */
    private static final int CLIMB_MAX_TICKS = 60;
    /**
     * Limit for a dive that never hits and never passes the target.
     */
    private static final int DIVE_MAX_TICKS = 40;
    /**
     * After a hit the dive goes on in a straight line for this many ticks before RECOVER.
     */
    private static final int FLY_THROUGH_TICKS = 8;
    /**
     * Length of RECOVER; over it the speed eases from 1.0 down to 0.45.
     */
    private static final int RECOVER_TICKS = 18;
    /**
     * Weight of the fresh target direction in each tick's heading blend; 0.88 of the old heading
     * is kept.
     */
    private static final double HOMING = 0.12;
    /**
     * Most degrees per tick the body yaw may change through turnToward.
     */
    private static final float TURN_FIGHT = 18f;
    private static final float TURN_FLY = 12f;
    /**
     * Cosine threshold for facing(); 0.80 is about 37 degrees either side of straight ahead.
     */
    private static final double FACING_DOT = 0.80;
    /**
     * Extra LINE_UP ticks allowed for turning before the dive goes ahead without facing the
     * target.
     */
    private static final int LINE_UP_TURN_MAX = 20;

    // Punch: single strike with a short lunge.
    private static final int PUNCH_TICKS = 20, PUNCH_IMPACT = 9, PUNCH_RECOVERY = 8;
    // Swipe: frontal arc hitting every enemy in front of her.
    private static final int SWIPE_TICKS = 22, SWIPE_IMPACT = 10, SWIPE_RECOVERY = 10;
    // Spike: hits every enemy around her.
    private static final int SPIKE_TICKS = 24, SPIKE_IMPACT = 11, SPIKE_RECOVERY = 12, SPIKE_COOLDOWN = 90;
    // Grab: catch → two squeezes while holding → throw forward.
    private static final int GRAB_TICKS = 36, GRAB_CATCH = 7;
    /**
     * Grab timeline in moveElapsed ticks: catch at 7, squeezes at 15 and 23, throw at 29, end at
     * GRAB_TICKS (36) unless shortened.
     */
    private static final int GRAB_SQUEEZE_1 = 15, GRAB_SQUEEZE_2 = 23, GRAB_THROW = 29;
    /**
     * Recovery values become meleeCooldown when a move ends. The grab and spike cooldowns are set
     * when the move starts, so they run even if it misses.
     */
    private static final int GRAB_RECOVERY = 14, GRAB_COOLDOWN = 160;

    private final TitanEntity jericho;
    /**
     * Current state; reset to ENGAGE by start(), stop() and toEngage().
     */
    private Phase phase = Phase.ENGAGE;
    /**
     * Incremented at the top of tick() before dispatch, so a phase's handler first sees 1 on the
     * tick after the phase was entered.
     */
    private int phaseTicks;
    /**
     * Each cooldown drops by one per tick and stops at 0; 0 or below means ready.
     */
    private int diveCooldown;
    private int meleeCooldown;
    private int spikeCooldown;
    private int grabCooldown;
    /**
     * Countdown between mid-range dive rolls. start() sets 0 so the first roll can happen at once;
     * toEngage() sets 20 to delay it.
     */
    private int decisionTicks;
    /**
     * Ticks left before the circling side may flip; strafeSide is +1 or -1 and picks the direction
     * around the target.
     */
    private int strafeTicks;
    private double strafeSide = 1.0;
    /**
     * Unit horizontal vector from the target toward her side, fixed when CLIMB begins.
     */
    private Vec3 setupDirection = Vec3.ZERO;
    /**
     * Unit heading during DIVE. beginRecover() replaces it with the flat or bounce direction that
     * RECOVER flies along.
     */
    private Vec3 diveDirection = Vec3.ZERO;
    /**
     * Set on the first contact tick of a dive; it stops homing and further hits, and picks the
     * longer recover cooldown.
     */
    private boolean diveHit;
    private int diveThroughTicks;
    /**
     * move is the running melee move. lastMove outlives it so chooseMove() can discourage an
     * immediate repeat.
     */
    private TitanAction move = TitanAction.IDLE;
    private TitanAction lastMove = TitanAction.IDLE;
    /**
     * moveTicks is the move's length and can be shortened mid-grab; moveElapsed counts from 1 on
     * the move's first tick.
     */
    private int moveTicks;
    private int moveElapsed;
    /**
     * Entity currently riding her during a grab; cleared on throw, escape, move end or stop().
     */
    @Nullable private LivingEntity grabbed;

    public JerichoCombatGoal(TitanEntity jericho) {
        this.jericho = jericho;
        // Claiming MOVE and LOOK keeps other goals that use these flags from steering her while
        // this one runs.
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        LivingEntity target = jericho.getTarget();
        // Recalling, a missing or dead target, or one she may not attack all keep the goal from
        // starting.
        return !jericho.isRecalling() && target != null && target.isAlive() && jericho.canAttack(target);
    }

    @Override
    public boolean canContinueToUse() {
        // Uses the same test, so the goal ends as soon as the target is lost or recall begins, and
        // stop() then cleans up.
        return canUse();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        // The timelines compare exact tick counts, so the goal must run every tick.
        return true;
    }

    @Override
    public void start() {
        phase = Phase.ENGAGE;
        phaseTicks = 0;
        decisionTicks = 0;
    }

    @Override
    public void stop() {
        // Releasing before anything else makes sure a grabbed entity is unmounted whenever the
        // goal ends.
        releaseGrab();
        jericho.getNavigation().stop();
        jericho.setTitanAction(TitanAction.IDLE);
        phase = Phase.ENGAGE;
        phaseTicks = 0;
        move = TitanAction.IDLE;
        moveTicks = 0;
        moveElapsed = 0;
    }

    @Override
    public void tick() {
        LivingEntity target = jericho.getTarget();
        // An allied or invalid target is dropped here; canContinueToUse() then fails and the goal
        // stops.
        if (target == null || !target.isAlive() || jericho.isAlliedTitanTarget(target)) {
            jericho.setTarget(null);
            return;
        }
        if (diveCooldown > 0) diveCooldown--;
        if (meleeCooldown > 0) meleeCooldown--;
        if (spikeCooldown > 0) spikeCooldown--;
        if (grabCooldown > 0) grabCooldown--;
        phaseTicks++;
        switch (phase) {
            case ENGAGE -> tickEngage(target);
            case CLIMB -> tickClimb(target);
            case LINE_UP -> tickLineUp(target);
            case DIVE -> tickDive(target);
            case RECOVER -> tickRecover(target);
            case MOVE -> tickMove(target);
        }
    }

    // Close: brawl. Otherwise chase, or start a dive when one is ready.
    private void tickEngage(LivingEntity target) {
        // Forces the idle animation each ENGAGE tick, clearing any windup or rise pose left from
        // an earlier phase.
        jericho.setTitanAction(TitanAction.IDLE);
        face(target, TURN_FIGHT);
        double distance = jericho.distanceTo(target);
        boolean hasLineOfSight = jericho.getSensing().hasLineOfSight(target);
        if (distance <= closeRange(target)) {
            tickBrawl(target, distance, hasLineOfSight);
            return;
        }
        // A dive needs the cooldown spent, sight of the target and a free hitbox-sized space above
        // it.
        boolean wantClimb = diveCooldown <= 0 && hasLineOfSight && hasDiveRoom(target);
        // Far away: always dive when possible, otherwise chase a bit faster.
        if (distance >= DIVE_RANGE) {
            if (wantClimb) {
                beginClimb(target);
            } else {
                chase(target, 0.682);
            }
            return;
        }
        // Pre-decrement: after toEngage() sets 20, the first roll comes 20 ticks later and one
        // follows every 20 ticks after that.
        if (--decisionTicks <= 0) {
            decisionTicks = 20;
            if (wantClimb && jericho.getRandom().nextFloat() < 0.45f) {
                beginClimb(target);
                return;
            }
        }
        chase(target, CHASE_SPEED);
    }

    private void chase(LivingEntity target, double speed) {
        // Fly at roughly the target's height.
        double combatFlightY = jericho.combatFlightY(target, target.getBbHeight() * 0.5 - jericho.getBbHeight() * 0.4 + 1.0);
        flyToward(target.getX(), combatFlightY, target.getZ(), speed);
    }

    // Checks that her hitbox fits at dive altitude above the target.
    private boolean hasDiveRoom(LivingEntity target) {
        AABB box = jericho.getBoundingBox();
        Vec3 diveTop = new Vec3(target.getX(), target.getY() + DIVE_ALTITUDE, target.getZ());
        // Shifts her current box so that her position lands exactly DIVE_ALTITUDE above the
        // target's feet, then tests that spot for blocks.
        AABB atAltitude = box.move(diveTop.x - jericho.getX(), diveTop.y - jericho.getY(), diveTop.z - jericho.getZ());
        return jericho.level().noCollision(jericho, atAltitude);
    }

    private void beginClimb(LivingEntity target) {
        // The setup point lies on the side of the target she is currently on.
        Vec3 fromTarget = jericho.position().subtract(target.position());
        // Only the horizontal part matters; the setup point takes its height from setupPoint().
        Vec3 horizontal = new Vec3(fromTarget.x, 0, fromTarget.z);
        // Directly above or below the target there is no horizontal offset, so the reverse of her
        // look is used. If that is vertical too, +X is the last fallback, which keeps normalize()
        // away from a zero vector.
        if (horizontal.lengthSqr() < 1.0E-4) {
            Vec3 look = jericho.getLookAngle();
            horizontal = new Vec3(-look.x, 0, -look.z);
        }
        if (horizontal.lengthSqr() < 1.0E-4) horizontal = new Vec3(1, 0, 0);
        setupDirection = horizontal.normalize();
        phase = Phase.CLIMB;
        phaseTicks = 0;
        jericho.setTitanAction(TitanAction.RISE);
    }

    /** The dive setup point: above the target and out to her side of it. */
    private Vec3 setupPoint(LivingEntity target) {
        // Distance is measured with her own Y in place of the target's, so only horizontal
        // separation counts.
        double horizontal = Mth.clamp(
                Math.sqrt(jericho.distanceToSqr(target.getX(), jericho.getY(), target.getZ())),
                SETUP_MIN, SETUP_MAX);
        double altitude = jericho.capFlightY(target, target.getY() + target.getBbHeight() * 0.5 + DIVE_ALTITUDE);
        // Recomputed every tick from the target's current position, so the setup point follows a
        // moving target.
        return new Vec3(target.getX(), altitude, target.getZ()).add(setupDirection.scale(horizontal));
    }

    private void tickClimb(LivingEntity target) {
        // If the target closes in during the climb, she returns to brawling rather than continuing
        // the setup.
        if (jericho.distanceTo(target) <= closeRange(target)) {
            toEngage();
            return;
        }
        Vec3 setupPoint = setupPoint(target);
        flyToward(setupPoint.x, setupPoint.y, setupPoint.z, CLIMB_SPEED);
        // The body turns toward where she is flying, while the look control keeps her head on the
        // target.
        turnToward(setupPoint.subtract(jericho.position()), TURN_FLY);
        jericho.getLookControl().setLookAt(target, 30f, 30f);
        // Arrival means within 2.5 blocks, compared squared.
        boolean atStation = jericho.position().distanceToSqr(setupPoint) < 2.5 * 2.5;
        // Stalled means that after 12 ticks her speed is below about 0.055 blocks per tick, for
        // example when blocked.
        boolean stalled = phaseTicks > 12 && jericho.getDeltaMovement().lengthSqr() < 0.003;
        if (atStation || stalled || phaseTicks >= CLIMB_MAX_TICKS) {
            beginLineUp(target);
        }
    }

    private void beginLineUp(LivingEntity target) {
        phase = Phase.LINE_UP;
        phaseTicks = 0;
        // Navigation is stopped so nothing moves her while she hovers.
        jericho.getNavigation().stop();
        jericho.setTitanAction(TitanAction.JERICHO_WINDUP);
        jericho.playSound(SoundEvents.RAVAGER_ROAR, 1.3f, 1.25f);
    }

    // Hover and turn toward the target while bone particles telegraph the
    // strike. Dive once facing (or after waiting long enough) if the target
    // is still in sight, aiming slightly ahead of its movement.
    private void tickLineUp(LivingEntity target) {
        jericho.getNavigation().stop();
        // Halving velocity every tick brings her to a near stop in a few ticks.
        jericho.setDeltaMovement(jericho.getDeltaMovement().scale(0.5));
        face(target, TURN_FIGHT);
        // Particles only on even ticks, and only on the server where sendParticles exists.
        if (jericho.level() instanceof ServerLevel level && phaseTicks % 2 == 0) {
            level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, new ItemStack(Items.BONE)),
                    jericho.getX(), jericho.getY(0.6), jericho.getZ(), 4, 0.6, 0.5, 0.6, 0.05);
        }
        // Example: facing the target at tick 10 dives then; never facing dives at tick 30.
        if (phaseTicks < LINE_UP_TICKS) return;
        if (!facing(target, FACING_DOT) && phaseTicks < LINE_UP_TICKS + LINE_UP_TURN_MAX) return;
        // Losing sight cancels the dive and sets a short 30-tick cooldown, so a new climb can't
        // begin at once.
        if (!jericho.getSensing().hasLineOfSight(target)) {
            diveCooldown = 30;
            toEngage();
            return;
        }
        // Aim at the target's chest with a little lead.
        Vec3 toChest = target.position().add(0, target.getBbHeight() * 0.5, 0)
                .add(target.getDeltaMovement().scale(6.0))
                .subtract(jericho.position().add(0, jericho.getBbHeight() * 0.45, 0));
        // A near-zero vector can't be normalized, so the dive is dropped and she goes back to
        // engaging.
        if (toChest.lengthSqr() < 1.0E-4) {
            toEngage();
            return;
        }
        diveDirection = toChest.normalize();
        diveHit = false;
        diveThroughTicks = 0;
        phase = Phase.DIVE;
        phaseTicks = 0;
        jericho.setTitanAction(TitanAction.DIVE);
        jericho.playSound(SoundEvents.PHANTOM_SWOOP, 1.6f, 0.6f);
    }

    // The heading homes on the target until it is hit and levels out when
    // the ground is close below. A collision ends the dive with a bounce.
    private void tickDive(LivingEntity target) {
        jericho.getNavigation().stop();
        // Homing stops after a hit, so she flies straight through the target.
        if (!diveHit) {
            Vec3 toChest = target.position().add(0, target.getBbHeight() * 0.5, 0)
                    .subtract(jericho.position().add(0, jericho.getBbHeight() * 0.45, 0));
            if (toChest.lengthSqr() > 1.0E-4) {
                // Blends 88% of the old heading with 12% of the direction to the target and
                // renormalizes, which limits how sharply she can turn.
                diveDirection = diveDirection.scale(1 - HOMING).add(toChest.normalize().scale(HOMING)).normalize();
            }
        }
        // When descending more steeply than y = -0.15 with solid ground within 2.5 blocks below, y
        // is raised to at least 0.05 and the heading renormalized, so she skims rather than
        // hitting the ground.
        if (diveDirection.y < -0.15 && groundBelow(2.5)) {
            diveDirection = new Vec3(diveDirection.x, Math.max(diveDirection.y, 0.05), diveDirection.z).normalize();
        }
        // The collision flags come from her last movement; a vertical collision only ends the dive
        // while heading down, and it bounces her back.
        if (jericho.horizontalCollision || (jericho.verticalCollision && diveDirection.y < 0)) {
            beginRecover(true);
            return;
        }
        // Velocity is overwritten every tick instead of accelerated, so the dive speed stays
        // exactly DIVE_SPEED.
        jericho.setDeltaMovement(diveDirection.scale(DIVE_SPEED));
        jericho.hasImpulse = true;
        faceDirection(diveDirection);
        // The box is inflated by 0.8 so that a near pass still counts as contact.
        if (!diveHit && jericho.getBoundingBox().inflate(0.8).intersects(target.getBoundingBox())) {
            impale(target);
        }
        // Recover a few ticks after a hit, once past the target, or on timeout.
        if (diveHit) {
            if (++diveThroughTicks >= FLY_THROUGH_TICKS) {
                beginRecover(false);
            }
            return;
        }
        // Crossing means the target lies more than 1.5 blocks behind her along the dive line.
        boolean crossedTarget = target.position().subtract(jericho.position()).dot(diveDirection) < -1.5;
        if (crossedTarget || phaseTicks >= DIVE_MAX_TICKS) {
            beginRecover(false);
        }
    }

    // Dive hit: damage, knockback along the dive line, a small lift and slowness.
    private void impale(LivingEntity target) {
        // Set before the attack, so a rejected attack still ends homing and prevents another hit
        // this dive.
        diveHit = true;
        // Knockback, slowness and effects only follow an attack that performTitanAttack reports as
        // landed.
        if (!jericho.performTitanAttack(target, TitanAction.DIVE, false)) return;
        // knockback pushes opposite to the vector given, so negating the dive direction sends the
        // target along her flight path.
        target.knockback(1.2, -diveDirection.x, -diveDirection.z);
        target.setDeltaMovement(target.getDeltaMovement().add(0, 0.3, 0));
        // Marks the velocity change so it is sent to clients.
        target.hurtMarked = true;
        // Slowness with amplifier 1 (level II) for 30 ticks.
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 1), jericho);
        jericho.playSound(SoundEvents.TRIDENT_HIT, 1.4f, 0.6f);
        jericho.playSound(SoundEvents.SKELETON_HURT, 1.2f, 0.45f);
        if (jericho.level() instanceof ServerLevel level) {
            Vec3 hit = target.position().add(0, target.getBbHeight() * 0.5, 0);
            level.sendParticles(ParticleTypes.CRIT, hit.x, hit.y, hit.z, 18, 0.35, 0.45, 0.35, 0.3);
            level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, new ItemStack(Items.BONE)),
                    hit.x, hit.y, hit.z, 10, 0.3, 0.4, 0.3, 0.12);
        }
    }

    /**
     * Only called from tickDive, so diveHit still reflects the dive that just ended.
     */
    private void beginRecover(boolean bounce) {
        phase = Phase.RECOVER;
        phaseTicks = 0;
        jericho.setTitanAction(TitanAction.RISE);
        Vec3 forward = new Vec3(diveDirection.x, 0, diveDirection.z);
        if (forward.lengthSqr() < 1.0E-4) forward = new Vec3(0, 0, 1);
        // A bounce sends her back 0.4 and up 0.9 before normalizing; otherwise she keeps her flat
        // forward heading.
        diveDirection = bounce
                ? forward.normalize().scale(-0.4).add(0, 0.9, 0).normalize()
                : forward.normalize();
        // A hit costs a longer cooldown (60 ticks) than a miss or bounce (45).
        diveCooldown = diveHit ? 60 : 45;
    }

    // Pull up while slowing down, then return to engaging.
    private void tickRecover(LivingEntity target) {
        jericho.getNavigation().stop();
        // Linear ease from 1.0 down to 0.45; at tick 9 the speed is 0.725, and the extra 0.22
        // upward keeps her climbing throughout.
        double speed = Mth.lerp(Mth.clamp(phaseTicks / (double) RECOVER_TICKS, 0, 1), 1.0, 0.45);
        Vec3 velocity = diveDirection.scale(speed).add(0, 0.22, 0);
        jericho.setDeltaMovement(velocity);
        jericho.hasImpulse = true;
        // For the first 8 ticks she snaps to her travel direction, then turns gradually back to
        // the target.
        if (phaseTicks < 8) {
            faceDirection(diveDirection);
        } else {
            face(target, TURN_FLY);
        }
        if (phaseTicks >= RECOVER_TICKS) {
            toEngage();
        }
    }

    private void tickBrawl(LivingEntity target, double distance, boolean hasLineOfSight) {
        double reach = reach(target);
        // Circle the target inside reach, at about its height.
        Vec3 fromTarget = jericho.position().subtract(target.position());
        Vec3 horizontal = new Vec3(fromTarget.x, 0, fromTarget.z);
        // Exactly on top of the target there is no horizontal offset, so +X is used to keep
        // normalize() valid.
        if (horizontal.lengthSqr() < 1.0E-4) horizontal = new Vec3(1, 0, 0);
        Vec3 away = horizontal.normalize();
        if (--strafeTicks <= 0) {
            // The side is reconsidered every 30 to 59 ticks, with an even chance of flipping.
            strafeTicks = 30 + jericho.getRandom().nextInt(30);
            if (jericho.getRandom().nextBoolean()) strafeSide = -strafeSide;
        }
        Vec3 tangent = new Vec3(-away.z, 0, away.x).scale(strafeSide * 0.8);
        // The circle point sits at 75% of reach from the target, nudged 0.8 blocks sideways; with
        // reach 3.4 that is 2.55 blocks out.
        Vec3 circlePoint = target.position().add(away.scale(reach * 0.75)).add(tangent);
        double combatFlightY = target.getY() + target.getBbHeight() * 0.55 - jericho.getBbHeight() * 0.45;
        flyToward(circlePoint.x, combatFlightY, circlePoint.z, BRAWL_SPEED);
        // A move needs melee cooldown spent, sight, range within reach and the target inside the
        // facing cone.
        if (meleeCooldown > 0 || !hasLineOfSight || distance > reach || !facing(target, FACING_DOT)) {
            return;
        }
        beginMove(chooseMove(target));
    }

    // Weighted roll. More enemies nearby favour the swipe and the spike; the
    // grab and spike are only in the pool when off cooldown.
    private TitanAction chooseMove(LivingEntity target) {
        // The crowd count can include the target itself, since it passes the same filter as any
        // other attackable entity.
        int crowd = enemiesAround(reach(target) + 1.0).size();
        boolean grabReady = grabCooldown <= 0 && isGrabbable(target);
        boolean spikeReady = spikeCooldown <= 0;
        TitanAction picked = rollMove(crowd, grabReady, spikeReady);
        // Reroll once on a repeat (punch may chain).
        if (picked == lastMove && picked != TitanAction.JERICHO_PUNCH) {
            picked = rollMove(crowd, grabReady, spikeReady);
        }
        return picked;
    }

    private TitanAction rollMove(int crowd, boolean grabReady, boolean spikeReady) {
        int punch = 40;
        // Example: crowd of 3 with both ready gives 40 + 50 + 20 + 34 = 144; crowd of 1 with
        // neither ready gives 40 + 28, so a punch is 40 in 68.
        int swipe = 28 + (crowd >= 2 ? 22 : 0);
        int grab = grabReady ? 20 : 0;
        int spike = spikeReady ? 14 + (crowd >= 3 ? 20 : 0) : 0;
        // Subtracting each weight in turn maps the roll onto the order punch, swipe, grab, spike;
        // a weight of 0 removes that move from the pool.
        int roll = jericho.getRandom().nextInt(punch + swipe + grab + spike) - punch;
        if (roll < 0) return TitanAction.JERICHO_PUNCH;
        roll -= swipe;
        if (roll < 0) return TitanAction.JERICHO_SWIPE;
        roll -= grab;
        return roll < 0 ? TitanAction.JERICHO_GRAB : TitanAction.JERICHO_SPIKE;
    }

    private void beginMove(TitanAction action) {
        move = action;
        lastMove = action;
        moveElapsed = 0;
        // Any action other than the three listed gets the punch length.
        moveTicks = switch (action) {
            case JERICHO_SWIPE -> SWIPE_TICKS;
            case JERICHO_GRAB -> GRAB_TICKS;
            case JERICHO_SPIKE -> SPIKE_TICKS;
            default -> PUNCH_TICKS;
        };
        if (action == TitanAction.JERICHO_SPIKE) spikeCooldown = SPIKE_COOLDOWN;
        if (action == TitanAction.JERICHO_GRAB) grabCooldown = GRAB_COOLDOWN;
        phase = Phase.MOVE;
        phaseTicks = 0;
        jericho.getNavigation().stop();
        jericho.setTitanAction(action);
    }

    private void tickMove(LivingEntity target) {
        moveElapsed++;
        jericho.getNavigation().stop();
        // While holding someone the grab code aims her look itself.
        if (grabbed == null) face(target, TURN_FIGHT);
        switch (move) {
            case JERICHO_PUNCH -> tickPunch(target);
            case JERICHO_SWIPE -> tickSwipe(target);
            case JERICHO_SPIKE -> tickSpike(target);
            case JERICHO_GRAB -> tickGrab(target);
            default -> { }
        }
        // When the move ends she also gets the per-move melee recovery, and any hold is released
        // before returning to ENGAGE.
        if (moveElapsed >= moveTicks) {
            meleeCooldown = switch (move) {
                case JERICHO_SWIPE -> SWIPE_RECOVERY;
                case JERICHO_SPIKE -> SPIKE_RECOVERY;
                case JERICHO_GRAB -> GRAB_RECOVERY;
                default -> PUNCH_RECOVERY;
            };
            releaseGrab();
            move = TitanAction.IDLE;
            toEngage();
        }
    }

    // Slow down during the windup, then lunge toward the target two ticks
    // before impact.
    private void lungeBeforeImpact(LivingEntity target, int impact) {
        // For a punch (impact 9) ticks 1 to 6 damp speed by 0.6 each and tick 7 adds a 0.35
        // horizontal push; later ticks do nothing here.
        if (moveElapsed == impact - 2) {
            Vec3 track = target.position().subtract(jericho.position());
            Vec3 horizontal = new Vec3(track.x, 0, track.z);
            if (horizontal.lengthSqr() > 1.0E-4) {
                jericho.setDeltaMovement(jericho.getDeltaMovement().add(horizontal.normalize().scale(0.35)));
                jericho.hasImpulse = true;
            }
        } else if (moveElapsed < impact - 2) {
            jericho.setDeltaMovement(jericho.getDeltaMovement().scale(0.6));
        }
    }

    private boolean inReach(LivingEntity target, double margin) {
        double threshold = reach(target) + margin;
        // Compared squared to avoid a square root; the target must also be in sight.
        return jericho.distanceToSqr(target) <= threshold * threshold && jericho.getSensing().hasLineOfSight(target);
    }

    private void tickPunch(LivingEntity target) {
        lungeBeforeImpact(target, PUNCH_IMPACT);
        // Damage happens only on the exact impact tick, with 1.2 blocks of slack beyond reach.
        if (moveElapsed != PUNCH_IMPACT || !inReach(target, 1.2)) {
            return;
        }
        if (jericho.performTitanAttack(target, TitanAction.JERICHO_PUNCH, false)) {
            // Passing her position minus the target's makes knockback push the target away from
            // her.
            target.knockback(0.9, jericho.getX() - target.getX(), jericho.getZ() - target.getZ());
            jericho.playSound(SoundEvents.PLAYER_ATTACK_STRONG, 1.3f, 0.6f);
            jericho.playSound(SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR, 0.8f, 0.55f);
        }
    }

    private void tickSwipe(LivingEntity target) {
        lungeBeforeImpact(target, SWIPE_IMPACT);
        if (moveElapsed != SWIPE_IMPACT) return;
        // Hits the target plus enemies in front of her or right next to her.
        Vec3 lookTrack = flatLook();
        double radius = reach(target) + 1.0;
        boolean landed = false;
        for (LivingEntity entity : enemiesAround(radius)) {
            Vec3 track = entity.position().subtract(jericho.position());
            Vec3 horizontal = new Vec3(track.x, 0, track.z);
            // An enemy counts as in the arc if it is within 1 block horizontally or within about
            // 78 degrees of her flat look (dot above 0.2).
            boolean inArc = horizontal.lengthSqr() < 1.0 || horizontal.normalize().dot(lookTrack) > 0.2;
            // The main target is always attempted, even outside the arc.
            if (entity != target && !inArc) continue;
            if (!jericho.getSensing().hasLineOfSight(entity)) continue;
            if (jericho.performTitanAttack(entity, TitanAction.JERICHO_SWIPE, false)) {
                entity.knockback(0.7, jericho.getX() - entity.getX(), jericho.getZ() - entity.getZ());
                landed = true;
            }
        }
        // The sweep sound plays even on a miss; the particles need at least one landed hit.
        jericho.playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.3f, 0.55f);
        if (landed && jericho.level() instanceof ServerLevel level) {
            Vec3 arc = jericho.position().add(lookTrack.scale(radius * 0.6)).add(0, jericho.getBbHeight() * 0.45, 0);
            level.sendParticles(ParticleTypes.SWEEP_ATTACK, arc.x, arc.y, arc.z, 3, 0.6, 0.2, 0.6, 0.0);
        }
    }

    private void tickSpike(LivingEntity target) {
        // Unlike the other moves there is no lunge; she only slows by half each tick until impact.
        if (moveElapsed < SPIKE_IMPACT) {
            jericho.setDeltaMovement(jericho.getDeltaMovement().scale(0.5));
            return;
        }
        if (moveElapsed != SPIKE_IMPACT) return;
        // Hits every enemy in the radius, in any direction.
        double radius = reach(target) + 0.5;
        for (LivingEntity entity : enemiesAround(radius)) {
            if (jericho.performTitanAttack(entity, TitanAction.JERICHO_SPIKE, false)) {
                entity.knockback(1.0, jericho.getX() - entity.getX(), jericho.getZ() - entity.getZ());
                entity.hurtMarked = true;
            }
        }
        jericho.playSound(SoundEvents.SKELETON_HURT, 1.4f, 0.4f);
        jericho.playSound(SoundEvents.TRIDENT_THROW.value(), 1.2f, 0.5f);
        if (jericho.level() instanceof ServerLevel level) {
            level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, new ItemStack(Items.BONE)),
                    jericho.getX(), jericho.getY(0.55), jericho.getZ(), 40, radius * 0.4, 0.6, radius * 0.4, 0.25);
            level.sendParticles(ParticleTypes.CRIT, jericho.getX(), jericho.getY(0.55), jericho.getZ(), 24, radius * 0.4, 0.5, radius * 0.4, 0.4);
        }
    }

    private void tickGrab(LivingEntity target) {
        // Ticks 1 to 6 reuse the lunge, which pushes on tick 5 for a catch at 7.
        if (moveElapsed < GRAB_CATCH) {
            lungeBeforeImpact(target, GRAB_CATCH);
            return;
        }
        if (moveElapsed == GRAB_CATCH) {
            // startRiding with force true mounts the target on her; any failure shortens the move
            // to end at tick 14 instead of 36.
            if (!isGrabbable(target) || !inReach(target, 0.8) || !target.startRiding(jericho, true)) {
                // Missed: shorten the move.
                moveTicks = 14;
                return;
            }
            grabbed = target;
            jericho.playSound(SoundEvents.ARMOR_EQUIP_CHAIN.value(), 1.4f, 0.5f);
            jericho.playSound(SoundEvents.RAVAGER_ATTACK, 1.0f, 0.8f);
            return;
        }
        // Copied to a local so the checks below work on one reference.
        LivingEntity hold = grabbed;
        if (hold == null) return;
        // If the held entity died or got off, the move ends within 6 more ticks, or sooner if
        // already shorter.
        if (!hold.isAlive() || hold.getVehicle() != jericho) {
            grabbed = null;
            moveTicks = Math.min(moveTicks, moveElapsed + 6);
            return;
        }
        // Holding dampens her movement by 0.4 each tick.
        jericho.setDeltaMovement(jericho.getDeltaMovement().scale(0.4));
        jericho.getLookControl().setLookAt(hold, 30f, 30f);
        if (moveElapsed == GRAB_SQUEEZE_1 || moveElapsed == GRAB_SQUEEZE_2) {
            jericho.performTitanAttack(hold, TitanAction.JERICHO_GRAB, false);
            jericho.playSound(SoundEvents.SKELETON_HURT, 0.9f, 0.6f);
        } else if (moveElapsed == GRAB_THROW) {
            // Release and throw forward along her flat look direction.
            Vec3 forward = flatLook();
            // Dismounting before the damage and velocity means the thrown entity moves on its own.
            hold.stopRiding();
            grabbed = null;
            jericho.performTitanAttack(hold, TitanAction.JERICHO_PUNCH, false);
            // The throw sets absolute velocity: 1.5 times her flat look horizontally and 0.35
            // upward.
            hold.setDeltaMovement(forward.x * 1.5, 0.35, forward.z * 1.5);
            hold.hurtMarked = true;
            jericho.playSound(SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.4f, 0.6f);
        }
    }

    // Small enough to carry, not already riding or ridden, and not a boss.
    private boolean isGrabbable(LivingEntity entity) {
        // Size limits are 3.2 tall and 2.0 wide; types that can't be serialized or are tagged as
        // bosses are excluded.
        return entity.getBbHeight() <= 3.2f
                && entity.getBbWidth() <= 2.0f
                && !entity.isPassenger()
                && !entity.isVehicle()
                && entity.getType().canSerialize()
                && !entity.getType().is(Tags.EntityTypes.BOSSES);
    }

    private void releaseGrab() {
        // Unmounts only an entity still riding her, so an entity that already escaped is left
        // alone.
        if (grabbed != null && grabbed.getVehicle() == jericho) {
            grabbed.stopRiding();
        }
        grabbed = null;
    }

    // Attackable living entities nearby: the target, mobs targeting her or
    // her owner, and monsters. Excludes her owner and anything riding her.
    private List<LivingEntity> enemiesAround(double radius) {
        LivingEntity target = jericho.getTarget();
        LivingEntity owner = jericho.getOwner();
        // Entities whose boxes meet her box inflated by radius on every side are found first, then
        // filtered.
        return jericho.level().getEntitiesOfClass(LivingEntity.class, jericho.getBoundingBox().inflate(radius),
                candidate -> candidate != jericho
                        && candidate != owner
                        && candidate.isAlive()
                        && candidate.getVehicle() != jericho
                        && !jericho.isAlliedTitanTarget(candidate)
                        && jericho.canAttack(candidate)
                        && (candidate == target
                                || (candidate instanceof Mob mob && (mob.getTarget() == jericho || owner != null && mob.getTarget() == owner))
                                || candidate instanceof Enemy));
    }

    private double reach(LivingEntity target) {
        // Reach is half their combined widths plus 1.7, never below 3.4; a 3-wide titan and a
        // 0.6-wide target give 3.5.
        return Math.max(3.4, (jericho.getBbWidth() + target.getBbWidth()) * 0.5 + 1.7);
    }

    private double closeRange(LivingEntity target) {
        return reach(target) + CLOSE_MARGIN;
    }

    private boolean groundBelow(double depth) {
        // Her box is shifted straight down by depth, and any collision there means solid ground
        // lies within that distance.
        AABB probe = jericho.getBoundingBox().move(0, -depth, 0);
        return !jericho.level().noCollision(jericho, probe);
    }

    private Vec3 flatLook() {
        Vec3 look = jericho.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        // A vertical look has no flat part, so +Z is used instead.
        return flat.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : flat.normalize();
    }

    private void faceDirection(Vec3 travel) {
        // Snaps yaw, body and head at once; used where she must face exactly along her flight.
        if (travel.horizontalDistanceSqr() < 1.0E-5) return;
        float yaw = (float) (Mth.atan2(travel.z, travel.x) * 57.2957763671875) - 90.0f;
        jericho.setYRot(yaw);
        jericho.yBodyRot = yaw;
        jericho.yHeadRot = yaw;
    }

    private void face(LivingEntity target, float turnSpeed) {
        turnToward(target.position().subtract(jericho.position()), turnSpeed);
        jericho.getLookControl().setLookAt(target, 30f, 30f);
    }

    private void turnToward(Vec3 track, float turnSpeed) {
        if (track.horizontalDistanceSqr() < 1.0E-4) return;
        float desiredYaw = (float) (Mth.atan2(track.z, track.x) * 57.2957763671875) - 90.0f;
        // approachDegrees moves the body yaw toward the goal by at most turnSpeed degrees per
        // tick.
        float yaw = Mth.approachDegrees(jericho.yBodyRot, desiredYaw, turnSpeed);
        jericho.setYRot(yaw);
        // Only yaw and body turn here; the head follows the look control set by the caller.
        jericho.yBodyRot = yaw;
    }

    private boolean facing(LivingEntity target, double dot) {
        Vec3 track = target.position().subtract(jericho.position());
        Vec3 horizontal = new Vec3(track.x, 0, track.z);
        double length = horizontal.length();
        // When the target is almost on top of her, direction is unstable, so it counts as facing.
        if (length < Math.max(0.5, jericho.getBbWidth() * 0.5)) return true;
        float bodyYawRadians = jericho.yBodyRot * Mth.DEG_TO_RAD;
        // Forward vector built from body yaw in the same convention that turnToward writes.
        Vec3 forward = new Vec3(-Mth.sin(bodyYawRadians), 0, Mth.cos(bodyYawRadians));
        return forward.dot(horizontal.scale(1.0 / length)) >= dot;
    }

    private void flyToward(double x, double y, double z, double speed) {
        // Path toward the point and steer the flight directly as well.
        PathThrottle.moveTo(jericho, x, y, z, 1.0);
        jericho.accelerateFlightToward(x, y, z, speed);
    }

    /**
     * decisionTicks of 20 holds off the next dive roll for 20 ticks after any return to ENGAGE.
     */
    private void toEngage() {
        phase = Phase.ENGAGE;
        phaseTicks = 0;
        decisionTicks = 20;
        jericho.setTitanAction(TitanAction.IDLE);
    }
}
