/*
 * Moves and swings a Seeker while the shared combat brain fights on the server and the target
 * stays valid. Each tick it first counts down its cooldowns and looks at the target. It then
 * stands still if frozen or casting, flees if the brain is retreating, and lets the Kiel and Grier
 * tactics dodge or hold back. Otherwise it commits to melee or keeps a band around the profile's
 * preferred range by approaching, backing off or strafing. Rassimov picks its target differently
 * and refreshes its Titan every 20 ticks. Time-based checks are cached by game time in fields
 * seeded far in the past.
 */
package com.jalmerel.npc.ai;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.spell.SpellCastAnimations;
import com.jalmerel.spell.catalog.FistManager;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.phys.Vec3;

/**
 * Movement and melee for Seekers that use the shared SeekerCombatBrain: keeps its preferred range,
 * strafes, retreats when the brain says so, and closes in to strike when melee is wanted.
 */
public final class SeekerCombatGoal extends Goal {

    private final SeekerNpcEntity seeker;
    /**
     * Ticks before another path request is allowed; approach, retreat and melee closing each set
     * their own delay.
     */
    private int navigationCooldown;
    private int meleeCooldown;
    /**
     * Ticks since the strafe direction last had the chance to flip, compared against
     * nextStrafeSwitch.
     */
    private int strafeTicks;
    private int nextStrafeSwitch;
    private boolean strafeClockwise;
    /**
     * Counts down to the next maintainRassimovTitan call for an unchanged target.
     */
    private int rassimovSyncTicks;
    @Nullable
    private LivingEntity lastTarget;

    public SeekerCombatGoal(SeekerNpcEntity seeker) {
        this.seeker = seeker;
        // The first strafe switch comes after 40 to 80 ticks.
        this.nextStrafeSwitch = 40 + seeker.getRandom().nextInt(41);
        // MOVE and LOOK keep other goals that claim movement or looking from running alongside
        // this one.
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Nullable
    private LivingEntity target() {
        // canUse and tick both go through here, so Rassimov is judged against its preferred target
        // rather than getTarget().
        return this.seeker.isRassimov() ? this.seeker.rassimovPreferredTarget() : this.seeker.getTarget();
    }

    @Override
    public boolean canUse() {
        return !this.seeker.level().isClientSide() && this.seeker.usesCombatBrain()
                && this.seeker.isValidCombatTarget(this.target());
    }

    @Override
    public boolean canContinueToUse() {
        // Continuing runs exactly the same check as starting.
        return this.canUse();
    }

    /**
     * The cooldown (melee) and strafe switching count real ticks.
     */
    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void start() {
        this.seeker.setAggressive(true);
        this.navigationCooldown = 0;
        this.strafeTicks = 0;
        // Clearing lastTarget makes the first tick treat the target as newly chosen.
        this.lastTarget = null;
        this.rassimovSyncTicks = 0;
    }

    @Override
    public void stop() {
        this.seeker.setAggressive(false);
        this.seeker.getNavigation().stop();
        this.seeker.getMoveControl().strafe(0.0F, 0.0F);
        if (this.seeker.isRassimov()) {
            // lastTarget is passed before it is cleared below.
            this.seeker.stopRassimovCombat(this.lastTarget);
        }
        this.lastTarget = null;
    }

    @Override
    public void tick() {
        LivingEntity target = this.target();
        if (!this.seeker.isValidCombatTarget(target)) {
            return;
        }
        SeekerCombatBrain brain = this.seeker.combatBrain();
        SeekerCombatProfile profile = brain.profile();
        if (profile == null) {
            return;
        }
        if (this.seeker.isRassimov()) {
            // A new target triggers selection and restarts the 20-tick countdown. An unchanged one
            // counts down each tick and is maintained on every 20th, e.g. 20 ticks after
            // selection.
            if (target != this.lastTarget) {
                this.seeker.onRassimovTargetSelected(target);
                this.rassimovSyncTicks = RassimovCombatPolicy.TITAN_MAINTENANCE_INTERVAL_TICKS;
            } else if (--this.rassimovSyncTicks <= 0) {
                this.rassimovSyncTicks = RassimovCombatPolicy.TITAN_MAINTENANCE_INTERVAL_TICKS;
                this.seeker.maintainRassimovTitan(target);
            }
        }
        this.lastTarget = target;
        // Cooldowns count down before the frozen and casting returns, so they keep running while
        // the Seeker stands still.
        if (this.navigationCooldown > 0) {
            this.navigationCooldown--;
        }
        if (this.meleeCooldown > 0) {
            this.meleeCooldown--;
        }
        this.seeker.getLookControl().setLookAt(target, 30.0F, 30.0F);

        if (brain.frozen()) {     // /huntik seekerai freeze — stand still for verification
            this.seeker.getNavigation().stop();
            this.seeker.getMoveControl().strafe(0.0F, 0.0F);
            return;
        }

        /* stand still while a cast animation plays */
        if (SpellCastAnimations.isCasting(this.seeker)) {
            this.seeker.getNavigation().stop();
            this.seeker.getMoveControl().strafe(0.0F, 0.0F);
            return;
        }

        double distanceSq = this.seeker.distanceToSqr(target);
        double distance = Math.sqrt(distanceSq);
        boolean seesTarget = this.seeker.getSensing().hasLineOfSight(target);
        boolean armed = FistManager.isArmed(this.seeker);
        /* AVOIDS_MELEE profiles stay out of melee unless armed */
        boolean meleeSuppressed = profile.has(SeekerCombatProfile.Rule.AVOIDS_MELEE) && !armed;

        if (brain.retreating()) {
            // The two ints go to getPosAway as its horizontal and vertical search ranges around a
            // point away from the target.
            this.retreatFrom(target, 1.25, 12, 6);
            this.tryEmergencyMelee(target, seesTarget, meleeSuppressed);
            return;
        }

        /* Kiel: a successful dodge takes the whole tick; the ring hold is re-checked every 10 ticks. */
        boolean kiel = KielTactics.is(profile);
        // A successful dodge ends the tick and stamps lastDodge, which both Kiel and Grier pass in
        // on later calls.
        if (kiel && KielTactics.dodge(this.seeker, this.seeker.level().getGameTime(), this.lastDodge)) {
            this.lastDodge = this.seeker.level().getGameTime();
            return;
        }
        // With ringCheckedAt seeded far in the past, the first tick always runs the check.
        if (kiel && this.seeker.level().getGameTime() - this.ringCheckedAt >= 10) {
            this.ringCheckedAt = this.seeker.level().getGameTime();
            this.ringHold = KielTactics.holdsOutsideRing(this.seeker, target);
        }
        boolean ringHeld = kiel && this.ringHold;
        /* Grier: reacts each tick and re-checks whether to hold back every 10 ticks. */
        boolean grier = GrierTactics.is(profile);
        // Unlike Kiel's dodge, Grier's reaction does not end the tick; it only stamps the time.
        if (grier && GrierTactics.react(this.seeker, target, this.seeker.level().getGameTime(), this.lastDodge)) {
            this.lastDodge = this.seeker.level().getGameTime();
        }
        if (grier && this.seeker.level().getGameTime() - this.holdCheckedAt >= 10) {
            this.holdCheckedAt = this.seeker.level().getGameTime();
            this.holdBack = GrierTactics.holdsBack(this.seeker, target);
        }
        // Holding back reuses ringHeld, so it blocks melee the same way Kiel's ring hold does.
        if (grier && this.holdBack) {
            ringHeld = true;
        }

        // Being armed alone is enough. Otherwise a committed brain, or a profile with
        // meleePreference at least 0.65 that sees a target under 6 blocks away, wants melee. Any
        // of these is vetoed by suppression or a held ring.
        boolean wantsMelee = !meleeSuppressed && !ringHeld
                && (brain.meleeCommitted()
                || (profile.meleePreference() >= 0.65 && distance < 6.0 && seesTarget)
                || (armed));
        if (wantsMelee) {
            this.closeAndStrike(target, distanceSq, seesTarget);
            return;
        }

        /* FIGHTS_FROM_BEHIND profiles keep 3 blocks further back while one of their own Titans is nearby. */
        double preferred = profile.preferredRange()
                + ((profile.has(SeekerCombatProfile.Rule.FIGHTS_FROM_BEHIND) && this.hasFrontline()) ? 3.0 : 0.0);
        // The band is preferred range ±3, floored at 3. For example, preferred 8 gives 5 to 11 (8
        // to 14 with a nearby Titan), and preferred 4 gives 3 to 7.
        double minimumRange = Math.max(3.0, preferred - 3.0);
        double maximumRange = preferred + 3.0;

        // Losing sight makes the Seeker approach even when it is inside the band.
        if (distance > maximumRange || !seesTarget) {
            this.approach(target, 1.05);
        } else if (distance < minimumRange && profile.meleePreference() < 0.5) {
            this.retreatFrom(target, 1.1, 10, 5);
        } else {
            this.strafe(target, distance, minimumRange, maximumRange, profile.has(SeekerCombatProfile.Rule.RESTLESS));
        }
        // After ranged movement, a target that wanders into reach still gets hit.
        this.tryEmergencyMelee(target, seesTarget, meleeSuppressed);
    }

    private void tryEmergencyMelee(LivingEntity target, boolean seesTarget, boolean meleeSuppressed) {
        if (!meleeSuppressed && seesTarget && this.meleeCooldown <= 0 && this.seeker.isWithinMeleeAttackRange(target)) {
            this.strike(target);
        }
    }

    private void closeAndStrike(LivingEntity target, double distanceSq, boolean seesTarget) {
        this.strafeTicks = 0;
        // In reach with sight, the Seeker stops and swings when the cooldown allows. Otherwise it
        // re-paths at most every 5 ticks, or sooner once the path ends, at 1.2 speed beyond 6
        // blocks (36 squared).
        if (this.seeker.isWithinMeleeAttackRange(target) && seesTarget) {
            this.seeker.getNavigation().stop();
            if (this.meleeCooldown <= 0) {
                this.strike(target);
            }
            return;
        }
        if (this.navigationCooldown <= 0 || this.seeker.getNavigation().isDone()) {
            this.navigationCooldown = 5;
            this.seeker.getNavigation().moveTo(target, distanceSq > 36.0 ? 1.2 : 1.1);
        }
    }

    private void strike(LivingEntity target) {
        // This allows at most one strike every 20 ticks, whether the strike came from melee or the
        // emergency path.
        this.meleeCooldown = 20;
        this.seeker.swing(InteractionHand.MAIN_HAND);
        this.seeker.doHurtTarget(target);
        if (GrierTactics.is(this.seeker.combatBrain().profile())) { GrierTactics.afterStrike(this.seeker, target); }
    }

    private void approach(LivingEntity target, double speed) {
        this.strafeTicks = 0;
        if (this.navigationCooldown <= 0) {
            // This re-paths every 10 to 15 ticks, so the path follows a moving target without
            // recomputing every tick.
            this.navigationCooldown = 10 + this.seeker.getRandom().nextInt(6);
            this.seeker.getNavigation().moveTo(target, speed);
        }
    }

    private void retreatFrom(LivingEntity target, double speed, int minRange, int maxRange) {
        this.strafeTicks = 0;
        // An unfinished retreat path is kept until its cooldown runs out; a finished path allows a
        // new retreat at once.
        if (this.navigationCooldown > 0 && !this.seeker.getNavigation().isDone()) {
            return;
        }
        this.navigationCooldown = 8 + this.seeker.getRandom().nextInt(6);
        Vec3 away = DefaultRandomPos.getPosAway(this.seeker, minRange, maxRange, target.position());
        // If no spot is found the Seeker stays put, but the cooldown is still set, so the next try
        // waits.
        if (away != null) {
            this.seeker.getNavigation().moveTo(away.x, away.y, away.z, speed);
        }
    }

    private void strafe(LivingEntity target, double distance, double minimum, double maximum, boolean restless) {
        // Strafing drives the move control directly, so any path is dropped first.
        this.seeker.getNavigation().stop();
        this.strafeTicks++;
        if (this.strafeTicks >= this.nextStrafeSwitch) {
            // At each switch point there is a 70% chance of reversing direction.
            if (this.seeker.getRandom().nextFloat() < 0.7F) {
                this.strafeClockwise = !this.strafeClockwise;
            }
            this.strafeTicks = 0;
            // RESTLESS halves the 40 to 80 tick interval to 20 to 40 ticks.
            this.nextStrafeSwitch = (40 + this.seeker.getRandom().nextInt(41)) / (restless ? 2 : 1);
        }
        // Around the band's midpoint there is a ±1.5 dead zone. For a 5 to 11 band the midpoint is
        // 8, so the Seeker steps in beyond 9.5, backs off under 6.5 and only circles in between.
        float forward = distance > (minimum + maximum) * 0.5 + 1.5 ? 0.3F
                : (distance < (minimum + maximum) * 0.5 - 1.5 ? -0.3F : 0.0F);
        float lateral = restless ? 0.6F : 0.45F;
        this.seeker.getMoveControl().strafe(forward, this.strafeClockwise ? lateral : -lateral);
    }

    /**
     * Whether one of the Seeker's own living Titans is within 16 blocks, re-checked at most every 20 ticks.
     */
    private boolean hasFrontline() {
        long now = this.seeker.level().getGameTime();
        // A game time earlier than the stamp also forces a fresh check.
        if (now - this.frontlineCheckedAt >= 20 || now < this.frontlineCheckedAt) {
            this.frontlineCheckedAt = now;
            this.frontline = !this.seeker.level().getEntitiesOfClass(TitanEntity.class, this.seeker.getBoundingBox().inflate(16.0),
                    t -> t.isAlive() && this.seeker.getUUID().equals(t.getOwnerUUID())).isEmpty();
        }
        return this.frontline;
    }

    // seeded far in the past so the first check always runs
    private long frontlineCheckedAt = Long.MIN_VALUE / 2;
    /** Kiel's last dodge time (also used by Grier) and the 10-tick cache of the ring hold check. */
    private long lastDodge = Long.MIN_VALUE / 2;
    /**
     * Seeds at half of Long.MIN_VALUE let now minus the seed stay positive without overflowing.
     */
    private long ringCheckedAt = Long.MIN_VALUE / 2;
    private boolean ringHold;
    /** Grier's 10-tick cache of the hold-back check. */
    private long holdCheckedAt = Long.MIN_VALUE / 2;
    private boolean holdBack;
    /**
     * The last hasFrontline() result, reused until 20 ticks have passed.
     */
    private boolean frontline;

}
