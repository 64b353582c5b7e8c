/*
 * Drives movement and melee for a seeker using Rassimov combat AI whenever the combat brain is not
 * in charge. Each tick it resolves the preferred target and calls titan maintenance every 20
 * ticks. It then picks one branch: continue a pending Dark Wave preparation, close to melee when
 * uncharged, approach when the target is unseen, or act on the distance band from
 * RassimovCombatPolicy. At preferred range, a Dark Wave attempt is considered every 5 ticks. A
 * started attempt holds still for 10 ticks, casts at the locked target, then holds position for 20
 * ticks. All counters decrement in tickTimers, and start, stop and target changes reset them.
 */
package com.jalmerel.npc.ai;

import com.jalmerel.npc.SeekerNpcEntity;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

/** Physical movement for NPC Rassimov Blades; {@link SeekerNpcEntity} owns combat energy and Dark Wave occurrence. */
public final class RassimovCombatGoal extends Goal {
    /**
     * 2.5 blocks squared (6.25), compared against distanceToSqr so no square root is needed.
     */
    private static final double MELEE_HIT_DISTANCE_SQR = 2.5 * 2.5;

    private final SeekerNpcEntity seeker;
    @Nullable private LivingEntity combatTarget;
    /**
     * Target locked when preparation began; preparation is cancelled if the preferred target
     * changes.
     */
    @Nullable private LivingEntity darkwaveTarget;
    private int navigationCooldown;
    private int meleeCooldown;
    private int strafeTicks;
    private int nextStrafeSwitch;
    /**
     * Consecutive ticks spent in the preferred band; other bands reset it to zero.
     */
    private int stableRangeTicks;
    /**
     * A value above zero means a Dark Wave preparation is in progress; it counts down only in
     * tickDarkwavePreparation.
     */
    private int darkwavePreparationTicks;
    private int darkwaveDecisionCheckTicks;
    /** Counts down to the next once-per-second titan maintenance call in the {@code tick} path. */
    private int titanMaintenanceTicks;
    /** Ticks remaining in the post-Dark Wave hold, during which the seeker stands its ground instead of approaching. */
    private int postDarkwaveHoldTicks;
    private boolean strafeClockwise;

    /**
     * Claiming MOVE and LOOK keeps other goals that need those flags from running alongside this
     * one.
     */
    public RassimovCombatGoal(SeekerNpcEntity seeker) {
        this.seeker = seeker;
        this.nextStrafeSwitch = nextStrafeSwitch();
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // Runs only on the server, and steps aside as soon as the combat brain is active.
        // canContinueToUse repeats this test, so the goal stops the first tick any condition
        // fails.
        return !this.seeker.level().isClientSide() && this.seeker.usesRassimovCombatAi() && !this.seeker.usesCombatBrain()
                && this.seeker.isValidCombatTarget(this.seeker.getTarget());
    }

    @Override
    public boolean canContinueToUse() {
        return canUse();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        // Every game tick is needed because each cooldown and timer counts single ticks.
        return true;
    }

    @Override
    public void start() {
        this.seeker.setAggressive(true);
        // Clearing the target makes the first tick treat its target as new, so
        // onRassimovTargetSelected is called.
        this.combatTarget = null;
        cancelDarkwavePreparation();
        this.navigationCooldown = 0;
        this.titanMaintenanceTicks = 0;
        this.stableRangeTicks = 0;
    }

    @Override
    public void stop() {
        this.seeker.setAggressive(false);
        this.seeker.setSprinting(false);
        this.seeker.getNavigation().stop();
        // The last target is handed over before it is cleared.
        this.seeker.stopRassimovCombat(this.combatTarget);
        this.combatTarget = null;
        cancelDarkwavePreparation();
        this.navigationCooldown = 0;
        this.strafeTicks = 0;
        this.stableRangeTicks = 0;
    }

    @Override
    public void tick() {
        // This target can differ from getTarget, which canUse checks. An invalid target skips the
        // whole tick, timers included.
        LivingEntity target = this.seeker.rassimovPreferredTarget();
        if (!this.seeker.isValidCombatTarget(target)) return;
        if (target != this.combatTarget) {
            this.combatTarget = target;
            cancelDarkwavePreparation();
            this.navigationCooldown = 0;
            this.stableRangeTicks = 0;
            this.seeker.onRassimovTargetSelected(target);
            // Maintenance follows 20 ticks after a new target is selected, not on the same tick.
            this.titanMaintenanceTicks = 20;
        } else if (--this.titanMaintenanceTicks <= 0) {
            this.titanMaintenanceTicks = 20; // Once per second, not per tick.
            this.seeker.maintainRassimovTitan(target);
        }
        tickTimers();
        this.seeker.getLookControl().setLookAt(target, 30.0F, 30.0F);
        double distanceSqr = this.seeker.distanceToSqr(target);
        boolean seesTarget = this.seeker.getSensing().hasLineOfSight(target);

        if (this.darkwavePreparationTicks > 0) {
            if (tickDarkwavePreparation(target, distanceSqr, seesTarget)) return;
            // The preparation was cancelled, so the tick falls through to normal behaviour with
            // fresh distance and sight values.
            distanceSqr = this.seeker.distanceToSqr(target);
            seesTarget = this.seeker.getSensing().hasLineOfSight(target);
        }

        // An uncharged blade cannot cast Dark Wave, so it does not hold range or strafe: it closes and fights on foot.
        if (RassimovCombatPolicy.shouldPursueMeleeFallback(this.seeker.hasRassimovDarkwaveEnergy())) {
            tickMelee(target, distanceSqr, seesTarget);
            return;
        }

        // The behaviour below only runs when this target is visible. Out of sight the seeker closes in until it is.
        if (!seesTarget) { tickApproach(target, distanceSqr, false); return; }

        // The band is chosen from squared distance; the band limits live in RassimovCombatPolicy.
        switch (RassimovCombatPolicy.band(distanceSqr)) {
            case MELEE -> tickMelee(target, distanceSqr, seesTarget);
            case REPOSITION -> tickCloseReposition(target);
            case PREFERRED -> tickPreferredRange(target, distanceSqr, seesTarget);
            case APPROACH -> tickApproach(target, distanceSqr, seesTarget);
        }
    }

    private void tickTimers() {
        if (this.navigationCooldown > 0) --this.navigationCooldown;
        if (this.meleeCooldown > 0) --this.meleeCooldown;
        if (this.darkwaveDecisionCheckTicks > 0) --this.darkwaveDecisionCheckTicks;
        if (this.postDarkwaveHoldTicks > 0) --this.postDarkwaveHoldTicks;
    }

    private boolean tickDarkwavePreparation(LivingEntity target, double distanceSqr, boolean seesTarget) {
        // Preparation continues only for the same target and while the policy allows it. Otherwise
        // it is cancelled, and returning false lets this tick go on to normal behaviour.
        if (target != this.darkwaveTarget || !RassimovCombatPolicy.canFinishDarkwavePreparation(
                this.seeker.isValidCombatTarget(target), seesTarget, distanceSqr)) {
            cancelDarkwavePreparation();
            return false;
        }

        this.seeker.getNavigation().stop();
        this.seeker.setSprinting(false);
        this.seeker.getMoveControl().strafe(0.0F, 0.0F);
        this.seeker.getLookControl().setLookAt(target, 30.0F, 30.0F);
        // The counter starts at 10, so the cast happens on the tenth preparation tick. The target
        // is captured first because cancelDarkwavePreparation clears it, and cancelling before the
        // cast means a failed cast leaves no preparation pending.
        if (--this.darkwavePreparationTicks <= 0) {
            LivingEntity preparedTarget = this.darkwaveTarget;
            cancelDarkwavePreparation();
            if (preparedTarget != null && this.seeker.castPreparedRassimovDarkwave(preparedTarget)) {
                // After a released Dark Wave, hold position briefly instead of walking back out to range.
                this.postDarkwaveHoldTicks = 20;
            }
        }
        return true;
    }

    private void tickMelee(LivingEntity target, double distanceSqr, boolean seesTarget) {
        cancelDarkwavePreparation();
        this.stableRangeTicks = 0;
        this.strafeTicks = 0;
        this.seeker.setSprinting(false);
        if (this.navigationCooldown <= 0) {
            // Repaths every 5 to 8 ticks rather than every tick.
            this.navigationCooldown = 5 + this.seeker.getRandom().nextInt(4);
            this.seeker.getNavigation().moveTo(target, 1.08);
        }
        // A strike needs the target within 2.5 blocks, in sight, and no melee cooldown; the
        // 20-tick cooldown allows at most one swing per second.
        if (distanceSqr <= MELEE_HIT_DISTANCE_SQR && seesTarget && this.meleeCooldown <= 0) {
            this.meleeCooldown = 20;
            this.seeker.swing(InteractionHand.MAIN_HAND);
            this.seeker.doHurtTarget(target);
        }
    }

    private void tickCloseReposition(LivingEntity target) {
        this.stableRangeTicks = 0;
        this.seeker.setSprinting(false);
        this.seeker.getNavigation().stop();
        updateStrafeDirection();
        // Backs off slightly while circling, in the current strafe direction.
        this.seeker.getMoveControl().strafe(-0.28F, this.strafeClockwise ? 0.38F : -0.38F);
        this.seeker.getLookControl().setLookAt(target, 30.0F, 30.0F);
    }

    private void tickPreferredRange(LivingEntity target, double distanceSqr, boolean seesTarget) {
        this.seeker.setSprinting(false);
        this.seeker.getNavigation().stop();
        ++this.stableRangeTicks;

        if (this.darkwaveDecisionCheckTicks <= 0) {
            this.darkwaveDecisionCheckTicks = 5;
            // Patience is demanded while the seeker has spent fewer than two consecutive ticks in
            // this band.
            boolean demandsPatience = this.stableRangeTicks < 2;
            if (RassimovCombatPolicy.canBeginDarkwave(this.seeker.isValidCombatTarget(target), seesTarget,
                    this.seeker.hasRassimovDarkwaveEnergy(), this.seeker.isRassimovDarkwaveReady(), demandsPatience,
                    distanceSqr) && this.seeker.beginRassimovDarkwaveAttempt()) {
                this.darkwaveTarget = target;
                this.darkwavePreparationTicks = 10;
                this.seeker.getMoveControl().strafe(0.0F, 0.0F);
                return;
            }
        }

        strafeAtRange(target, distanceSqr);
    }

    private void tickApproach(LivingEntity target, double distanceSqr, boolean seesTarget) {
        this.stableRangeTicks = 0;
        this.strafeTicks = 0;
        this.seeker.setSprinting(false);
        // Just released a Dark Wave and the target is still within 18 blocks: stand still for the hold instead of
        // pathing toward it.
        if (this.postDarkwaveHoldTicks > 0 && seesTarget && distanceSqr <= 18.0 * 18.0) {
            this.seeker.getNavigation().stop();
            this.seeker.getMoveControl().strafe(0.0F, 0.0F);
            return;
        }
        if (this.navigationCooldown <= 0) {
            // Repaths every 10 to 15 ticks, less often than in melee.
            this.navigationCooldown = 10 + this.seeker.getRandom().nextInt(6);
            this.seeker.getNavigation().moveTo(target, 1.05);
        }
    }

    private void strafeAtRange(LivingEntity target, double distanceSqr) {
        updateStrafeDirection();
        double preferredDistance = 9.0;
        // Beyond 9 blocks (above 81 squared) it edges in at 0.18, and inside 7 blocks (below 49)
        // it backs off. Between the two it holds distance; for example, at 8 blocks (64) forward
        // is 0.
        float forward = distanceSqr > preferredDistance * preferredDistance ? 0.18F : (distanceSqr < 7.0 * 7.0 ? -0.18F : 0.0F);
        this.seeker.getMoveControl().strafe(forward, this.strafeClockwise ? 0.42F : -0.42F);
        this.seeker.getLookControl().setLookAt(target, 30.0F, 30.0F);
    }

    private void updateStrafeDirection() {
        // After each interval the direction flips with 70% probability, then a new interval is
        // drawn.
        if (++this.strafeTicks >= this.nextStrafeSwitch) {
            if (this.seeker.getRandom().nextFloat() < 0.7F) this.strafeClockwise = !this.strafeClockwise;
            this.strafeTicks = 0;
            this.nextStrafeSwitch = nextStrafeSwitch();
        }
    }

    private void cancelDarkwavePreparation() {
        this.darkwaveTarget = null;
        this.darkwavePreparationTicks = 0;
    }

    private int nextStrafeSwitch() {
        // Between 40 and 80 ticks inclusive.
        return 40 + this.seeker.getRandom().nextInt(41);
    }
}
