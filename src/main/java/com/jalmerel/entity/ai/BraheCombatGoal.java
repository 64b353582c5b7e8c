package com.jalmerel.entity.ai;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.entity.TitanEntity.TitanAction;
import com.jalmerel.titan.BraheTuning;
import com.jalmerel.titan.TitanControl;
import com.jalmerel.titan.power.TitanPowerSystem;
import com.jalmerel.titan.power.TitanPowers;

import java.util.EnumSet;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Brahe's combat AI. Each move is a timed action driven tick by tick from
 * {@link #tickMove(LivingEntity)}.
 *
 * Moves:
 *   - POUND  — ground pound in front of him (AOE shockwave)
 *   - CHARGE — charge that turns into a RAM on contact
 *   - GRAPPLE — a titan-sized foe held and dragged, then slammed
 *   - LEAP   — anticipation, arc, slam (AOE shockwave)
 *   - ROAR   — opening roar
 *   - melee punch / rock throw
 */
public final class BraheCombatGoal extends Goal {

    // ── action kinds ──
    private static final int PUNCH = 0;
    private static final int ROCK = 3;
    private static final int ROAR = 10;
    private static final int CHARGE = 11;
    private static final int RAM = 12;
    private static final int POUND = 13;
    private static final int GRAPPLE = 14;
    private static final int LEAP = 15;

    // tick of each move at which it lands its hit / releases
    private static final int PUNCH_IMPACT = BraheTuning.PUNCH_IMPACT_TICK;
    private static final int POUND_IMPACT = BraheTuning.POUND_IMPACT_TICK;
    private static final int GRAPPLE_SLAM = BraheTuning.GRAPPLE_SHOVE_TICK;
    private static final int LEAP_LIFT = BraheTuning.LEAP_OFF_TICK;
    private static final int LEAP_SLAM = BraheTuning.LEAP_LAND_TICK;
    private static final int ROCK_RELEASE = BraheTuning.THROW_RELEASE_TICK;

    private final TitanEntity t;
    private int kind = -1;
    private int ticks;

    // cooldowns
    private int atk;
    private int rock;
    private int pathTicks;
    private int power;
    private int charge;
    private int pound;
    private int grapple;
    private int leap;
    private int roar;

    // reachability + ability bookkeeping
    private int hits; // consecutive punches since the last pound
    private int foreignAct; // ticks another action has held the action state
    private double lastDist = Double.MAX_VALUE; // horizontal distance at the previous check
    private int stalled; // ticks making no horizontal progress
    private boolean blocked; // target too far above, or the chase has stalled
    private net.minecraft.world.phys.Vec3 aim; // where the current throw/leap is headed
    private net.minecraft.world.phys.Vec3 leapFrom; // leap origin
    private net.minecraft.world.phys.Vec3 chargeDir; // committed charge path
    private LivingEntity held; // grapple victim

    public BraheCombatGoal(TitanEntity t) {
        this.t = t;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        LivingEntity tgt = this.t.getTarget();
        return !this.t.isRecalling() && !this.t.isSeekerRollActive()
                && tgt != null && tgt.isAlive();
    }

    /**
     * Same leap exception as in tick(), so an airborne leap is never cut off with gravity left
     * off.
     */
    @Override
    public boolean canContinueToUse() {
        // A leap in flight runs to completion even if the target is lost;
        // the leap's own ticks clean it up.
        return this.canUse() || (this.kind == LEAP && this.ticks > 0);
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void start() {
        LivingEntity tgt = this.t.getTarget();
        // Opening roar when the target is still some distance away.
        if (this.roar == 0 && tgt != null && !this.t.braheArriving() && this.t.distanceTo(tgt) > 6.0) {
            // A roar sets the roar cooldown to 600 ticks, so it opens a fight at most once per 30
            // seconds.
            this.begin(ROAR, TitanAction.BRAHE_ROAR);
        }
    }

    @Override
    public void stop() {
        this.t.getNavigation().stop();
        this.t.setSprinting(false);
        this.t.setNoGravity(false);
        this.t.setTitanAction(TitanAction.IDLE);
        // kind -1 with ticks 0 means no move is running; tick() checks ticks > 0 to hand control
        // to tickMove().
        this.kind = -1;
        this.ticks = 0;
        this.held = null;
        this.stalled = 0;
        this.blocked = false;
        this.lastDist = Double.MAX_VALUE;
    }

    /** Melee reach: half of both hitbox widths plus the given base. */
    public static double reach(TitanEntity titan, LivingEntity tgt, double base) {
        return base + (titan.getBbWidth() + tgt.getBbWidth()) * 0.5;
    }

    /**
     * May the titan switch targets right now? Yes when there is no live
     * target or while it is maintaining; otherwise only once the current
     * target is more than 9 blocks away.
     */
    public static boolean mayRetarget(TitanEntity t) {
        LivingEntity cur = t.getTarget();
        if (cur == null || !cur.isAlive()) return true;
        if (TitanControl.maintaining(t)) return true;
        // Compared squared to avoid a square root: 81 is 9 blocks.
        return t.distanceToSqr(cur) > BraheTuning.COMMIT_DISTANCE * BraheTuning.COMMIT_DISTANCE;
    }

    // ══════════════════ reach + facing ══════════════════

    private boolean inMelee(LivingEntity tgt, double base) {
        // Horizontal reach, with the target's hitbox reaching at least his
        // feet and its feet no more than 5.2 blocks above them.
        net.minecraft.world.phys.Vec3 off = this.t.position().subtract(tgt.position());
        return off.horizontalDistance() <= reach(this.t, tgt, base)
                && tgt.getBoundingBox().maxY >= this.t.getY() // can't punch what's below the floor
                && tgt.getY() <= this.t.getY() + BraheTuning.ARM_HEIGHT;
    }

    /** Horizontal forward vector from the body yaw. */
    private net.minecraft.world.phys.Vec3 fwd() {
        double r = Math.toRadians(this.t.yBodyRot);
        return new net.minecraft.world.phys.Vec3(-Math.sin(r), 0.0, Math.cos(r));
    }

    private boolean inFront(LivingEntity tgt, double cosMin) {
        net.minecraft.world.phys.Vec3 to = tgt.position().subtract(this.t.position()).multiply(1.0, 0.0, 1.0);
        // A target almost exactly overhead counts as in front, avoiding normalizing a near-zero
        // vector.
        if (to.lengthSqr() < 1.0e-4) return true;
        return this.fwd().dot(to.normalize()) >= cosMin;
    }

    private void face(net.minecraft.world.phys.Vec3 at) {
        net.minecraft.world.phys.Vec3 d = at.subtract(this.t.position());
        if (d.horizontalDistanceSqr() < 1.0e-4) return;
        // Minecraft yaw is measured from +Z with X negative, matching fwd(): yaw 0 faces +Z, yaw
        // 90 faces -X.
        float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        this.t.setYRot(yaw);
        this.t.setYBodyRot(yaw);
        this.t.setYHeadRot(yaw);
    }

    // ══════════════════ lifecycle ══════════════════

    private void begin(int kind, TitanAction ta) {
        // Any pending interrupt flag is cleared as a move starts so it cannot cancel the new move.
        this.t.consumeBraheInterrupt();
        this.kind = kind;
        this.ticks = 1;
        this.t.getNavigation().stop();
        this.t.setSprinting(false);
        this.t.setTitanAction(ta);
    }

    private void finish(int cooldown) {
        this.kind = -1;
        this.ticks = 0;
        this.held = null;
        // Max keeps a longer cooldown already running from being shortened.
        this.atk = Math.max(this.atk, cooldown);
        this.t.setNoGravity(false);
        this.t.setSprinting(false);
        this.t.setTitanAction(TitanAction.IDLE);
    }

    private int crowd(double r) {
        return this.t.level().getEntitiesOfClass(LivingEntity.class,
                this.t.getBoundingBox().inflate(r), e -> e != this.t && e.isAlive()
                        && TitanControl.validCombatTarget(this.t, e) && !this.t.isAlliedTitanTarget(e)).size();
    }

    // ══════════════════ tick ══════════════════

    @Override
    public void tick() {
        LivingEntity tgt = this.t.getTarget();
        // A leap in flight keeps running even without a target.
        if ((tgt == null || !tgt.isAlive())
                && !(this.kind == LEAP && this.ticks > 0)) return;
        // Drop the target while maintaining or once it is no longer a valid
        // combat target; a leap in flight skips the check.
        if (tgt != null && TitanControl.maintaining(this.t)
                && !(this.kind == LEAP && this.ticks > 0)) {
            this.t.setTarget(null);
            return;
        }
        if (tgt != null && !TitanControl.validCombatTarget(this.t, tgt)
                && !(this.kind == LEAP && this.ticks > 0)) {
            this.t.setTarget(null);
            return;
        }

        // Cooldowns only count down while the goal runs with a target, so they pause while idle.
        if (this.atk > 0) this.atk--;
        if (this.rock > 0) this.rock--;
        if (this.power > 0) this.power--;
        if (this.pathTicks > 0) this.pathTicks--;
        if (this.charge > 0) this.charge--;
        if (this.pound > 0) this.pound--;
        if (this.grapple > 0) this.grapple--;
        if (this.leap > 0) this.leap--;
        if (this.roar > 0) this.roar--;

        if (this.ticks > 0) {
            this.tickMove(tgt);
            return;
        }
        this.t.getLookControl().setLookAt(tgt, BraheTuning.TURN_SPEED, BraheTuning.TURN_SPEED);
        // Stand still while the arrival sequence plays.
        if (this.t.braheArriving()) return;
        // Another action left set for 24 ticks is reset to idle.
        if (this.t.titanAction() != TitanAction.IDLE) {
            // foreignAct is only reset when the action is idle, so it counts consecutive ticks.
            if (++this.foreignAct >= 24) this.t.setTitanAction(TitanAction.IDLE);
        } else {
            this.foreignAct = 0;
        }

        // Titan powers take priority whenever they are off cooldown.
        if (this.power == 0 && this.atk == 0 && TitanPowers.hasPowers(this.t.definition())
                && TitanPowerSystem.tryUseBestPower(this.t, tgt)) {
            this.t.getNavigation().stop();
            this.power = 24;
            this.atk = 12;
            return;
        }

        boolean melee = this.inMelee(tgt, BraheTuning.REACH_BONUS);
        this.trackReachability(tgt, melee);
        net.minecraft.world.phys.Vec3 hv = this.t.position().subtract(tgt.position());
        double hd = hv.horizontalDistance();
        boolean sees = this.t.getSensing().hasLineOfSight(tgt);

        if (melee) {
            this.t.getNavigation().stop();
            this.t.setSprinting(false);
            if (this.atk == 0) this.chooseMelee(tgt);
            return;
        }

        // Gap-closers only when standing on the ground with a clear line of
        // sight to the target.
        if (this.atk == 0 && sees && this.t.onGround()) {
            double dy = tgt.getY() - this.t.getY();
            // Charge wants near-level ground, |dy| under 2.5, and a target 7 to 24 blocks off.
            if (this.charge == 0 && hd >= BraheTuning.CHARGE_MIN && hd <= BraheTuning.CHARGE_MAX && Math.abs(dy) < 2.5) {
                this.startCharge(tgt);
                return;
            }
            if (this.leap == 0 && hd >= BraheTuning.LEAP_MIN && hd <= BraheTuning.LEAP_MAX && dy < 7.0
                    && (this.blocked || dy > 1.5 || this.charge > 0)) {
                this.startLeap(tgt);
                return;
            }
            if (this.rock == 0 && this.wantsRock(tgt)) {
                this.startThrow(tgt);
                return;
            }
        }

        this.walkToward(tgt, hd);
    }

    /**
     * Tracks chase progress: no progress while the path is done, or bumping
     * into a wall, counts as stalled; clear progress works the count back
     * down. The target is blocked when it is more than 5.2 blocks above or
     * the chase has stalled for over 50 ticks.
     */
    private void trackReachability(LivingEntity tgt, boolean melee) {
        if (melee) {
            this.stalled = 0;
            this.blocked = false;
            return;
        }
        boolean above = tgt.getY() > this.t.getY() + BraheTuning.ARM_HEIGHT;
        net.minecraft.world.phys.Vec3 d = this.t.position().subtract(tgt.position());
        double dist = d.horizontalDistance();
        // A margin of 0.02 tolerates jitter; with lastDist holding the previous check, this counts
        // ticks without progress rather than against a best ever.
        if ((dist > this.lastDist - 0.02 && this.t.getNavigation().isDone()) || this.t.horizontalCollision) {
            this.stalled++;
        } else if (dist < this.lastDist - 0.05) {
            this.stalled = Math.max(0, this.stalled - 2);
        }
        this.lastDist = dist;
        // After more than 50 stalled ticks the target counts as blocked, which enables leap and
        // rock throws.
        this.blocked = above || this.stalled > 50;
    }

    /**
     * Throw a rock at a target within 40 blocks when it is blocked, or when
     * it is not a titan and at least 13 blocks away.
     */
    private boolean wantsRock(LivingEntity tgt) {
        double d = this.t.distanceTo(tgt);
        if (d > BraheTuning.ROCK_MAX_DISTANCE) return false;
        if (this.blocked) return true;
        if (tgt instanceof TitanEntity) return false;
        return d >= BraheTuning.ROCK_MIN_DISTANCE;
    }

    private void walkToward(LivingEntity tgt, double hd) {
        // A target high above and close by can't be walked to: hold position.
        if (tgt.getY() > this.t.getY() + BraheTuning.ARM_HEIGHT && hd < 9.0) {
            this.t.getNavigation().stop();
            this.t.setSprinting(false);
            return;
        }
        boolean sprint = hd > BraheTuning.RUN_DISTANCE;
        this.t.setSprinting(sprint);
        // Pathing is refreshed at most every 10 ticks through the pathTicks cooldown.
        if (this.pathTicks == 0) {
            this.t.getNavigation().moveTo(tgt, sprint ? BraheTuning.RUN_SPEED_MODIFIER : BraheTuning.WALK_SPEED_MODIFIER);
            this.pathTicks = 10;
        }
        // Footstep sounds and dust while moving on the ground.
        if (this.t.onGround() && this.t.getDeltaMovement().horizontalDistanceSqr() > 1.0e-3
                && ++this.strideTicks >= (sprint ? 7 : 16)) {
            this.strideTicks = 0;
            this.t.playSound(SoundEvents.IRON_GOLEM_STEP, sprint ? 1.3f : 1.1f, 0.5f);
            if (this.t.level() instanceof ServerLevel sl) {
                sl.sendParticles(ParticleTypes.POOF, this.t.getX(), this.t.getY() + 0.1, this.t.getZ(),
                        sprint ? 6 : 4, 0.9, 0.05, 0.9, 0.01);
            }
        }
    }

    private int strideTicks; // stride-dust accumulator (ambient feedback, not physics)

    private void chooseMelee(LivingEntity tgt) {
        // 0.55 is the cosine limit, about 57 degrees either side of the body facing.
        boolean front = this.inFront(tgt, 0.55);
        int crowd = this.crowd(5.0);
        // Pound triggers when 2 or more foes are within 5 blocks, after 3 punches in a row, or
        // when the target is off to the side or behind.
        if (this.pound == 0 && (crowd >= 2 || this.hits >= 3 || !front)) {
            this.hits = 0;
            this.pound = BraheTuning.POUND_COOLDOWN;
            this.begin(POUND, TitanAction.BRAHE_POUND);
            this.t.playSound(SoundEvents.RAVAGER_ROAR, 1.0f, 0.6f);
            return;
        }
        // Grapple only titan-sized foes that are not much bigger than Brahe,
        // not story guardians and not being recalled.
        if (this.grapple == 0 && front && tgt instanceof TitanEntity te
                && tgt.getBbHeight() >= 2.5
                && tgt.getBbHeight() <= this.t.getBbHeight() * 1.15
                && tgt.getBbWidth() <= this.t.getBbWidth() * 1.3
                && !te.isStoryGuardian() && !te.isRecalling()) {
            this.grapple = BraheTuning.GRAPPLE_COOLDOWN;
            this.held = tgt;
            this.begin(GRAPPLE, TitanAction.BRAHE_GRAPPLE);
            this.t.playSound(SoundEvents.RAVAGER_STUNNED, 1.0f, 0.5f);
            return;
        }
        // A target outside the front cone with pound on cooldown gets no attack this tick; he
        // waits for it to come round.
        if (!front) return;
        this.hits++;
        this.begin(PUNCH, TitanAction.MELEE);
        this.t.playSound(SoundEvents.RAVAGER_ATTACK, 0.8f, 0.55f);
    }

    // ══════════════════ move kick-offs ══════════════════

    private void startCharge(LivingEntity tgt) {
        this.charge = BraheTuning.CHARGE_COOLDOWN;
        this.begin(CHARGE, TitanAction.BRAHE_CHARGE);
        this.t.setSprinting(true);
        this.chargeDir = tgt.position().subtract(this.t.position()).multiply(1.0, 0.0, 1.0).normalize();
        this.t.playSound(SoundEvents.RAVAGER_ROAR, 1.2f, 0.7f);
    }

    private void startLeap(LivingEntity tgt) {
        this.leap = BraheTuning.LEAP_COOLDOWN;
        this.begin(LEAP, TitanAction.BRAHE_LEAP);
        this.aim = tgt.position();
        this.leapFrom = this.t.position();
    }

    private void startThrow(LivingEntity tgt) {
        this.rock = BraheTuning.ROCK_COOLDOWN;
        this.begin(ROCK, TitanAction.BRAHE_THROW);
        this.aim = tgt.position().add(0.0, tgt.getBbHeight() * 0.55, 0.0);
    }

    // ══════════════════ move state machines ══════════════════

    private void tickMove(LivingEntity tgt) {
        // The counter is read then incremented, so k starts at 1 on the tick after begin() and
        // each move's tick constants compare against that value.
        int k = this.ticks++;
        this.t.consumeBraheInterrupt();
        // Charge and leap drive their own movement and facing, so they skip the rooting and
        // look-at.
        if (this.kind != CHARGE && this.kind != LEAP) {
            this.t.getNavigation().stop();
            // Horizontal velocity is cut to 20% each tick so he stays rooted during stationary
            // moves; vertical motion is kept so gravity still applies.
            this.t.setDeltaMovement(this.t.getDeltaMovement().multiply(0.2, 1.0, 0.2));
            // Looking at the target stops at the move's impact tick so the hit lands where he
            // faced, not where the target dodged to.
            if (tgt != null && k < this.impactTick()) this.t.getLookControl().setLookAt(tgt, BraheTuning.TURN_SPEED_ATTACKING, BraheTuning.TURN_SPEED_ATTACKING);
        }
        switch (this.kind) {
            case ROAR -> this.tickRoar(k);
            case PUNCH -> {
                if (k == PUNCH_IMPACT && tgt != null) this.resolvePunch(tgt);
                if (k >= BraheTuning.PUNCH_END_TICK) this.finish(BraheTuning.PUNCH_COOLDOWN);
            }
            case POUND -> {
                if (k == POUND_IMPACT) {
                    // The shockwave is centred one block beyond the front edge of his hitbox.
                    net.minecraft.world.phys.Vec3 c = this.t.position().add(this.fwd().scale(this.t.getBbWidth() * 0.5 + 1.0));
                    this.t.braheShockwave(c, BraheTuning.POUND_RADIUS, BraheTuning.POUND_DAMAGE, BraheTuning.POUND_LIFT, BraheTuning.POUND_KNOCKBACK);
                }
                if (k >= BraheTuning.POUND_END_TICK) this.finish(16);
            }
            case RAM -> {
                // Recovery after a charge hit.
                if (k >= BraheTuning.RAM_END_TICK) this.finish(14);
            }
            case CHARGE -> this.tickCharge(k, tgt);
            case GRAPPLE -> this.tickGrapple(k);
            case LEAP -> this.tickLeap(k);
            case ROCK -> this.tickThrow(k, tgt);
            // An unknown kind ends at once with a 10-tick cooldown.
            default -> this.finish(10);
        }
    }

    /** Tick until which the titan keeps looking at the target during a move. */
    private int impactTick() {
        return switch (this.kind) {
            case PUNCH -> PUNCH_IMPACT;
            case POUND -> POUND_IMPACT;
            case GRAPPLE -> BraheTuning.GRAPPLE_LOCK_TICK;
            case LEAP -> LEAP_LIFT;
            case ROCK -> ROCK_RELEASE;
            default -> 0;
        };
    }

    private void tickRoar(int k) {
        if (k == 8) {
            this.t.playSound(SoundEvents.RAVAGER_ROAR, 1.6f, 0.45f);
            this.t.playSound(SoundEvents.WARDEN_ROAR, 0.7f, 0.8f);
        }
        if (this.t.level() instanceof ServerLevel sl && k >= 8 && k <= 22 && k % 3 == 0) {
            sl.sendParticles(ParticleTypes.WITCH, this.t.getX(), this.t.getY(0.55), this.t.getZ(),
                    10, 1.0, 1.2, 1.0, 0.05);
            if (k == 11) {
                sl.sendParticles(ParticleTypes.SONIC_BOOM, this.t.getX(), this.t.getEyeY(), this.t.getZ(),
                        1, 0, 0, 0, 0);
            }
        }
        if (k >= BraheTuning.ROAR_TICKS) {
            this.roar = BraheTuning.ROAR_COOLDOWN;
            this.finish(0);
        }
    }

    private void resolvePunch(LivingEntity tgt) {
        // Strike the target if it is still in front and in reach; otherwise
        // sweep for anything else, and play a whiff sound if nothing was hit.
        boolean hit = this.inFront(tgt, 0.45) && this.inMelee(tgt, 2.6)
                && this.t.braheStrike(tgt, 0);
        if (!hit) {
            hit = this.t.braheSweep(0);
        }
        if (!hit) {
            this.t.playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.0f, 0.5f);
        }
    }

    private void tickGrapple(int k) {
        LivingEntity v = this.held;
        if (v == null || !v.isAlive() || v.distanceTo(this.t) > reach(this.t, v, 4.6)
                || !TitanControl.validCombatTarget(this.t, v) || this.t.isAlliedTitanTarget(v)
                || (v instanceof TitanEntity te && te.isRecalling())) {
            // Lost the hold: cancel whenever the slam has not yet committed.
            if (k > BraheTuning.GRAPPLE_LOCK_TICK && k < GRAPPLE_SLAM) {
                this.finish(16);
                return;
            }
        }
        // v may be non-null but already out of reach or dead here when k is outside the cancel
        // window; the drag still runs for tick 6.
        if (v != null && k >= BraheTuning.GRAPPLE_LOCK_TICK && k < GRAPPLE_SLAM) {
            // Drag: walk forward while keeping the victim in front of him,
            // moving it only where it doesn't collide with blocks.
            net.minecraft.world.phys.Vec3 f = this.fwd();
            this.t.setDeltaMovement(f.scale(BraheTuning.GRAPPLE_DRIVE).add(0.0, this.t.getDeltaMovement().y, 0.0));
            net.minecraft.world.phys.Vec3 np = this.t.position().add(f.scale(
                    (this.t.getBbWidth() + v.getBbWidth()) * 0.5 + 0.2));
            // Only the victim's horizontal position is moved, and only if its box fits there, so
            // it is never pushed into blocks.
            if (v.level().noCollision(v, v.getBoundingBox().move(np.x - v.getX(), 0.0, np.z - v.getZ()))) {
                v.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
                v.teleportTo(np.x, v.getY(), np.z);
                // Marking hurt makes the server send the changed position and velocity to clients.
                v.hurtMarked = true;
            }
            if (k == BraheTuning.GRAPPLE_SQUEEZE_TICK) this.t.braheHit(v, BraheTuning.GRAPPLE_SQUEEZE_DAMAGE, 0.0, 0.0);
            if (k % 6 == 0) this.t.playSound(SoundEvents.IRON_GOLEM_STEP, 1.2f, 0.4f);
        }
        // The victim is released on the slam tick so later ticks cannot hit it again.
        if (k == GRAPPLE_SLAM && v != null) {
            this.t.braheHit(v, BraheTuning.GRAPPLE_SHOVE_DAMAGE, BraheTuning.GRAPPLE_SHOVE_KNOCKBACK, 0.4);
            this.t.playSound(SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.4f, 0.4f);
            this.held = null;
        }
        if (k >= BraheTuning.GRAPPLE_END_TICK) this.finish(16);
    }

    private void tickCharge(int k, LivingEntity tgt) {
        // Steer gently toward the target during the first ticks, then commit.
        if (tgt != null && k < 10) {
            net.minecraft.world.phys.Vec3 want = tgt.position().subtract(this.t.position())
                    .multiply(1.0, 0.0, 1.0);
            if (want.lengthSqr() > 1.0e-4) {
                // Blending 80% old and 20% new direction each tick lets the charge curve only
                // gently during its first 10 ticks before it commits.
                this.chargeDir = this.chargeDir.scale(0.80).add(want.normalize().scale(0.20)).normalize();
            }
        }
        // Speed ramps from 0.62 * 0.45 on tick 1 to the full 0.62 from tick 7 onward.
        double speed = BraheTuning.CHARGE_SPEED * Math.min(1.0, 0.35 + k * 0.10);
        this.face(this.t.position().add(this.chargeDir));
        this.t.setDeltaMovement(this.chargeDir.x * speed, this.t.getDeltaMovement().y, this.chargeDir.z * speed);

        if (this.t.level() instanceof ServerLevel sl && k % 2 == 0) {
            BlockState under = sl.getBlockState(this.t.blockPosition().below());
            if (!under.isAir()) {
                sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, under),
                        this.t.getX(), this.t.getY() + 0.1, this.t.getZ(), 6, 0.8, 0.05, 0.8, 0.1);
            }
            if (k % 6 == 0) this.t.playSound(SoundEvents.IRON_GOLEM_STEP, 1.5f, 0.55f);
        }

        // A living foe caught in front of the charge ends it with an impact.
        double reachC = this.t.getBbWidth() * 0.5 + 1.2;
        net.minecraft.world.phys.Vec3 c = this.t.position().add(this.chargeDir.scale(this.t.getBbWidth() * 0.5));
        LivingEntity struck = null;
        for (LivingEntity e : this.t.level().getEntitiesOfClass(LivingEntity.class,
                this.t.getBoundingBox().inflate(1.2, 0.5, 1.2),
                o -> o != this.t && o.isAlive() && TitanControl.validCombatTarget(this.t, o)
                        && !this.t.isAlliedTitanTarget(o))) {
            if (e.position().subtract(c).horizontalDistance() <= reachC) {
                struck = e;
                break;
            }
        }
        if (struck != null) {
            this.t.braheHit(struck, BraheTuning.RAM_DAMAGE, BraheTuning.RAM_KNOCKBACK, BraheTuning.RAM_LIFT);
            this.t.playSound(SoundEvents.ZOMBIE_ATTACK_IRON_DOOR, 1.4f, 0.5f);
            // Kill the momentum, then switch straight into the ram recovery.
            this.t.setDeltaMovement(this.t.getDeltaMovement().multiply(0.1, 1.0, 0.1));
            // Switching kind and resetting ticks in place keeps the move running without begin(),
            // so no interrupt is consumed and the navigation is not touched again.
            this.kind = RAM;
            this.ticks = 1;
            this.t.setSprinting(false);
            this.t.setTitanAction(TitanAction.BRAHE_RAM);
            return;
        }
        // Wall contact or the charge running out ends it.
        if ((this.t.horizontalCollision && k > 4) || k >= BraheTuning.CHARGE_MAX_TICKS) {
            this.t.setDeltaMovement(this.t.getDeltaMovement().multiply(0.1, 1.0, 0.1));
            if (this.t.horizontalCollision) {
                this.t.playSound(SoundEvents.GENERIC_BIG_FALL, 1.2f, 0.5f);
            }
            this.finish(24);
        }
    }

    private void tickLeap(int k) {
        if (k < LEAP_LIFT) {
            if (this.aim != null) this.face(this.aim);
            return;
        }
        if (k == LEAP_LIFT) {
            this.t.playSound(SoundEvents.RAVAGER_ROAR, 1.2f, 0.7f);
            this.t.setNoGravity(true);
        }
        // The isNoGravity check stops the arc for good once a collision has dropped him out of it.
        if (k < LEAP_SLAM && this.aim != null && this.leapFrom != null && this.t.isNoGravity()) {
            // Arc progress runs from 1/12 on the lift tick to 1.0 at the last tick before the
            // slam; with LEAP_LIFT 7 and LEAP_SLAM 19, tick 13 gives prog 0.5.
            double prog = (k + 1 - LEAP_LIFT) / (double) (LEAP_SLAM - LEAP_LIFT);
            // Parabolic arc from the origin to just short of the aim point.
            net.minecraft.world.phys.Vec3 land = this.aim.subtract(this.fwd().scale(this.t.getBbWidth() * 0.4));
            net.minecraft.world.phys.Vec3 pos = this.leapFrom.lerp(land, prog);
            // The hump peaks at prog 0.5 with 20 * 0.5 * 0.5 = 5 blocks above the straight line
            // between origin and landing point.
            pos = new net.minecraft.world.phys.Vec3(pos.x, pos.y + 20.0 * prog * (1.0 - prog), pos.z);
            net.minecraft.world.phys.Vec3 step = pos.subtract(this.t.position());
            // Move only into free space; on a collision drop out of the arc.
            if (this.t.level().noCollision(this.t, this.t.getBoundingBox().move(step))) {
                this.t.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
                this.t.setPos(pos);
            } else {
                this.t.setNoGravity(false);
                this.t.setDeltaMovement(0.0, -0.6, 0.0);
            }
            // Fall distance is cleared every arc tick because the titan is moved by setPos, so the
            // lift would otherwise count as a fall.
            this.t.fallDistance = 0.0f;
        }
        if (k == LEAP_SLAM) {
            this.t.setNoGravity(false);
            this.t.setDeltaMovement(0.0, -0.8, 0.0); // hard slam-down
            this.t.fallDistance = 0.0f;
            this.t.braheShockwave(this.t.position(), BraheTuning.LEAP_RADIUS, BraheTuning.LEAP_DAMAGE, 0.5, 1.4);
        }
        if (k >= BraheTuning.LEAP_END_TICK) this.finish(14);
    }

    private void tickThrow(int k, LivingEntity tgt) {
        if (this.t.level() instanceof ServerLevel sl && k >= 3 && k <= 12 && k % 2 == 0) {
            net.minecraft.world.phys.Vec3 hand = this.t.braheHandPos();
            BlockState bs = sl.getBlockState(this.t.blockPosition().below());
            if (bs.isAir()) bs = net.minecraft.world.level.block.Blocks.COBBLESTONE.defaultBlockState();
            sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, bs),
                    hand.x, this.t.getY() + 0.30, hand.z, 8, 0.5, 0.2, 0.5, 0.1);
            if (k == 6) this.t.playSound(SoundEvents.STONE_BREAK, 1.4f, 0.5f);
        }
        if (tgt != null && k < ROCK_RELEASE) {
            // The aim keeps tracking until release, then stays fixed for the release tick.
            this.aim = tgt.position().add(0.0, tgt.getBbHeight() * 0.55, 0.0); // wind-up tracking
            // Target walked into melee range early in the wind-up: abort the throw.
            if (k < ROCK_RELEASE - 12 && this.inMelee(tgt, BraheTuning.REACH_BONUS)) {
                // A cooldown of 0 leaves the attack cooldown as it was, so melee can start at
                // once after an aborted throw.
                this.finish(0);
                return;
            }
        }
        if (k == ROCK_RELEASE) {
            // Without an aim the rock goes 8 blocks straight ahead.
            this.t.braheThrowRock(this.aim != null ? this.aim : this.t.position().add(this.fwd().scale(8.0)));
        }
        if (k >= BraheTuning.THROW_END_TICK) this.finish(20);
    }
}
