/*
 * canUse stands down for recall, PiedPipe compulsion or TitanControl. Otherwise the goal stays
 * active while the body is staggered, frightened, mid-action or has a valid target. tick works in
 * priority order: it flees or freezes under fear or stagger, refreshes the target through
 * desiredTarget, and finishes a running GREMLOW_SWARM or MELEE action timed from actionStartTick.
 * Only after that does it start a bite or walk to this body's ring spot. The swarm index feeds the
 * first-bite delay, bite cooldown, repath interval and ring slot, so bodies drift out of step.
 */
package com.jalmerel.entity.ai;

import com.jalmerel.artifact.piedpipe.PiedPipe;
import com.jalmerel.entity.GremlowEntity;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.titan.TitanControl;
import com.jalmerel.titan.gremlow.GremlowSwarm;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Melee swarm AI for a {@link GremlowEntity}: each body takes its own spot on a golden-angle ring
 * around the target, bites when in reach, and flees while frightened. The bite itself is left to
 * {@link GremlowEntity#performTitanAttack(LivingEntity, com.jalmerel.entity.TitanEntity.TitanAction, boolean)}.
 */
public final class GremlowCombatGoal extends Goal {
    /**
     * The golden angle in radians (about 137.5 degrees); stepping by it per index keeps successive
     * bodies from lining up around the target.
     */
    private static final double GOLDEN_ANGLE = 2.399963229728653D;

    private final GremlowEntity gremlow;
    /**
     * Ticks until a new bite may start; it keeps counting down while fleeing or staggered.
     */
    private int attackCooldown;
    private int repathIn;

    public GremlowCombatGoal(GremlowEntity gremlow) {
        this.gremlow = gremlow;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (this.gremlow.isRecalling()
                || PiedPipe.compelled(this.gremlow)
                || TitanControl.maintaining(this.gremlow)) {
            return false;
        }
        // Fear and stagger keep the goal running without a target so tick can flee or stand still.
        if (this.gremlow.isStaggered() || this.gremlow.isFrightened()) return true;
        var action = this.gremlow.titanAction();
        if (action == TitanEntity.TitanAction.GREMLOW_SWARM
                || action == TitanEntity.TitanAction.MELEE) return true;
        return this.desiredTarget() != null;
    }

    @Override
    public boolean canContinueToUse() { return this.canUse(); }

    @Override
    public boolean requiresUpdateEveryTick() { return true; }

    @Override
    public void start() {
        int index = this.gremlow.swarmIndex();
        // Gives 0 for even indexes and 3 for odd ones (index 1 gives 3, index 2 gives 6 % 6 = 0),
        // so neighbouring bodies do not open on the same tick.
        this.attackCooldown = index * 3 % 6;
        this.repathIn = 0;
    }

    @Override
    public void stop() {
        this.gremlow.getNavigation().stop();
        // Clears an interrupted bite or swarm action so the body is not left in it.
        if (this.gremlow.titanAction() != TitanEntity.TitanAction.IDLE) {
            this.gremlow.setTitanAction(TitanEntity.TitanAction.IDLE);
        }
    }

    @Nullable
    private LivingEntity desiredTarget() {
        var root = this.gremlow.swarmRoot();
        LivingEntity current = this.gremlow.getTarget();
        // Clones first follow the root's target, then whoever hurt the root's combat owner within
        // the last 100 ticks; other bodies only keep their own current target.
        if (this.gremlow.isSwarmClone() && root != null) {
            LivingEntity targeted = root.getTarget();
            if (this.valid(targeted)) return targeted;
            var owner = root.getCombatOwner();
            LivingEntity attacker = owner != null && owner.tickCount - owner.getLastHurtByMobTimestamp() < 100
                    ? owner.getLastHurtByMob() : null;
            if (this.valid(attacker)) return attacker;
        }
        return this.valid(current) ? current : null;
    }

    private boolean valid(@Nullable LivingEntity entity) {
        return entity != null
                && entity.isAlive()
                && !entity.isRemoved()
                && entity.level() == this.gremlow.level()
                && entity != this.gremlow
                && !(entity instanceof Player player && (player.isCreative() || player.isSpectator()))
                && !(entity instanceof TitanEntity titan && titan.isRecalling())
                && !this.gremlow.sameSwarm(entity)
                && !this.gremlow.isAlliedTo(entity)
                && this.gremlow.canAttack(entity)
                && this.gremlow.distanceToSqr(entity) < 40.0D * 40.0D;
    }

    @Override
    public void tick() {
        GremlowEntity self = this.gremlow;
        if (this.attackCooldown > 0) this.attackCooldown--;
        if (self.isStaggered() || self.isFrightened()) {
            if (self.titanAction() != TitanEntity.TitanAction.IDLE) {
                self.setTitanAction(TitanEntity.TitanAction.IDLE);
            }
            var fear = self.fearFrom();
            if (self.isFrightened() && fear != null) {
                // Horizontal vector from the fear source to this body; Y is zeroed so the flight
                // stays level.
                Vec3 away = self.position().subtract(fear).multiply(1.0D, 0.0D, 1.0D);
                // Standing on the fear source leaves a near-zero vector that cannot be normalized,
                // so a random horizontal direction replaces it.
                if (away.lengthSqr() < 0.0001D) {
                    away = new Vec3(self.getRandom().nextDouble() - 0.5D, 0.0D,
                            self.getRandom().nextDouble() - 0.5D);
                }
                // Flee point 6 blocks away, recomputed every tick while fear lasts.
                Vec3 destination = self.position().add(away.normalize().scale(6.0D));
                PathThrottle.moveTo(self, destination.x, self.getY(), destination.z, 1.35D);
            } else {
                self.getNavigation().stop();
            }
            return;
        }

        LivingEntity desired = this.desiredTarget();
        // A null result leaves the existing target in place.
        if (desired != null && desired != self.getTarget()) self.setTarget(desired);
        LivingEntity target = self.getTarget();
        var action = self.titanAction();
        int age = self.tickCount - self.actionStartTick();
        if (action == TitanEntity.TitanAction.GREMLOW_SWARM) {
            self.getNavigation().stop();
            if (target != null) self.getLookControl().setLookAt(target, 30.0F, 30.0F);
            if (age >= 29) self.setTitanAction(TitanEntity.TitanAction.IDLE);
            return;
        }
        if (action == TitanEntity.TitanAction.MELEE) {
            self.getNavigation().stop();
            if (target != null) {
                self.getLookControl().setLookAt(target, 60.0F, 60.0F);
                // age is compared with ==, so the bite frame fires once, at age 7, which relies on
                // tick running every tick; noteBite is recorded even when the strike misses.
                if (age == 7) GremlowSwarm.noteBite(self);
                // Reach is widened by 0.6 here, so a target that steps back slightly during the
                // windup is still bitten.
                if (age == 7 && this.inReach(target, 0.6D)) {
                    self.performTitanAttack(target, TitanEntity.TitanAction.MELEE, false);
                    self.playSound(SoundEvents.FOX_BITE, 0.45F, 1.1F + self.getRandom().nextFloat() * 0.3F);
                }
            }
            if (age >= 13) {
                self.setTitanAction(TitanEntity.TitanAction.IDLE);
                // Staggers bite timing across swarm bodies.
                int baseCooldown = 14 + self.swarmIndex() * 5 % 11 + self.getRandom().nextInt(7);
                // The division shortens the staggered base: index 2 gives 14 + 10 + 0..6 = 24..30,
                // so 20 to 25 ticks.
                this.attackCooldown = (int) Math.round(baseCooldown / 1.2D);
            }
            return;
        }
        if (target == null) return;
        self.getLookControl().setLookAt(target, 45.0F, 45.0F);
        // Bites start only within the unwidened reach, stricter than the hit test above.
        if (this.inReach(target, 0.0D)) {
            self.getNavigation().stop();
            if (this.attackCooldown <= 0 && self.getSensing().hasLineOfSight(target)) {
                // Only sets the action; the bite plays out in the MELEE branch on later ticks.
                self.setTitanAction(TitanEntity.TitanAction.MELEE);
            }
            return;
        }
        // With the path finished, dropping the counter to 1 makes the decrement below repath on
        // this same tick.
        if (self.getNavigation().isDone() && this.repathIn > 1) this.repathIn = 1;
        if (--this.repathIn <= 0) {
            // Head for this body's ring spot; once parked there, close in on the target itself.
            this.repathIn = 6 + self.swarmIndex() % 5;
            Vec3 destination = self.getNavigation().isDone()
                    && self.distanceToSqr(this.ringSpot(target)) < 0.5D
                    ? target.position() : this.ringSpot(target);
            double speed = self.distanceToSqr(target) > 36.0D ? 1.35D : 1.1D;
            self.getNavigation().moveTo(destination.x, destination.y, destination.z, speed);
        }
    }

    /** True when the target is within melee reach of both half-widths plus a margin, widened by {@code extra}. */
    private boolean inReach(LivingEntity target, double extra) {
        // Two 0.6 wide bodies give 0.3 + 0.3 + 0.9 = 1.5 blocks, tested as 2.25 squared against
        // the centre distance including height, plus a vertical limit of 2 and half the target's
        // height.
        double reach = target.getBbWidth() * 0.5D + this.gremlow.getBbWidth() * 0.5D + 0.9D + extra;
        return this.gremlow.distanceToSqr(target.getX(), target.getY(), target.getZ()) <= reach * reach
                && Math.abs(this.gremlow.getY() - target.getY()) < 2.0D + target.getBbHeight() * 0.5D;
    }

    private Vec3 ringSpot(LivingEntity target) {
        int index = this.gremlow.swarmIndex();
        var root = this.gremlow.swarmRoot();
        // Low 8 bits of the root's UUID divided by 40 give 0 to 6.375 radians. All bodies of one
        // swarm share this rotation, while different swarms use different ones; without a root it
        // is 0.
        double seed = root == null ? 0.0D
                : (root.getUUID().getLeastSignificantBits() & 255L) / 40.0D;
        double angle = seed + index * GOLDEN_ANGLE;
        // index % 3 adds 0, 0.2 or 0.4, giving three nested rings. The extra is at most 0.75 past
        // the half-widths, inside the 0.9 inReach allows, so a body on its spot at the target's
        // height can bite.
        double radius = target.getBbWidth() * 0.5D + this.gremlow.getBbWidth() * 0.5D
                + 0.35D + (index % 3) * 0.2D;
        return target.position().add(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius);
    }

    public static String describe(GremlowEntity entity) {
        return String.join("\n", GremlowSwarm.describe(entity));
    }
}
