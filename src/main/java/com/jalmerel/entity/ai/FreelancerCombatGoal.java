/*
 * Runs a titan's melee cycle against its target. The titan walks in, may sprint a charge, thrusts
 * the lance with the hit landing partway through, and then holds a shield-defense window in which
 * one shield bash may fire. tick dispatches on counters: a running charge (chargeTicks above zero)
 * comes before a running action (actionTicks above zero). Only when both are zero does it choose
 * between charging, walking and thrusting. Every branch pushes the visible state to the titan
 * through setFreelancerAction.
 */
package com.jalmerel.entity.ai;

import com.jalmerel.entity.TitanEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

public final class FreelancerCombatGoal extends Goal {
    private final TitanEntity titan;
    /**
     * Reaches are squared so they compare directly with distanceToSqr; the defaults 30.25, 42.25
     * and 10.0 are 5.5, 6.5 and about 3.16 blocks.
     */
    private final double startReachSqr;
    private final double impactReachSqr;
    private final double bashReachSqr;
    private int attackCooldown;
    private int chargeCooldown;
    private int chargeTicks;
    /**
     * While this is above zero a charge cannot turn into a thrust, even with the target already in
     * reach, so each charge shows for at least six ticks.
     */
    private int minimumChargeTicks;
    /**
     * Ticks left in the lance thrust or the shield-defense window; which of the two is running is
     * read back from the titan's freelancer action.
     */
    private int actionTicks;
    /**
     * Counts down toward a charge that starts even though the target is already within thrust
     * reach; it is reseeded to 2 to 4 at construction and at each charge start.
     */
    private int closeChargeOpportunities;
    private boolean bashPerformed;
    private boolean lanceImpactPerformed;
    private boolean pendingChargedLance;

    public FreelancerCombatGoal(TitanEntity titan) {
        this(titan, LANCE_START_REACH_SQR, LANCE_IMPACT_REACH_SQR, SHIELD_BASH_REACH_SQR);
    }

    public FreelancerCombatGoal(
            TitanEntity titan,
            double startReachSqr,
            double impactReachSqr,
            double bashReachSqr
    ) {
        this.titan = titan;
        this.startReachSqr = startReachSqr;
        this.impactReachSqr = impactReachSqr;
        this.bashReachSqr = bashReachSqr;
        this.closeChargeOpportunities = nextCloseChargeInterval();
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        LivingEntity target = this.titan.getTarget();
        return !this.titan.isRecalling() && target != null && target.isAlive();
    }

    @Override
    public boolean canContinueToUse() {
        return this.canUse();
    }

    @Override
    public void stop() {
        this.titan.getNavigation().stop();
        this.titan.setSprinting(false);
        this.titan.setFreelancerAction(TitanEntity.FreelancerAction.IDLE);
        this.chargeTicks = 0;
        this.minimumChargeTicks = 0;
        this.actionTicks = 0;
        this.bashPerformed = false;
        this.lanceImpactPerformed = false;
        // Both cooldowns and closeChargeOpportunities survive stop, so losing and regaining a
        // target does not skip a cooldown.
        this.pendingChargedLance = false;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        LivingEntity target = this.titan.getTarget();
        if (target == null) {
            return;
        }
        this.titan.getLookControl().setLookAt(target, 35.0F, 35.0F);
        double distanceSqr = this.titan.distanceToSqr(target);
        if (this.attackCooldown > 0) this.attackCooldown--;
        if (this.chargeCooldown > 0) this.chargeCooldown--;
        if (this.chargeTicks > 0) {
            this.tickCharge(target, distanceSqr);
            return;
        }
        if (this.actionTicks > 0) {
            this.tickAction(target, distanceSqr);
            return;
        }
        this.titan.setSprinting(false);
        this.titan.setFreelancerAction(TitanEntity.FreelancerAction.IDLE);
        boolean canSee = this.titan.getSensing().hasLineOfSight(target);
        // A target between 5.5 and 13 blocks away qualifies, e.g. 10 blocks (distanceSqr 100).
        boolean firstChargeWindow = distanceSqr >= this.startReachSqr && distanceSqr <= CHARGE_MAX_DISTANCE_SQR;
        // The decrement sits last, so short-circuiting spends an opportunity only when both
        // cooldowns are clear and the target is in reach. While the counter is still above zero
        // and the target is visible, the same tick starts an ordinary thrust below, so each
        // decrement matches one thrust opening; seeded at 3, the third opening becomes a charge.
        boolean closeChargeReady = this.chargeCooldown <= 0
                && this.attackCooldown <= 0
                && distanceSqr <= this.startReachSqr
                && --this.closeChargeOpportunities <= 0;
        if (this.chargeCooldown <= 0 && canSee && (firstChargeWindow || closeChargeReady)) {
            this.startCharge(distanceSqr, closeChargeReady);
            return;
        }
        PathThrottle.moveTo(this.titan, target, 1.15D);
        if (distanceSqr <= this.startReachSqr && this.attackCooldown <= 0 && canSee) {
            this.titan.getNavigation().stop();
            this.beginLanceThrust(false);
        }
    }

    private void startCharge(double distanceSqr, boolean closeReentry) {
        // A charge lasts at most 30 ticks; tickCharge ends it early on contact.
        this.chargeTicks = 30;
        this.minimumChargeTicks = MINIMUM_CHARGE_PRESENTATION_TICKS;
        this.closeChargeOpportunities = nextCloseChargeInterval();
        this.titan.recordChargeStart(distanceSqr, closeReentry);
        this.titan.setSprinting(true);
        this.titan.setFreelancerAction(TitanEntity.FreelancerAction.CHARGE);
        this.titan.playChargeStartEffect();
    }

    private void tickCharge(LivingEntity target, double distanceSqr) {
        this.titan.setSprinting(true);
        this.titan.setFreelancerAction(TitanEntity.FreelancerAction.CHARGE);
        PathThrottle.moveTo(this.titan, target, 1.85D);
        this.chargeTicks--;
        if (this.minimumChargeTicks > 0) {
            this.minimumChargeTicks--;
        }
        // Contact converts the charge into a charged thrust with a 90 to 139 tick charge cooldown;
        // running out of time instead gives a 50 tick cooldown and no thrust.
        if (this.minimumChargeTicks <= 0
                && distanceSqr <= this.startReachSqr
                && this.titan.getSensing().hasLineOfSight(target)) {
            this.titan.setSprinting(false);
            this.chargeTicks = 0;
            this.chargeCooldown = 90 + this.titan.getRandom().nextInt(50);
            this.beginLanceThrust(true);
        } else if (this.chargeTicks <= 0) {
            this.titan.setSprinting(false);
            this.titan.setFreelancerAction(TitanEntity.FreelancerAction.IDLE);
            this.chargeCooldown = 50;
        }
    }

    private void beginLanceThrust(boolean chargedImpact) {
        this.pendingChargedLance = chargedImpact;
        this.lanceImpactPerformed = false;
        this.titan.setFreelancerAction(TitanEntity.FreelancerAction.LANCE_THRUST);
        this.actionTicks = LANCE_ACTION_TICKS;
        // Both values outlast the 14 tick thrust plus the 12 tick shield window (26 ticks), so the
        // next thrust waits a few idle ticks.
        this.attackCooldown = chargedImpact ? 34 : 30;
    }

    private void tickAction(LivingEntity target, double distanceSqr) {
        this.titan.getNavigation().stop();
        if (this.titan.freelancerAction() == TitanEntity.FreelancerAction.SHIELD_DEFENSE) {
            // bashPerformed allows one bash per window; because of short-circuiting,
            // consumeShieldBashReady is only called once the target is within bash reach.
            if (!this.bashPerformed && distanceSqr <= this.bashReachSqr && this.titan.consumeShieldBashReady()) {
                this.titan.performShieldBash(target);
                this.bashPerformed = true;
            }
            this.actionTicks--;
            if (this.actionTicks <= 0) {
                this.titan.setFreelancerAction(TitanEntity.FreelancerAction.IDLE);
                this.bashPerformed = false;
            }
            return;
        }
        // actionTicks starts at 14 and drops after this check, so the hit is tested once, when it
        // reads 9 on the sixth action tick. The flag is set before the reach test, so a miss is
        // not retried.
        if (!this.lanceImpactPerformed && this.actionTicks <= LANCE_IMPACT_REMAINING_TICKS) {
            this.lanceImpactPerformed = true;
            // Impact reach (6.5 blocks) is wider than start reach (5.5), so a target that backs
            // off during the windup is still struck.
            if (distanceSqr <= this.impactReachSqr && this.titan.getSensing().hasLineOfSight(target)) {
                this.titan.performLanceStrike(target, this.pendingChargedLance);
            }
        }
        this.actionTicks--;
        if (this.actionTicks <= 0) {
            // Every thrust is followed by a 12 tick shield-defense window, which the branch above
            // runs.
            this.titan.setFreelancerAction(TitanEntity.FreelancerAction.SHIELD_DEFENSE);
            this.actionTicks = 12;
            this.bashPerformed = false;
            this.pendingChargedLance = false;
            this.lanceImpactPerformed = false;
        }
    }

    private int nextCloseChargeInterval() {
        return 2 + this.titan.getRandom().nextInt(3);
    }

    private static final double LANCE_START_REACH_SQR = 30.25D;
    private static final double LANCE_IMPACT_REACH_SQR = 42.25D;
    private static final double SHIELD_BASH_REACH_SQR = 10.0D;
    private static final double CHARGE_MIN_DISTANCE_SQR = LANCE_START_REACH_SQR;
    private static final double CHARGE_MAX_DISTANCE_SQR = 169.0D;
    private static final int LANCE_ACTION_TICKS = 14;
    private static final int LANCE_IMPACT_REMAINING_TICKS = 9;
    private static final int MINIMUM_CHARGE_PRESENTATION_TICKS = 6;
}
