package com.jalmerel.npc.ai;

import com.jalmerel.npc.SeekerNpcEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Quick reactions for NPC seekers: projectile dodging and melee sidesteps.
 */
public final class NpcEvasion {
    private NpcEvasion() {}

    /**
     * Sidesteps perpendicular to an inbound projectile, at most once per {@code cooldown} ticks since {@code lastAt}.
     */
    public static boolean dodgeProjectile(SeekerNpcEntity self, long tick, long lastAt, int cooldown) {
        if (tick - lastAt < cooldown || !self.onGround()) return false;
        // The filter drops the seeker's own projectiles, those of allies and ones slower than 0.2
        // blocks per tick (0.04 squared), so a resting arrow never triggers a dodge.
        List<Projectile> projectiles = self.level().getEntitiesOfClass(Projectile.class, self.getBoundingBox().inflate(9.0),
                p -> p.isAlive() && p.getOwner() != self && (p.getOwner() == null || !self.isAlliedTo(p.getOwner()))
                        && p.getDeltaMovement().lengthSqr() > 0.04);
        Vec3 center = self.getBoundingBox().getCenter();
        for (Projectile projectile : projectiles) {
            Vec3 velocity = projectile.getDeltaMovement();
            double speedSq = velocity.lengthSqr();
            // t is the tick at which the projectile's straight path comes closest to the seeker's
            // centre; speedSq is above 0.04 here, so the division cannot be by zero.
            double t = center.subtract(projectile.position()).dot(velocity) / speedSq;
            // Projectiles already moving away (t <= 0) or more than 10 ticks out are ignored.
            if (t <= 0.0 || t > 10.0) continue;
            Vec3 closest = projectile.position().add(velocity.scale(t));
            // Only paths passing within 1.6 blocks of the centre count as a threat.
            if (closest.distanceToSqr(center) > 1.6 * 1.6) continue;
            // Horizontal perpendicular to the flight path: (x, z) rotated a quarter turn, e.g.
            // velocity (1, 0, 0) gives (0, 0, 1).
            Vec3 perpendicular = new Vec3(-velocity.z, 0.0, velocity.x);
            // Only the first threatening projectile is handled; the caller's cooldown bookkeeping
            // sees the result.
            return sidestep(self, perpendicular);
        }
        return false;
    }

    /** True while an inbound projectile would pass within ~1.6 blocks. */
    public static boolean projectileIncoming(SeekerNpcEntity self) {
        Vec3 center = self.getBoundingBox().getCenter();
        List<Projectile> projectiles = self.level().getEntitiesOfClass(Projectile.class, self.getBoundingBox().inflate(9.0),
                p -> p.isAlive() && p.getOwner() != self && (p.getOwner() == null || !self.isAlliedTo(p.getOwner()))
                        && p.getDeltaMovement().lengthSqr() > 0.04);
        for (Projectile projectile : projectiles) {
            Vec3 velocity = projectile.getDeltaMovement();
            double speedSq = velocity.lengthSqr();
            double t = center.subtract(projectile.position()).dot(velocity) / speedSq;
            if (t <= 0.0 || t > 10.0) continue;
            // Same closest-approach test as dodgeProjectile, without the cooldown and ground
            // checks, so it can be polled every tick.
            if (projectile.position().add(velocity.scale(t)).distanceToSqr(center) <= 1.6 * 1.6) return true;
        }
        return false;
    }

    /** True while an attacker is mid-swing and facing the seeker at arm's length. */
    public static boolean meleeIncoming(SeekerNpcEntity self, LivingEntity attacker) {
        if (attacker.distanceToSqr(self) > 3.4 * 3.4) return false;
        // Either a flag or a nonzero attack animation counts as mid-swing.
        if (!attacker.swinging && attacker.getAttackAnim(0.0F) <= 0.0F) return false;
        Vec3 toSelf = self.position().subtract(attacker.position()).multiply(1, 0, 1);
        // Attacker standing on the seeker leaves no usable direction, so no dodge is attempted.
        if (toSelf.lengthSqr() < 1.0E-4) return false;
        // A dot product of 0.6 or more means the attacker's horizontal view is within about 53
        // degrees of the seeker.
        return attacker.getViewVector(1.0F).multiply(1, 0, 1).normalize().dot(toSelf.normalize()) >= 0.6;
    }

    /** Sidesteps out of a mid-swing melee attack. */
    public static boolean dodgeMelee(SeekerNpcEntity self, LivingEntity attacker) {
        if (!self.onGround() || attacker.distanceToSqr(self) > 3.4 * 3.4) return false;
        if (!attacker.swinging && attacker.getAttackAnim(0.0F) <= 0.0F) return false;
        // A committed facing check: only dodge attacks that are actually aimed at this seeker.
        Vec3 toSelf = self.position().subtract(attacker.position()).multiply(1, 0, 1);
        if (toSelf.lengthSqr() < 1.0E-4) return false;
        if (attacker.getViewVector(1.0F).multiply(1, 0, 1).normalize().dot(toSelf.normalize()) < 0.6) return false;
        // Steps sideways relative to the attacker-to-seeker line.
        return sidestep(self, new Vec3(-toSelf.z, 0.0, toSelf.x));
    }

    /**
     * Hops a short safe step along {@code direction} (or its reverse). Cliff-aware so a dodge never launches the
     * seeker over a drop.
     */
    public static boolean sidestep(SeekerNpcEntity self, Vec3 direction) {
        // A near-zero direction falls back to the x axis so normalize never divides by zero.
        Vec3 side = direction.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : direction.normalize();
        // A random side first keeps dodges unpredictable; the reverse is tried only if the first
        // landing is unsafe.
        if (self.getRandom().nextBoolean()) side = side.scale(-1.0);
        if (!safeLanding(self, side)) side = side.scale(-1.0);
        if (!safeLanding(self, side)) return false;
        // 0.6 sideways plus a 0.28 upward hop, added to current motion.
        self.setDeltaMovement(self.getDeltaMovement().add(side.scale(0.6)).add(0.0, 0.28, 0.0));
        // Forces the changed velocity to be sent to clients this tick.
        self.hurtMarked = true;
        return true;
    }

    static boolean safeLanding(SeekerNpcEntity self, Vec3 side) {
        // The landing spot is two blocks along the chosen side.
        BlockPos target = BlockPos.containing(self.position().add(side.scale(2.0)));
        Level level = self.level();
        // The box is shrunk by 0.05 so touching neighbouring blocks does not count as a collision.
        if (!level.noCollision(self, self.getBoundingBox().move(side.scale(2.0)).inflate(-0.05))) return false;
        if (!level.getFluidState(target).isEmpty()) return false;
        // The first non-air block within two below the landing spot decides whether it is safe ground.
        for (int drop = 1; drop <= 2; drop++) {
            BlockPos below = target.below(drop);
            BlockState state = level.getBlockState(below);
            if (!state.isAir()) {
                return state.isFaceSturdy(level, below, Direction.UP) && level.getFluidState(below).isEmpty()
                        && !state.is(BlockTags.FIRE) && !state.is(Blocks.MAGMA_BLOCK) && !state.is(Blocks.CAMPFIRE)
                        && !state.is(Blocks.SOUL_CAMPFIRE);
            }
        }
        // Two air blocks under the landing spot count as a drop, so it is rejected.
        return false;
    }
}
