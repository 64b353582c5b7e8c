/*
 * Walks a Titan back toward its combat owner once it strays beyond a start distance, stopping
 * inside a closer stop distance, and gives way whenever it is rolling, sitting, recalling or has a
 * target. canUse records the owner that canContinueToUse and tick then rely on, and stop clears
 * it. Long gaps are walked in hops of at most 24 blocks, with a fresh path requested on a fixed
 * tick interval.
 */
package com.jalmerel.entity.ai;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.titan.TitanControl;
import com.jalmerel.titan.TitanDefinition;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class WalkingFollowOwnerGoal extends Goal {

    private static final double INTERMEDIATE_WAYPOINT_DISTANCE = 24.0D;
    private static final int REPATH_INTERVAL_TICKS = 10;

    private final TitanEntity titan;
    private LivingEntity owner;
    private int repathTicks;

    public WalkingFollowOwnerGoal(TitanEntity titan) {
        this.titan = titan;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (this.titan.isRolling()) {
            return false;
        }
        // An uncontrolled guardian never follows; only one under TitanControl does.
        if (this.titan.isGuardian() && !TitanControl.controlled(this.titan)) {
            return false;
        }
        LivingEntity ownerCandidate = this.titan.getCombatOwner();
        if (ownerCandidate == null || !ownerCandidate.isAlive()) {
            return false;
        }
        if (this.titan.isOrderedToSit() || this.titan.isRecalling() || this.titan.getTarget() != null) {
            return false;
        }
        if (ownerCandidate instanceof Player player && player.isSpectator()) {
            return false;
        }

        double startDistance = this.startDistance();
        // The start distance is larger than the stop distance (YMIR 10 versus 6.5, others 8 versus
        // 2), so the goal does not flicker on and off at a single threshold.
        if (this.titan.distanceToSqr(ownerCandidate) <= startDistance * startDistance) {
            return false;
        }

        this.owner = ownerCandidate;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        // Also ends if the combat owner becomes a different entity; canUse then records the new
        // owner on a later check.
        return !this.titan.isRolling() && this.owner == this.titan.getCombatOwner()
            && this.owner != null
            && this.owner.isAlive()
            && !this.titan.isOrderedToSit()
            && !this.titan.isRecalling()
            && this.titan.getTarget() == null
            && this.titan.distanceToSqr(this.owner) > this.stopDistance() * this.stopDistance();
    }

    private double startDistance() {
        return this.titan.definition() == TitanDefinition.YMIR
            ? 10.0D
            : 8.0D;
    }

    private double stopDistance() {
        return this.titan.definition() == TitanDefinition.YMIR
            ? 6.5D
            : 2.0D;
    }

    @Override
    public void start() {
        this.repathTicks = 0;
    }

    @Override
    public void tick() {
        if (this.owner == null) {
            return;
        }

        this.titan.getLookControl().setLookAt(this.owner, 20.0F, 20.0F);

        // start resets the counter to 0, so the first tick paths at once.
        if (--this.repathTicks <= 0) {
            this.repathTicks = this.adjustedTickDelay(REPATH_INTERVAL_TICKS);
            Vec3 waypoint = this.owner.position();
            Vec3 toOwner = waypoint.subtract(this.titan.position());
            double horizontalDistance = Math.sqrt(toOwner.x * toOwner.x + toOwner.z * toOwner.z);
            // For example, an owner 60 blocks away horizontally gives a scale of 0.4, so the
            // waypoint lands 24 blocks along the line toward the owner at the owner's height; each
            // re-path moves it closer until the owner is within 24 blocks and is targeted
            // directly.
            if (horizontalDistance > INTERMEDIATE_WAYPOINT_DISTANCE) {
                double scale = INTERMEDIATE_WAYPOINT_DISTANCE / horizontalDistance;
                waypoint = new Vec3(
                    this.titan.getX() + toOwner.x * scale,
                    this.owner.getY(),
                    this.titan.getZ() + toOwner.z * scale
                );
            }
            // Walk pace rather than a sprint.
            this.titan.getNavigation().moveTo(waypoint.x, waypoint.y, waypoint.z, 1.15D);
        }
    }

    @Override
    public void stop() {
        this.titan.getNavigation().stop();
        this.owner = null;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }
}
