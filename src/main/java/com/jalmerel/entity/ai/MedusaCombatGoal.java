/*
 * Runs a canon titan's close-range fight every tick through timed moves. Each tick it drops an
 * invalid target, lets a running move play out, tries the gaze move every 10 ticks when it is
 * ready and a facing target exists, then strikes in melee range or approaches. Strikes are spaced
 * by gap, and circle fills the gaps; after a few exchanges strafeTicks may queue a dodge that
 * circle then spends. approach paths when far or out of sight and steers directly when close,
 * using bestDist and stuckTicks to detect stalled progress.
 */
package com.jalmerel.entity.ai;

import com.jalmerel.artifact.piedpipe.PiedPipe;
import com.jalmerel.entity.CanonTitanEntity;
import com.jalmerel.entity.CanonTitanEntity.Move;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.titan.TitanControl;
import com.jalmerel.titan.gaze.Petrification;
import com.jalmerel.titan.gaze.Stonegaze;
import com.jalmerel.titan.gaze.StonegazeTuning;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class MedusaCombatGoal extends Goal {
    private final CanonTitanEntity titan;
    /**
     * Ticks left before the next strike; only counts down while no move is running.
     */
    private int gap;
    /**
     * Throttle on repath requests; a new path is held for 10 or 20 ticks.
     */
    private int pathTicks;
    /**
     * Nonzero after the dodge roll in melee; circle starts the dodge and zeroes it.
     */
    private int strafeTicks;
    private int exchanges;
    private int stuckTicks;
    /**
     * Parity counter that alternates the two claw moves.
     */
    private int lastClaw;
    private int strafeSide = 1;
    /**
     * Closest edge distance reached on the current target; reset to MAX_VALUE when the target
     * changes.
     */
    private double bestDist = Double.MAX_VALUE;
    @Nullable
    private LivingEntity lastTarget;

    public MedusaCombatGoal(CanonTitanEntity titan) {
        this.titan = titan;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (this.titan.isRecalling()
            || !this.titan.isAlive()
            || this.titan.isNoAi()
            || TitanControl.maintaining(this.titan)) {
            return false;
        }
        LivingEntity target = this.titan.getTarget();
        // A running move keeps the goal active even without a valid target, so it can finish.
        return this.validTarget(target) || this.titan.busy();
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
    public void stop() {
        this.titan.getNavigation().stop();
        this.titan.setSprinting(false);
        this.lastTarget = null;
        this.exchanges = 0;
    }

    private boolean validTarget(@Nullable LivingEntity target) {
        if (target == null || !target.isAlive() || target.isRemoved() || target.level() != this.titan.level()) {
            return false;
        }
        if (!TitanControl.validCombatTarget(this.titan, target) || PiedPipe.forbidsAttack(this.titan, target)) {
            return false;
        }
        // Creative and spectator players are excluded besides the TitanControl and PiedPipe
        // checks.
        if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return false;
        }
        return !(target instanceof TitanEntity titan && titan.isRecalling());
    }

    @Override
    public void tick() {
        if (this.pathTicks > 0) {
            this.pathTicks--;
        }
        if (this.gap > 0 && !this.titan.busy()) {
            this.gap--;
        }
        LivingEntity target = titan.getTarget();
        if (target != null && !this.validTarget(target)) {
            titan.setTarget(null);
            target = null;
        }
        if (target != this.lastTarget) {
            this.lastTarget = target;
            this.bestDist = Double.MAX_VALUE;
            this.stuckTicks = 0;
        }
        // During a move only the dodge keeps its momentum; other moves stop navigation and cut
        // horizontal speed to 20% each tick.
        if (this.titan.busy()) {
            if (this.titan.move() != Move.MED_DODGE) {
                this.titan.getNavigation().stop();
                this.titan.setDeltaMovement(this.titan.getDeltaMovement().multiply(0.2D, 1.0D, 0.2D));
            }
            return;
        }
        if (target == null) {
            return;
        }
        titan.getLookControl().setLookAt(target, 30.0F, 30.0F);
        double edgeDistance = titan.edgeDistance(target);
        // Checked once per 10 ticks; a found gaze target starts the move with a 160-tick cooldown
        // and skips movement this tick.
        if (titan.ready(Move.MED_GAZE) && !titan.abilitiesSuppressed() && titan.tickCount % 10 == 0) {
            LivingEntity gazeTarget = this.gazeTarget(target);
            if (gazeTarget != null) {
                this.titan.getNavigation().stop();
                this.titan.setSprinting(false);
                this.titan.startMove(Move.MED_GAZE, gazeTarget);
                this.titan.cooldown(Move.MED_GAZE, 160);
                return;
            }
        }
        boolean seen = titan.getSensing().hasLineOfSight(target);
        // Melee needs sight, edge distance of 2.6 or less, and vertical overlap: the target's top
        // no more than 1.5 below the titan's feet and its feet no more than 1 above the titan's
        // top.
        boolean melee = seen
            && edgeDistance <= 2.6D
            && target.getBoundingBox().maxY >= titan.getY() - 1.5D
            && target.getY() <= titan.getY() + titan.getBbHeight() + 1.0D;
        if (melee) {
            this.melee(target, edgeDistance);
        } else {
            this.approach(target, edgeDistance, seen);
        }
    }

    @Nullable
    private LivingEntity gazeTarget(LivingEntity target) {
        LivingEntity best = null;
        double score = -Double.MAX_VALUE;
        if (Stonegaze.worthCasting(titan, target)) {
            best = target;
            score = Stonegaze.priority(titan, target);
        }
        for (LivingEntity entity : titan.level().getEntitiesOfClass(LivingEntity.class, titan.getBoundingBox().inflate(StonegazeTuning.RANGE))) {
            if (entity != target && titan.isAreaEnemy(entity) && Stonegaze.worthCasting(titan, entity)) {
                double candidate = Stonegaze.priority(titan, entity);
                if (candidate > score) {
                    best = entity;
                    score = candidate;
                }
            }
        }
        if (best == null || Stonegaze.facing(best, Stonegaze.eyes(titan)) <= 0.2D) {
            return null;
        }
        return best;
    }

    private void approach(LivingEntity target, double edgeDistance, boolean seen) {
        double speed = edgeDistance > 6.0D ? 1.5D : 1.3D;
        // Far or unseen targets use pathfinding, refreshed at most every 10 ticks.
        if (!seen || edgeDistance > 18.0D) {
            if (this.pathTicks == 0) {
                this.titan.getNavigation().moveTo(target, speed);
                this.pathTicks = 10;
            }
            return;
        }
        // Progress must beat the best distance by 0.25; after 31 ticks without that, it forces a
        // fresh path and holds it for 20 ticks.
        if (edgeDistance < this.bestDist - 0.25D) {
            this.bestDist = edgeDistance;
            this.stuckTicks = 0;
        } else if (++this.stuckTicks > 30) {
            this.stuckTicks = 0;
            this.bestDist = edgeDistance;
            this.titan.getNavigation().moveTo(target, speed);
            this.pathTicks = 20;
            return;
        }
        if (this.titan.getNavigation().isInProgress() && this.pathTicks > 0) {
            return;
        }
        Vec3 destination = target.position();
        // Inside 7 blocks a non-petrified target is approached 1.5 blocks off to the strafe side,
        // so the titan comes in on a curve.
        if (edgeDistance < 7.0D && !Petrification.isPetrified(target)) {
            Vec3 toward = target.position().subtract(this.titan.position()).multiply(1.0D, 0.0D, 1.0D).normalize();
            destination = destination.add(new Vec3(-toward.z, 0.0D, toward.x).scale(this.strafeSide * 1.5D));
        }
        this.titan.getNavigation().stop();
        this.titan.getMoveControl().setWantedPosition(destination.x, target.getY(), destination.z, speed);
    }

    private void melee(LivingEntity target, double edgeDistance) {
        this.titan.setSprinting(false);
        this.face(target, 35.0F);
        if (this.gap > 0) {
            this.circle(target);
            return;
        }
        if (!this.facing(target, 0.55D)) {
            return;
        }
        this.titan.getNavigation().stop();
        Move move;
        int cooldown;
        // Tail strike wins when two or more enemies are within 3 blocks; a double strike is always
        // chosen on a petrified target and otherwise one time in three; else claws alternate.
        if (this.titan.enemiesWithin(3.0D).size() >= 2 && this.titan.ready(Move.MED_TAIL)) {
            move = Move.MED_TAIL;
            cooldown = 100;
        } else if (this.titan.ready(Move.MED_DOUBLE)
            && (Petrification.isPetrified(target) || this.titan.getRandom().nextInt(3) == 0)) {
            move = Move.MED_DOUBLE;
            cooldown = 50;
        } else {
            // Post-increment: an even count picks MED_CLAW, an odd one MED_CLAW_L.
            move = this.lastClaw++ % 2 == 0 ? Move.MED_CLAW : Move.MED_CLAW_L;
            cooldown = 12;
        }
        this.titan.startMove(move, target);
        this.titan.cooldown(move, cooldown);
        // Gap of 3 to 6 ticks between strikes.
        this.gap = 3 + this.titan.getRandom().nextInt(4);
        this.exchanges++;
        // After 3 or more strikes, a 40% roll when the dodge is ready arms strafeTicks and raises
        // gap to at least 18, giving circle time to start the dodge.
        if (this.exchanges >= 3
            && this.titan.ready(Move.MED_DODGE)
            && this.titan.getRandom().nextInt(10) < 4) {
            this.exchanges = 0;
            this.strafeSide = this.titan.getRandom().nextBoolean() ? 1 : -1;
            this.strafeTicks = 20 + this.titan.getRandom().nextInt(20);
            this.gap = Math.max(this.gap, 18);
        }
    }

    private void circle(LivingEntity target) {
        if (this.strafeTicks > 0
            && this.titan.ready(Move.MED_DODGE)
            && !this.titan.busy()) {
            this.strafeTicks = 0;
            this.titan.setMedusaDodgeSide(this.strafeSide);
            this.titan.startMove(Move.MED_DODGE, target);
            this.titan.cooldown(Move.MED_DODGE, 70);
            return;
        }
        Vec3 away = titan.position().subtract(target.position()).multiply(1.0D, 0.0D, 1.0D);
        if (away.lengthSqr() < 1.0E-4D) {
            away = new Vec3(1.0D, 0.0D, 0.0D);
        }
        // Destination stays at the sum of both half-widths plus 1.6 from the target, stepped 0.35
        // radians (about 20 degrees) around toward the strafe side each tick.
        double offset = target.getBbWidth() * 0.5D + titan.getBbWidth() * 0.5D + 1.6D;
        double angle = Math.atan2(away.z, away.x) + this.strafeSide * 0.35D;
        Vec3 destination = target.position().add(Math.cos(angle) * offset, 0.0D, Math.sin(angle) * offset);
        // Hitting a wall reverses the circling direction for later ticks.
        if (this.titan.horizontalCollision) {
            this.strafeSide = -this.strafeSide;
        }
        this.titan.getNavigation().stop();
        this.titan.getMoveControl().setWantedPosition(destination.x, target.getY(), destination.z, 1.1D);
    }

    private boolean facing(LivingEntity target, double minimum) {
        Vec3 to = target.position().subtract(this.titan.position()).multiply(1.0D, 0.0D, 1.0D);
        // When closer than half the titan's width, the direction is unreliable, so it counts as
        // facing.
        if (to.length() < Math.max(0.01D, this.titan.getBbWidth() * 0.5D)) {
            return true;
        }
        // A dot of 0.55 allows up to about 57 degrees off the titan's forward vector.
        return this.titan.forward().dot(to.normalize()) >= minimum;
    }

    private void face(LivingEntity target, float maximumTurn) {
        Vec3 to = target.position().subtract(this.titan.position());
        if (to.horizontalDistanceSqr() < 1.0E-4D) {
            return;
        }
        // Game yaw is the atan2 heading in degrees minus 90; approachDegrees caps the turn at
        // maximumTurn per tick.
        float desired = (float) (Mth.atan2(to.z, to.x) * Mth.RAD_TO_DEG) - 90.0F;
        float yaw = Mth.approachDegrees(this.titan.yBodyRot, desired, maximumTurn);
        this.titan.setYRot(yaw);
        this.titan.yBodyRot = yaw;
        this.titan.getLookControl().setLookAt(target, 30.0F, 30.0F);
    }
}
