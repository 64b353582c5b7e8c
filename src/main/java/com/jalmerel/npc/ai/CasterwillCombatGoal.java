/*
 * Drives a ranged NPC's fight by keeping it in a band 6 to 10 blocks from its target. Each tick,
 * tick() first runs any active hyperstride escape. It then chooses one of three moves: retreat
 * when the target is too close, approach when it is too far or out of sight, and strafe otherwise.
 * A short melee hit fires when the target gets within 2.5 blocks. The navigationCooldown,
 * retreating and strafe counters persist across ticks, which keeps the NPC from re-pathing every
 * tick.
 */
package com.jalmerel.npc.ai;

import com.jalmerel.npc.SeekerNpcEntity;

import java.util.EnumSet;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.phys.Vec3;

/**
 * Gives casterwill NPCs a distance-aware combat stance: they back away when the target
 * gets too close, strafe while in range with a clear view, and otherwise close in for a
 * clear shot instead of chasing point-blank.
 */
public final class CasterwillCombatGoal extends Goal {
    /**
     * Limits are squared so they compare directly with distanceToSqr without a square root.
     */
    private static final double PREFERRED_MIN_DISTANCE_SQR = 6.0 * 6.0;
    private static final double PREFERRED_MAX_DISTANCE_SQR = 10.0 * 10.0;
    private static final double EMERGENCY_MELEE_DISTANCE_SQR = 2.5 * 2.5;

    private final SeekerNpcEntity seeker;
    /**
     * Counts down once per tick; a new path is requested only when it reaches zero, or during a
     * retreat once the current path is done.
     */
    private int navigationCooldown;
    private int meleeCooldown;
    private int strafeTicks;
    private int nextStrafeSwitch;
    private boolean strafeClockwise;
    /**
     * Records that the previous tick was a retreat, so navigation is reset only on the first
     * retreat tick.
     */
    private boolean retreating;

    public CasterwillCombatGoal(SeekerNpcEntity seeker) {
        this.seeker = seeker;
        this.nextStrafeSwitch = nextStrafeSwitch();
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        return seeker.usesCasterwillCombatAi()
                && !seeker.usesCombatBrain()
                && seeker.isValidCombatTarget(seeker.getTarget());
    }

    @Override
    public boolean canContinueToUse() {
        // Because requiresUpdateEveryTick returns true, this re-check runs every tick and the goal
        // ends as soon as the target becomes invalid.
        return this.canUse();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void start() {
        this.seeker.setAggressive(true);
        this.navigationCooldown = 0;
        this.strafeTicks = 0;
        this.retreating = false;
    }

    @Override
    public void stop() {
        this.seeker.setAggressive(false);
        this.seeker.getNavigation().stop();
        this.navigationCooldown = 0;
        this.strafeTicks = 0;
        this.retreating = false;
    }

    @Override
    public void tick() {
        LivingEntity target = this.seeker.getTarget();
        if (!this.seeker.isValidCombatTarget(target)) {
            return;
        }
        this.seeker.getLookControl().setLookAt(target, 30.0F, 30.0F);

        if (this.navigationCooldown > 0) {
            this.navigationCooldown--;
        }
        if (this.meleeCooldown > 0) {
            this.meleeCooldown--;
        }

        double distanceSqr = this.seeker.distanceToSqr(target);
        boolean visible = this.seeker.getSensing().hasLineOfSight(target);

        // While an escape is active and a threat is within 6 blocks, the NPC sprints away and
        // returns early, skipping range logic and melee. Otherwise the escape ends and the next
        // path is allowed at once.
        if (this.seeker.isHyperstrideEscapeActive()) {
            LivingEntity threat = this.seeker.closestHyperstrideThreat(target);
            if (threat == null || this.seeker.distanceToSqr(threat) >= PREFERRED_MIN_DISTANCE_SQR) {
                this.seeker.finishHyperstrideEscape();
                this.seeker.getNavigation().stop();
                this.navigationCooldown = 0;
            } else {
                this.retreating = true;
                this.retreatFrom(threat, true);
                return;
            }
        }

        // For example, 5 blocks gives 25 < 36 (retreat), 12 gives 144 > 100 (approach), and 8
        // blocks with no line of sight also approaches.
        if (distanceSqr < PREFERRED_MIN_DISTANCE_SQR) {
            if (!this.retreating) {
                this.seeker.getNavigation().stop();
                this.navigationCooldown = 0;
                this.retreating = true;
            }
            this.retreatFrom(target, false);
        } else if (distanceSqr > PREFERRED_MAX_DISTANCE_SQR || !visible) {
            this.retreating = false;
            this.approachForClearShot(target);
        } else {
            this.retreating = false;
            this.strafeAtRange(target, distanceSqr);
        }

        // Keep a real melee threat available when the target closes anyway.
        if (distanceSqr <= EMERGENCY_MELEE_DISTANCE_SQR && visible && this.meleeCooldown <= 0) {
            this.meleeCooldown = 20;
            this.seeker.swing(InteractionHand.MAIN_HAND);
            this.seeker.doHurtTarget(target);
        }
    }

    private void retreatFrom(LivingEntity target, boolean sprinting) {
        this.strafeTicks = 0;
        // A finished path ignores the remaining cooldown, so the NPC keeps moving instead of
        // standing still.
        if (this.navigationCooldown > 0 && !this.seeker.getNavigation().isDone()) {
            return;
        }
        // A sprinting retreat re-paths every 4 to 6 ticks, and a normal retreat every 10 to 15
        // ticks.
        this.navigationCooldown = sprinting ? 4 + this.seeker.getRandom().nextInt(3)
                : 10 + this.seeker.getRandom().nextInt(6);
        Vec3 awayFrom = target.position();
        Vec3 pos = DefaultRandomPos.getPosAway(
                this.seeker,
                sprinting ? 16 : 10,
                sprinting ? 7 : 5,
                awayFrom
        );
        // getPosAway can find no spot; the NPC then holds its current path until the next attempt.
        if (pos != null) {
            this.seeker.getNavigation().moveTo(pos.x, pos.y, pos.z, sprinting ? 1.35 : 1.05);
        }
    }

    private void approachForClearShot(LivingEntity target) {
        this.strafeTicks = 0;
        if (this.navigationCooldown <= 0) {
            this.navigationCooldown = 10 + this.seeker.getRandom().nextInt(6);
            this.seeker.getNavigation().moveTo(target, 1.05);
        }
    }

    private void strafeAtRange(LivingEntity target, double distanceSqr) {
        // The path is cleared so navigation does not override the strafe input to the move
        // control.
        this.seeker.getNavigation().stop();
        this.strafeTicks++;
        // After 40 to 80 ticks there is a 70% chance to reverse direction, so the pattern is
        // harder to predict.
        if (this.strafeTicks >= this.nextStrafeSwitch) {
            if (this.seeker.getRandom().nextFloat() < 0.7F) {
                this.strafeClockwise = !this.strafeClockwise;
            }
            this.strafeTicks = 0;
            this.nextStrafeSwitch = this.nextStrafeSwitch();
        }

        // Adjusts distance within the band: at 8 blocks, 64 falls between 49 and 81, so forward is
        // 0.
        float forward = distanceSqr > 9.0 * 9.0 ? 0.3F : (distanceSqr < 7.0 * 7.0 ? -0.3F : 0.0F);
        this.seeker.getMoveControl().strafe(forward, this.strafeClockwise ? 0.45F : -0.45F);
        this.seeker.getLookControl().setLookAt(target, 30.0F, 30.0F);
    }

    private int nextStrafeSwitch() {
        // nextInt(41) returns 0 to 40, giving 40 to 80 ticks.
        return 40 + this.seeker.getRandom().nextInt(41);
    }
}
