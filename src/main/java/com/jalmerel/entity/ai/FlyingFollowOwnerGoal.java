package com.jalmerel.entity.ai;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.titan.TitanControl;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.flight.TitanFlightController;
import com.jalmerel.titan.guardian.GuardianBrain;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/** Multi-layer hover-follow for flying Titans. Never path-walks. Flies to a bank slot beside the
 *  owner: close → hover steady; lagging → accelerate smoothly; far → fly. Applies a real
 *  directional velocity; the server emergency/recovery state machine uses particle cloud and a
 *  SAFE-SPOT teleport (never placed on the owner/mount) ONLY if emergency conditions persist. */
public final class FlyingFollowOwnerGoal extends Goal {
    private final TitanEntity titan; private boolean correcting;
    private static final double EMERGENCY_DISTANCE = 80.0;   // past this distance → emergency
    private static final int STUCK_LIMIT = 100;              // or stuck this long → emergency
    private double bestDistance = Double.MAX_VALUE; private int stuckTicks; private int stillTicks;
    public FlyingFollowOwnerGoal(TitanEntity titan) { this.titan = titan; setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK)); }

    private boolean usable(@Nullable LivingEntity owner) {
        if (titan.isGuardian() && !TitanControl.controlled(titan)) return false;
        return owner != null && owner.isAlive() && owner.level() == titan.level() && !titan.isVehicle() && !titan.isPassenger()
                && !titan.isOwnerPilotedKipperin() && !titan.kipperinWantsGrab() && titan.getTarget() == null && !titan.isRecalling();
    }
    /**
     * The owner is cached here and canContinueToUse drops the goal if the combat owner changes.
     */
    public boolean canUse() { var owner = titan.getCombatOwner(); if (!usable(owner)) return false; this.owner = owner; return true; }
    public boolean canContinueToUse() { return owner != null && owner == titan.getCombatOwner() && usable(owner); }
    public boolean requiresUpdateEveryTick() { return true; }

    public void start() { correcting = false; bestDistance = Double.MAX_VALUE; stuckTicks = 0; lastOwnerPos = null; ownerMotion = Vec3.ZERO; stillTicks = 0; }
    public void stop() { titan.getNavigation().stop(); owner = null; }

    public void tick() {
        var owner = this.owner; if (owner == null) return; var profile = titan.flight().profile();
        double dist = titan.distanceTo(owner);
        if (emergency(owner, dist)) return;                // teleported this tick
        var follow = profile.followDistanceFor(titan.getBbWidth()); var height = profile.followHeight() + titan.getBbHeight() * 0.15;
        // For Dark Pharaoh, if the owner has been standing still for a while, stop
        // treating beside-position as solved — drop the acceptance height so the Titan descends
        // instead of freezing next to the owner's head.
        var motion = ownerMotion(owner); double moveSpeed = motion.length();
        if (titan.definition() == TitanDefinition.DARK_PHARAOH) {
            stillTicks = moveSpeed < 0.03 ? stillTicks + 1 : 0;
            if (stillTicks > 50) height = 0.9;
        }
        double horiz = Math.sqrt(titan.distanceToSqr(owner.getX(), titan.getY(), owner.getZ())); double vert = titan.getY() - owner.getY();
        boolean inBank = horiz >= follow - 2.5 && horiz <= follow + 3.0 && vert >= height - 2.0 && vert <= height + 3.5;
        // With a still owner, hovering more than a block above the lowered height is never
        // accepted, forcing the descent.
        if (stillTicks > 50 && vert > height + 1.0) inBank = false;   // still owner: don't settle beside the head
        boolean ownerMoving = moveSpeed > 0.12;
        var slot = slot(owner, follow, height, motion, moveSpeed);
        // Hysteresis: correcting starts on leaving the band or when the owner moves, and only ends
        // within 1.5 of the slot with the owner not moving.
        if (correcting) { if (titan.position().distanceTo(slot) < 1.5 && !ownerMoving) correcting = false; }
        else if (!inBank || ownerMoving) correcting = true;
        if (correcting) {
            // fly to the banked slot — accelerate smoothly; matches owner motion when running
            double speed = Math.max(0.35, moveSpeed * 1.25 + 0.12);
            if (dist > 40.0) speed *= 2.0; else if (dist > 20.0) speed *= 1.4;
            titan.accelerateFlightToward(slot.x, slot.y, slot.z, speed, TitanFlightController.Intent.FOLLOW_OWNER);
            // look at the owner from the hovering spot; only truly still when inside the band
            if (moveSpeed < 0.05 && horiz < follow) titan.getLookControl().setLookAt(owner, 20.0F, 20.0F);
        } else { titan.getNavigation().stop(); titan.getLookControl().setLookAt(owner, 20.0F, 20.0F); }
    }

    // Track owner position delta (smoothed). Formation size/membership is cheap
    // to refresh every second, not every tick.
    private Vec3 ownerMotion = Vec3.ZERO;
    private int formationCache;
    private Vec3 ownerMotion(LivingEntity owner) {
        Vec3 now = owner.position();
        if (lastOwnerPos != null) {
            Vec3 delta = now.subtract(lastOwnerPos).multiply(1, 0, 1);
            // A jump above 4 blocks per tick (16 squared) is treated as a teleport and counts as
            // no motion.
            if (delta.lengthSqr() > 16.0) delta = Vec3.ZERO;   // teleport → don't lurch
            // Exponential smoothing with weight 0.3 on the new delta: a constant 0.2 per tick step
            // converges to 0.2, reaching about 0.1 after two ticks.
            ownerMotion = ownerMotion.scale(0.7).add(delta.scale(0.3));
        }
        lastOwnerPos = now;
        return ownerMotion;
    }
    @Nullable private Vec3 lastOwnerPos;

    /** Formation slot around the rear of the owner. Each Titan's angle and altitude come from its
     *  index among the owner's flying Titans, sorted by entity id so the index stays stable. */
    private Vec3 slot(LivingEntity owner, double follow, double height, Vec3 motion, double speed) {
        Vec3 back;
        // When moving, back is the unit vector opposite the smoothed motion; otherwise it comes
        // from yaw, where (sin, 0, -cos) points behind an entity facing along its rotation.
        if (speed > 0.05) back = motion.scale(-1.0 / speed); else { float r = owner.getYRot() * Mth.DEG_TO_RAD; back = new Vec3(Mth.sin(r), 0, -Mth.cos(r)); }
        int index = formationIndex(owner);
        // Indices past 7 wrap onto the same eight angles, so a ninth peer shares the first slot's
        // bearing.
        double yaw = Math.toRadians(new double[]{-35, 35, 0, -70, 70, -110, 110, 180}[index % 8]);
        double yLayer = index == 2 ? 2.5 : index >= 5 ? 1.5 : 0.0;       // a little altitude spread
        // Rotates back about the vertical axis by yaw; with yaw 0 the slot sits straight behind
        // the owner at follow distance.
        Vec3 o = new Vec3(back.x * Math.cos(yaw) - back.z * Math.sin(yaw), 0,
                back.x * Math.sin(yaw) + back.z * Math.cos(yaw));
        return owner.position().add(o.scale(follow)).add(0, height + yLayer, 0);
    }
    private int formationCheckedAt = Integer.MIN_VALUE;
    private int formationIndex(LivingEntity owner) {
        // formationCheckedAt starts at Integer.MIN_VALUE so the long subtraction is large on
        // the first call, which forces a refresh.
        if ((long) titan.tickCount - formationCheckedAt < 20) return formationCache;   // once per second
        formationCheckedAt = titan.tickCount;
        List<TitanEntity> peers = new ArrayList<>();
        for (TitanEntity other : titan.level().getEntitiesOfClass(TitanEntity.class, owner.getBoundingBox().inflate(64.0)))
            if (other.definition().isFlying() && other.getCombatOwner() == owner) peers.add(other);
        peers.sort(Comparator.comparingInt(Entity::getId));
        // A Titan missing from its own scan gets index 0 instead of -1, which would give a
        // negative array index.
        return formationCache = Math.max(0, peers.indexOf(titan));
    }

    /** Recovery: only when FAR OR STUCK do we cloud-particle and teleport to a safe spot beside
     *  the owner — never onto the owner, a mount, or inside terrain/liquid. */
    private boolean emergency(LivingEntity owner, double dist) {
        // Progress means closing at least one block on the best distance seen; only time spent
        // beyond 24 blocks without progress counts toward the stuck limit, and within 24 the
        // baseline follows the current distance.
        if (dist < bestDistance - 1.0) { bestDistance = dist; stuckTicks = 0; }
        else if (dist > 24.0) stuckTicks++; else { stuckTicks = 0; bestDistance = dist; }
        if (dist <= EMERGENCY_DISTANCE && stuckTicks < STUCK_LIMIT) return false;   // fly & recover by motion instead
        if (!(titan.level() instanceof ServerLevel level)) return false;
        // The counters reset even when no spot is found, so a failed search waits another
        // STUCK_LIMIT ticks instead of rescanning every tick.
        var spot = safeSpotNear(level, owner); stuckTicks = 0; bestDistance = Double.MAX_VALUE;
        if (spot == null) return false;
        level.sendParticles(ParticleTypes.CLOUD, titan.getX(), titan.getY(0.5), titan.getZ(), 12, 0.5, 0.5, 0.5, 0.02);
        // Velocity is zeroed before teleporting so the old flight momentum does not carry the
        // Titan away from the spot.
        titan.getNavigation().stop(); titan.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO); titan.teleportTo(spot.x, spot.y, spot.z);
        return true;
    }

    /** Safe spot near the owner (clear of owner, mount, terrain, liquid) at a safe height. */
    @Nullable private Vec3 safeSpotNear(ServerLevel level, LivingEntity owner) {
        // Three rings at 5, 6.5 and 8 blocks, 12 bearings each, heights 3 to 5 above the owner: at
        // most 108 candidates, nearest ring first.
        for (double radius = 5.0; radius <= 8.0; radius += 1.5)
            for (int i = 0; i < 12; i++) {
                double ang = 2 * Math.PI * i / 12;
                for (double h = 3.0; h <= 5.0; h += 1.0) {
                    var c = new Vec3(owner.getX() + Math.cos(ang) * radius, owner.getY() + h, owner.getZ() + Math.sin(ang) * radius);
                    if (!GuardianBrain.safeSpot(level, titan, c)) continue;
                    // reject if the candidate hitbox intersects the owner or their vehicle/mount
                    if (titan.getDimensions(titan.getPose()).makeBoundingBox(c).intersects(owner.getRootVehicle().getBoundingBox().inflate(1.0))) continue;
                    // The owner box is checked separately because the root vehicle is the owner
                    // itself when not riding.
                    if (titan.getDimensions(titan.getPose()).makeBoundingBox(c).intersects(owner.getBoundingBox().inflate(1.0))) continue;
                    return c;
                }
            }
        return null;
    }
    @Nullable private LivingEntity owner;
}
