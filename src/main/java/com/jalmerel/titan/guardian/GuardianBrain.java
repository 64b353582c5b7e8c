package com.jalmerel.titan.guardian;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.entity.ai.WaterWalkerNavigation;
import com.jalmerel.faction.FactionRelationService;
import com.jalmerel.titan.TitanControl;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Guardian-mode behaviour layered over {@link TitanEntity}: a leash around the anchor, a target
 * policy (hold position ignores trivial mobs), a short target memory, and repositioning —
 * phasing towards an unreachable target (Mobility 4+) and an emergency return to the anchor.
 *
 * <p>Does nothing for Titans in Control Mode, recalling or without AI. The bulk of the logic runs
 * once every 10 ticks.
 */
public final class GuardianBrain {

    /** Ticks of being unable to reach the target before phasing (~3 s). */
    private static final int UNREACHABLE_FOR_PHASE = 60;

    /** Ticks beyond the leash radius (with no target) before an emergency return (~30 s). */
    private static final int FAR_FOR_RETURN = 600;

    private GuardianBrain() {}

    /** The anchor standing position guardians return to. */
    public static Vec3 home(TitanEntity titan) {
        return Vec3.atBottomCenterOf(titan.guardianAnchor());
    }

    /**
     * Y is ignored, so leash and radius checks form columns; a target high above the anchor still
     * counts as inside.
     */
    public static double horizontalDistSqr(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return dx * dx + dz * dz;
    }

    /** Per-tick drive; the main appraisal runs every 10 ticks. */
    public static void tick(TitanEntity titan) {
        if (!(titan.level() instanceof ServerLevel level)) {
            return;
        }
        if (TitanControl.controlled(titan) || titan.isRecalling() || titan.isNoAi()) {
            return;
        }
        GuardianSettings s = titan.guardianSettings();
        GuardianRuntime rt = titan.guardianRuntime();
        Vec3 home = home(titan);
        double chase = s.chaseRadius();

        // -- a NEW target is a threat event: remember it, alert the owner and share it --
        LivingEntity rawTarget = titan.getTarget();
        // Runs every tick, unlike the block below, so a target switch is caught in the tick it
        // happens.
        UUID newTarget = rawTarget == null ? null : rawTarget.getUUID();
        // Only a change of target counts; keeping the same target does not repeat the alert or the
        // share.
        if (newTarget != null && !newTarget.equals(rt.lastTarget)) {
            rt.lastThreatPos = rawTarget.blockPosition();
            rt.lastThreatAt = level.getGameTime();
            // Story Guardians raise no alerts and share nothing.
            if (!titan.isStoryGuardian()) {
                GuardianAlerts.onCombat(titan, rawTarget);
                GuardianNetwork.share(titan, rawTarget, false);
            }
        }
        rt.lastTarget = newTarget;

        // Everything below runs once every 10 ticks.
        if ((titan.tickCount + titan.getId()) % 10 != 0) {
            return;
        }
        LivingEntity target = rawTarget;

        // -- 1. drop a target that left the chase radius around the anchor --
        if (target != null && horizontalDistSqr(target.position(), home) > chase * chase) {
            titan.setTarget(null);
            titan.getNavigation().stop();
            rt.memory = null;
            target = null;
        }

        // -- 2. target policy: HOLD_POSITION ignores trivial mobs, unless the mob targets this
        // guardian or something friendly to it --
        if (target != null
                && s.mode() == GuardianSettings.Mode.HOLD_POSITION
                && GuardianNetwork.trivial(target)
                && (!(target instanceof Mob tm)
                        || (tm.getTarget() == null
                                || tm.getTarget() != titan
                                        && !FactionRelationService.areFriendly(
                                                titan, tm.getTarget())))) {
            titan.setTarget(null);
            target = null;
        }

        // Memory is refreshed while the target is in sight, or when a new target is taken.
        int memoryTicks = s.memoryTicks();
        if (target != null) {
            // With memoryTicks of 0, memory is never set, so a lost target is never resumed.
            if (memoryTicks > 0
                    && (titan.getSensing().hasLineOfSight(target)
                            || rt.memory == null
                            || !rt.memory.equals(target.getUUID()))) {
                rt.memory = target.getUUID();
                rt.memorySeenAt = level.getGameTime();
            }
        } else if (rt.memory != null) {
            // -- 3. memory: resume the remembered target while it is alive, visible, within the
            // chase radius and seen recently enough --
            Entity remembered = level.getEntity(rt.memory);
            if (memoryTicks > 0
                    && remembered instanceof LivingEntity le
                    && le.isAlive()
                    && !le.isInvisible()
                    && level.getGameTime() - rt.memorySeenAt <= memoryTicks
                    && horizontalDistSqr(le.position(), home) <= chase * chase
                    && TitanControl.validCombatTarget(titan, le)) {
                titan.setTarget(le);
                target = le;
            } else {
                rt.memory = null;
            }
        }

        // -- 4. phasing: a guardian with Mobility 4+ that cannot reach its target for a while
        // phases towards it, if the target is within the guard radius (never Story Guardians) --
        if (target != null && !titan.isStoryGuardian() && s.mobility() >= 4) {
            if (unreachable(titan, target)) {
                // Grows by 10 per appraisal; 60 means six appraisals in a row, about 3 s.
                rt.unreachableTicks += 10;
            } else {
                rt.unreachableTicks = 0;
            }
            if (rt.unreachableTicks >= UNREACHABLE_FOR_PHASE
                    && level.getGameTime() >= rt.phaseReadyAt
                    && horizontalDistSqr(target.position(), home)
                            <= s.guardRadius() * s.guardRadius()
                    && phaseToward(level, titan, target.position(), target, s)) {
                // Reset only when the titan actually moved; a failed phase keeps the count so the
                // next appraisal tries again.
                rt.unreachableTicks = 0;
            }
        } else {
            rt.unreachableTicks = 0;
        }

        // -- 5. far from home without a target: Mobility 5 phases home after ~15 s, everyone is
        // teleported back after ~30 s --
        if (target == null && horizontalDistSqr(titan.position(), home) > (chase + 8) * (chase + 8)) {
            rt.farTicks += 10;
            if (rt.farTicks >= 300
                    && s.mobility() >= 5
                    && level.getGameTime() >= rt.phaseReadyAt) {
                // The result is ignored; if the phase fails, farTicks keeps rising towards the
                // emergency return.
                phaseToward(level, titan, home, null, s);
            }
            if (rt.farTicks >= FAR_FOR_RETURN) {
                emergencyReturn(level, titan);
                rt.farTicks = 0;
            }
        } else {
            rt.farTicks = 0;
        }
    }

    /**
     * The guardian cannot reach {@code target}: it is not within striking distance and the path is
     * missing, does not reach, or the guardian is stuck against a wall.
     */
    private static boolean unreachable(TitanEntity titan, LivingEntity target) {
        // For example, two 2-wide bodies give 1 + 1 + 2.5 = 4.5 blocks as striking distance.
        double standoff = titan.getBbWidth() * 0.5 + target.getBbWidth() * 0.5 + 2.5;
        if (titan.distanceToSqr(target) <= standoff * standoff) {
            return false; // close enough to strike
        }
        Path path = titan.getNavigation().getPath();
        if (path == null) {
            // Only a fresh path with accuracy 1 is tried when navigation has none; an existing
            // path is judged as it stands.
            path = titan.getNavigation().createPath(target, 1);
        }
        return path == null
                || !path.canReach()
                || (titan.horizontalCollision && titan.getNavigation().isStuck());
    }

    /**
     * Teleports {@code titan} towards {@code goal}, trying decreasing distances and a small vertical
     * fan at each step. Spots must be safe, within the chase radius, outside structures and away from
     * foreign anchors. With a {@code victim}, the spot must not be on top of it and must have line of
     * sight to it. Spends the mobility-dependent cooldown on success.
     *
     * @return whether the titan actually moved
     */
    public static boolean phaseToward(
            ServerLevel level,
            TitanEntity titan,
            Vec3 goal,
            @Nullable LivingEntity victim,
            GuardianSettings s) {
        if (s.mobility() < 4) { // Mobility 4+ only
            return false;
        }
        double range = s.mobility() >= 5 ? GuardianUpgrades.PHASE_DISTANCE_V : GuardianUpgrades.PHASE_DISTANCE_IV;
        int cooldown = s.mobility() >= 5 ? GuardianUpgrades.PHASE_COOLDOWN_V : GuardianUpgrades.PHASE_COOLDOWN_IV;
        Vec3 from = titan.position();
        if (victim != null
                && (level.structureManager().hasAnyStructureAt(victim.blockPosition())
                        || foreignAnchorNear(level, titan, victim.blockPosition()))) {
            return false; // never phase in on protected ground
        }
        Vec3 dir = goal.subtract(from);
        double dist = dir.length();
        if (dist < 1.0) {
            return false;
        }
        dir = dir.scale(1.0 / dist);
        Vec3 home = home(titan);
        double chase = s.chaseRadius();

        // With a victim the goal is shortened by 1.5 so the titan lands short of it. For example,
        // dist 10 at Mobility 4 starts at min(8, 8.5) = 8 and tries 8, 7, ..., 2. Steps below 2
        // are never tried.
        for (double step = Math.min(range, dist - (victim == null ? 0.0 : 1.5)); step >= 2.0; step -= 1.0) {
            Vec3 base = from.add(dir.scale(step));
            // The order tries the exact height first, then each higher level before the matching
            // lower one.
            for (int dy : new int[] {0, 1, -1, 2, -2, 3, -3}) { // keep X/Z, fan vertically
                // Y is floored so spots sit on whole-block feet heights; X and Z keep the exact
                // line towards the goal.
                Vec3 spot = new Vec3(base.x, Math.floor(base.y) + dy, base.z);
                if (!safeSpot(level, titan, spot) || horizontalDistSqr(spot, home) > chase * chase) {
                    continue;
                }
                BlockPos feetPos = BlockPos.containing(spot);
                // never land in a structure or near a foreign anchor
                if (level.structureManager().hasAnyStructureAt(feetPos)
                        || foreignAnchorNear(level, titan, feetPos)) {
                    continue;
                }
                if (victim != null) {
                    if (spot.distanceToSqr(victim.position()) < 4.0) {
                        continue; // too close to the victim
                    }
                    Vec3 eye = spot.add(0, titan.getEyeHeight(), 0);
                    BlockHitResult sight =
                            level.clip(new ClipContext(eye, victim.getEyePosition(),
                                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, titan));
                    if (sight.getType() != HitResult.Type.MISS) {
                        continue; // require line of sight from the new position
                    }
                }
                fx(level, titan.position(), titan);
                titan.teleportTo(spot.x, spot.y, spot.z);
                titan.getNavigation().stop();
                fx(level, spot, titan);
                // Set only here, so a failed attempt does not start the cooldown.
                titan.guardianRuntime().phaseReadyAt = level.getGameTime() + cooldown;
                return true;
            }
        }
        return false;
    }

    /** A safe standing spot for the guardian ({@code spot} = feet). */
    public static boolean safeSpot(ServerLevel level, TitanEntity titan, Vec3 spot) {
        // Built from the current pose, so a crouched or other pose changes the box tested.
        AABB box = titan.getDimensions(titan.getPose()).makeBoundingBox(spot);
        if (!level.getWorldBorder().isWithinBounds(box) || !level.noCollision(titan, box)) {
            return false;
        }
        boolean waterWalker =
                titan.getNavigation() instanceof WaterWalkerNavigation;
        if (level.containsAnyLiquid(box) && !waterWalker) {
            return false; // no liquid spots for guardians that cannot walk on water
        }
        if (titan.definition().isFlying()) {
            return true;
        }
        // The block just below the feet; 0.5 down stops a spot at an exact block edge from testing
        // its own cell.
        BlockPos feet = BlockPos.containing(spot.x, spot.y - 0.5, spot.z);
        // walking guardians need solid ground (or fluid, for water walkers)
        return level.getBlockState(feet).isFaceSturdy(level, feet, Direction.UP)
                || (waterWalker && !level.getFluidState(feet).isEmpty());
    }

    /** Whether an anchor of a non-friendly owner lies within 32 blocks of {@code pos}. */
    private static boolean foreignAnchorNear(ServerLevel level, TitanEntity titan, BlockPos pos) {
        UUID ownerId = titan.getOwnerUUID();
        for (GuardianIndex.Anchor anchor : GuardianIndex.get(level.getServer()).allAnchors()) {
            // A titan with no owner treats every anchor as foreign.
            if (anchor.dimension().equals(level.dimension())
                    && anchor.pos().distSqr(pos) <= 32.0 * 32.0
                    && (ownerId == null
                            || !FactionRelationService.friendlyPlayers(titan, ownerId, anchor.owner()))) {
                return true;
            }
        }
        return false;
    }

    /** Emergency return: teleport to the nearest clear spot around the anchor. */
    private static void emergencyReturn(ServerLevel level, TitanEntity titan) {
        Vec3 home = home(titan);
        // Ring 0 sits on the anchor centre, so all 8 angles test the same spot; larger rings reach
        // up to 6 blocks out.
        for (int ring = 0; ring <= 6; ring++) {
            for (int k = 0; k < 8; k++) {
                double ang = Math.PI * 2 * k / 8;
                Vec3 base =
                        new Vec3(home.x + Math.cos(ang) * ring, home.y + 1.0, home.z + Math.sin(ang) * ring);
                for (int dy = 0; dy >= -2; dy--) { // fan downwards
                    Vec3 spot = base.add(0.0, dy, 0.0);
                    if (safeSpot(level, titan, spot)) {
                        fx(level, titan.position(), titan);
                        titan.teleportTo(spot.x, spot.y, spot.z);
                        titan.getNavigation().stop();
                        fx(level, spot, titan);
                        return;
                    }
                }
            }
        }
        // This teleport checks no safety and plays no effects.
        titan.teleportTo(home.x, home.y + 1.0, home.z); // last resort: just above the anchor
    }

    private static void fx(ServerLevel level, Vec3 at, TitanEntity titan) {
        level.sendParticles(
                ParticleTypes.REVERSE_PORTAL,
                at.x,
                at.y + titan.getBbHeight() * 0.5,
                at.z,
                40,
                titan.getBbWidth() * 0.4,
                titan.getBbHeight() * 0.4,
                titan.getBbWidth() * 0.4,
                0.05);
        level.playSound(
                null, BlockPos.containing(at), SoundEvents.ENDERMAN_TELEPORT, SoundSource.NEUTRAL, 0.7f, 0.6f);
    }
}
