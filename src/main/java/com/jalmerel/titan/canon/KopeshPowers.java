package com.jalmerel.titan.canon;

import com.jalmerel.entity.CanonTitanEntity;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.network.KopeshFxPayload;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.flight.TitanFlightController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * Kopesh's powers: the claw and khopesh swings, the diving claw, the locust
 * swarm and the black sludge with its puddles.
 *
 * <p>Everything that lingers — the swarm, sludge globs and puddles — is server
 * state; {@link #clear} drops it at once and tells tracking clients.
 */
@EventBusSubscriber(modid = "huntik")
public final class KopeshPowers {

    // --- Per-titan power state --------------------------------------------

    public static final class State {
        /** Game-tick gates. */
        long meleeReadyAt;
        long spiritReadyAt;

        /** Entities the current swing has already hit (one swing, one hit). */
        final Set<Integer> struck = new HashSet<>();
        int landed;

        @Nullable Swarm swarm;
        final List<Glob> globs = new ArrayList<>();
        final List<Puddle> puddles = new ArrayList<>();
        /** The dive's committed heading, recorded at launch. */
        @Nullable Vec3 diveDir;
    }

    /**
     * A locust swarm. It appears at his hands and chases its target on its own.
     */
    private static final class Swarm {
        final LivingEntity target;
        /** Where the target stood at the cast: moving too far from this ends the swarm. */
        final Vec3 castAt;
        Vec3 centre;
        final long startedAt;
        boolean arrived;
        long nextPulse;
        int pulses;

        Swarm(LivingEntity target, Vec3 centre, long startedAt) {
            this.target = target;
            this.castAt = target.position();
            this.centre = centre;
            this.startedAt = startedAt;
        }
    }

    /** A ball of black sludge in flight. */
    private static final class Glob {
        Vec3 pos;
        Vec3 vel;
        /** The aimed target; it always counts as an enemy. */
        @Nullable final LivingEntity target;
        int life;

        Glob(Vec3 pos, Vec3 vel, @Nullable LivingEntity target) {
            this.pos = pos;
            this.vel = vel;
            this.target = target;
        }
    }

    /** A sludge puddle that lasts until {@code endsAt}. */
    private static final class Puddle {
        final Vec3 centre;
        final long endsAt;
        /** Ids standing in it last tick. */
        Set<Integer> inside = new HashSet<>();
        /** Where each one stood, for the step-speed test. */
        Map<Integer, Vec3> seen = new HashMap<>();

        Puddle(Vec3 centre, long endsAt) {
            this.centre = centre;
            this.endsAt = endsAt;
        }
    }

    // --- The blade strips ---------------------------------------------------

    private static final double PX = TitanDefinition.KOPESH.renderScale() / 16.0D;
    /** Model pixel size scaled by the titan's thickness, for the horizontal axes. */
    private static final double HPX = PX * TitanDefinition.KOPESH.thickness();

    /**
     * A strip point in world space, turned by the entity's body yaw.
     */
    public static Vec3 world(LivingEntity entity, float[] point) {
        // The model faces +Z at zero yaw, so forward is (-sin, cos) and right is (-cos, -sin);
        // strip x runs right and strip -z runs forward, both scaled by HPX, while height uses
        // plain PX.
        double yaw = Math.toRadians(entity.yBodyRot);
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double rx = -Math.cos(yaw), rz = -Math.sin(yaw);
        double f = -point[2] * HPX;
        double r = point[0] * HPX;
        return new Vec3(entity.getX() + fx * f + rx * r,
                entity.getY() + point[1] * PX,
                entity.getZ() + fz * f + rz * r);
    }

    private static boolean enemy(CanonTitanEntity self, LivingEntity e,
            @Nullable LivingEntity focus) {
        return e != self && e.isAlive() && !e.isRemoved() && (e == focus || self.isAreaEnemy(e));
    }

    private static boolean touches(LivingEntity e, Vec3 a, Vec3 b, double reach) {
        AABB box = e.getBoundingBox().inflate(reach);
        return box.contains(a) || box.contains(b) || box.clip(a, b).isPresent();
    }

    /**
     * Sweep his edges over the given track frames through the enemies around
     * him. Consecutive tip positions are joined as well, so a fast swing cannot
     * skip past a target between two frames.
     */
    private static int sweep(ServerLevel level, CanonTitanEntity self,
            @Nullable LivingEntity focus, float[][][] strips, int first, int last,
            double reach, double damage, double knockback, boolean invulnerableFrames, double frontGate) {
        State state = self.kopeshState();
        int landed = 0;
        // Frame indices are clamped to the strip's range, so a tick past the end keeps sweeping
        // the last frame instead of throwing.
        int a = Mth.clamp(first, 0, strips.length - 1);
        int b = Mth.clamp(last, 0, strips.length - 1);

        List<Vec3[]> edges = new ArrayList<>();
        Vec3 prevBottom = null;
        for (int t = a; t <= b; t++) {
            Vec3 top = world(self, strips[t][0]);
            Vec3 bottom = world(self, strips[t][1]);
            edges.add(new Vec3[]{top, bottom});
            // The bottom point of each frame is joined to the one before it, so the tip's path
            // between frames also counts as an edge.
            if (prevBottom != null) edges.add(new Vec3[]{prevBottom, bottom});
            prevBottom = bottom;
        }
        if (prevBottom != null) {
            level.sendParticles(GOLD, prevBottom.x, prevBottom.y, prevBottom.z,
                    2, 0.05, 0.05, 0.05, 0);
        }

        AABB around = self.getBoundingBox().inflate(5.0D, 3.0D, 5.0D);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, around)) {
            // An entity already in the struck set is skipped, so one swing hits each target once
            // even though the sweep runs over several ticks.
            if (state.struck.contains(e.getId()) || !enemy(self, e, focus)) continue;
            // A gate of -1 turns the front check off; any higher value is the lowest cosine
            // allowed between his facing and the target, so 0.64 allows about 50 degrees either
            // side.
            if (frontGate > -1.0D) {
                Vec3 toTarget = e.position().subtract(self.position()).multiply(1.0D, 0.0D, 1.0D);
                // A target standing within half his width passes the front check whatever its
                // direction, because the flat vector is too short to give a meaningful angle.
                if (toTarget.length() > self.getBbWidth() * 0.5D
                        && self.forward().dot(toTarget.normalize()) < frontGate) continue;
            }
            boolean struck = false;
            for (Vec3[] edge : edges) {
                if (touches(e, edge[0], edge[1], reach)) { struck = true; break; }
            }
            if (!struck) continue;
            // The id is recorded before the strike and whether or not it lands, so a blocked or
            // missed hit is not tried again in this swing.
            state.struck.add(e.getId());
            if (self.strike(e, damage, knockback, 0, invulnerableFrames)) {
                landed++;
                Vec3 at = e.position().add(0.0D, e.getBbHeight() * 0.5D, 0.0D);
                level.sendParticles(GOLD, at.x, at.y, at.z, 6, 0.25, 0.30, 0.25, 0);
                level.sendParticles(ParticleTypes.CRIT,
                        at.x, at.y, at.z, 5, 0.2, 0.2, 0.2, 0.2);
            }
            // A strike can kill him, for example through retaliation, so the loop stops once he is
            // dead.
            if (!self.isAlive()) break;
        }
        return landed;
    }

    private static void blowTick(ServerLevel level, CanonTitanEntity self,
            @Nullable LivingEntity focus, float[][][] strips, int impactTick,
            int sweepStart, int sweepEnd, int tick, double reach, double damage,
            double knockback, boolean invulnerableFrames, double gate, SoundEvent crack) {
        State state = self.kopeshState();
        // The sweep window opens sweepStart ticks before impact; the struck set and landed count
        // reset on that tick, so every blow counts its own hits.
        if (tick == impactTick - sweepStart) {
            state.struck.clear();
            state.landed = 0;
        }
        // The window covers ticks impactTick-sweepStart+1 through impactTick+sweepEnd and sweeps
        // frames tick-1 to tick; for impact 7 with 2 and 3, that is ticks 6 to 10.
        if (tick > impactTick - sweepStart && tick <= impactTick + sweepEnd) {
            int n = sweep(level, self, focus, strips, tick - 1, tick, reach, damage, knockback, invulnerableFrames, gate);
            if (n > 0) self.playSound(crack, 1.1F, 0.8F);
            state.landed += n;
            // A swing that hit nothing ends with the no-damage sound.
            if (tick == impactTick + sweepEnd && state.landed == 0) {
                self.playSound(SoundEvents.PLAYER_ATTACK_NODAMAGE, 1.1F, 0.9F);
            }
        }
    }

    // --- Blade reach ---------------------------------------------------------

    /** Hit reach around the claw and blade edges. */
    private static final double CLAW_RADIUS = 2.25D * HPX + 0.30D;
    /**
     * This is a float literal, so 2.05 is widened to about 2.0499999523 before the multiply.
     */
    private static final double BLADE_RADIUS = 2.05F * HPX + 0.20D;

    // --- The moveset ---------------------------------------------------------

    /**
     * Advance a Kopesh power. Returns the move's length in ticks.
     */
    public static int tickMove(ServerLevel level, CanonTitanEntity self,
            CanonTitanEntity.Move move, @Nullable LivingEntity target, int tick) {
        State state = self.kopeshState();
        // Tick 1 clears the struck set for every move, including moves that never call blowTick.
        if (tick == 1) state.struck.clear();

        switch (move) {
            case KOP_CLAW -> {
                int impact = CanonTuning.KOP_CLAW_HIT;
                if (tick == impact - 2) self.playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.0F, 0.7F);
                // The value returned is the move's full length, so tickMove must be called with
                // the same move for ticks 1 to 18 even after the hit is over.
                blowTick(level, self, target, KopeshTracks.CLAW_SLASH_RIGHT, impact,
                        CanonTuning.KOP_HIT_BEFORE, CanonTuning.KOP_HIT_AFTER, tick,
                        CLAW_RADIUS, CanonTuning.KOP_CLAW, 0.40D, false, -1.0D, SoundEvents.PLAYER_ATTACK_STRONG);
                return CanonTuning.KOP_CLAW_END;
            }
            case KOP_DOUBLE -> {
                // Right claw first, then the left.
                int first = CanonTuning.KOP_DOUBLE_HIT_1;
                int second = CanonTuning.KOP_DOUBLE_HIT_2;
                if (tick == first - 2 || tick == second - 2) {
                    self.playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.0F, 0.8F);
                }
                // Both claws use one struck set; the left window opens on tick 11, when its
                // blowTick clears the set and lets targets the right claw hit be struck again.
                blowTick(level, self, target, KopeshTracks.DOUBLE_CLAW_RIGHT, first,
                        CanonTuning.KOP_HIT_BEFORE, CanonTuning.KOP_HIT_AFTER, tick,
                        CLAW_RADIUS, CanonTuning.KOP_DOUBLE, 0.0D, false, -1.0D, SoundEvents.PLAYER_ATTACK_SWEEP);
                blowTick(level, self, target, KopeshTracks.DOUBLE_CLAW_LEFT, second,
                        CanonTuning.KOP_HIT_BEFORE, CanonTuning.KOP_HIT_AFTER, tick,
                        CLAW_RADIUS, CanonTuning.KOP_DOUBLE, 0.35D, true, -1.0D, SoundEvents.PLAYER_ATTACK_STRONG);
                return CanonTuning.KOP_DOUBLE_END;
            }
            case KOP_KHOPESH -> {
                int overhead = CanonTuning.KOP_KHOPESH_HIT;
                if (tick == 6) self.playSound(SoundEvents.WOLF_GROWL, 1.2F, 0.6F);
                if (tick == overhead - 3) self.playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.3F, 0.55F);
                // Only hits in front of him.
                blowTick(level, self, target, KopeshTracks.HEAD_KHOPESH_BLADE, overhead,
                        CanonTuning.KOP_KHOPESH_BEFORE, CanonTuning.KOP_KHOPESH_AFTER, tick,
                        BLADE_RADIUS, CanonTuning.KOP_KHOPESH, 0.90D, false, CanonTuning.KOP_KHOPESH_ARC_COS,
                        SoundEvents.PLAYER_ATTACK_CRIT);
                return CanonTuning.KOP_KHOPESH_END;
            }
            case KOP_DIVE -> {
                tickDive(level, self, target, tick);
                return CanonTuning.KOP_DIVE_END;
            }
            case KOP_LOCUSTS -> {
                // Dust gathers at his hands while the swarm is summoned.
                if (tick % 3 == 0 && tick < CanonTuning.KOP_LOCUST_CAST) {
                    Vec3 at = world(self, KopeshTracks.LOCUST_HANDS[
                            Math.min(tick, KopeshTracks.LOCUST_HANDS.length - 1)]);
                    level.sendParticles(new DustParticleOptions(
                            new Vector3f(0.75F, 0.62F, 0.38F), 1.1F),
                            at.x, at.y, at.z, 4, 0.5, 0.4, 0.5, 0);
                }
                if (tick == 4) self.playSound(SoundEvents.EVOKER_PREPARE_SUMMON, 1.0F, 1.3F);
                if (tick == CanonTuning.KOP_LOCUST_CAST) castSwarm(level, self, target);
                return CanonTuning.KOP_LOCUST_END;
            }
            case KOP_SLUDGE -> {
                if (tick == CanonTuning.KOP_SLUDGE_RELEASE) throwSludge(level, self, target);
                return CanonTuning.KOP_SLUDGE_END;
            }
            default -> {
                return 1;
            }
        }
    }

    // --- The diving claw -------------------------------------------------------

    /**
     * He dashes in at the target, strikes with both claws, then carries past it
     * and climbs out. The move drives his motion while it plays.
     */
    private static void tickDive(ServerLevel level, CanonTitanEntity self,
            @Nullable LivingEntity target, int tick) {
        State state = self.kopeshState();
        int strike = CanonTuning.KOP_DIVE_HIT;

        if (tick == 1) {
            // Commit to a flat heading toward the target.
            Vec3 commit = target != null
                    ? target.position().subtract(self.position()).multiply(1.0, 0.0, 1.0)
                    : self.forward();
            // If the target sits almost directly above or below him, the flat offset is nearly
            // zero and cannot be normalized, so he dives along his facing instead.
            state.diveDir = commit.lengthSqr() < 1.0E-4 ? self.forward() : commit.normalize();
            self.playSound(SoundEvents.PHANTOM_SWOOP, 1.3F, 0.9F);
        }
        Vec3 dir = state.diveDir != null ? state.diveDir : self.forward();

        // Turn toward the dive heading until the strike.
        if (tick <= strike) {
            // atan2 gives the angle from +X; subtracting 90 degrees turns it into Minecraft yaw,
            // where 0 faces +Z. Each tick the turn is capped at 15 degrees.
            float turn = (float) (Mth.atan2(dir.z, dir.x) * 57.295776F) - 90F;
            float settled = Mth.approachDegrees(self.yBodyRot, turn, 15.0F);
            self.setYRot(settled);
            self.yBodyRot = settled;
            self.yHeadRot = settled;
        }

        if (tick <= strike && target != null && self.flightControlled()) {
            // Steer straight at a point just short of the target, about torso
            // high, reaching it by the strike tick; capped at 1.2 blocks a tick.
            double height = Math.max(target.getY() + 0.10D, target.getY() + target.getBbHeight() * 0.5D - 1.6D);
            Vec3 velocity = new Vec3(target.getX(), height, target.getZ())
                    .subtract(dir.scale(1.2D)).subtract(self.position()).scale(
                            1.0D / Math.max(1, strike - tick + 1));
            if (velocity.length() > 1.20D) velocity = velocity.normalize().scale(1.20D);
            self.setDeltaMovement(velocity);
            // hasImpulse is set so the velocity written here takes effect this tick.
            self.hasImpulse = true;
        } else if (tick > strike) {
            // After the strike: carry past it and climb out.
            Vec3 exit = self.position().add(dir.scale(5.0D)).add(0.0D, 2.5D, 0.0D);
            self.accelerateFlightToward(exit.x, exit.y, exit.z, 0.70D,
                    TitanFlightController.Intent.ATTACK_RUN);
        }

        if (tick % 2 == 0 && tick < strike) {
            level.sendParticles(new DustParticleOptions(new Vector3f(0.75F, 0.62F, 0.38F), 1.3F),
                    self.getX(), self.getY() + 0.2D, self.getZ(), 4, 0.5, 0.2, 0.5, 0);
        }

        // The diving claw: right lands first, left a beat later.
        blowTick(level, self, target, KopeshTracks.CLAW_DIVE_RIGHT, strike,
                CanonTuning.KOP_HIT_BEFORE, CanonTuning.KOP_HIT_AFTER, tick,
                CLAW_RADIUS, CanonTuning.KOP_DIVE, 0.60D, false, -1.0D, SoundEvents.PLAYER_ATTACK_STRONG);
        // The left claw shares the right claw's struck set.
        if (tick > strike - CanonTuning.KOP_HIT_BEFORE && tick <= strike + CanonTuning.KOP_HIT_AFTER) {
            // This does not call blowTick, so the left claw never clears the struck set; a target
            // the right claw hit in this dive is not hit again, and its landed count adds to the
            // right claw's.
            int n = sweep(level, self, target, KopeshTracks.CLAW_DIVE_LEFT, tick - 1, tick,
                    CLAW_RADIUS, CanonTuning.KOP_DIVE, 0.60D, false, -1.0D);
            state.landed += n;
            if (n > 0) self.playSound(SoundEvents.PLAYER_ATTACK_STRONG, 1.1F, 0.8F);
        }
    }

    // --- Locust swarm --------------------------------------------------

    /**
     * The swarm is cast from his hands at a visible enemy within 18 blocks;
     * otherwise the cast fizzles with a sound.
     */
    private static void castSwarm(ServerLevel level, CanonTitanEntity self, @Nullable LivingEntity target) {
        State state = self.kopeshState();
        // The target is passed as its own focus, so the enemy check always accepts it unless it is
        // dead, removed or the caster himself.
        if (target == null || !enemy(self, target, target) || self.distanceTo(target) > 18.0D
                || !self.hasLineOfSight(target)) {
            self.playSound(SoundEvents.FIRE_EXTINGUISH, 0.6F, 1.4F);
            return;
        }
        // A new cast replaces any swarm already out, and tracking clients are told to drop the old
        // one first.
        dissipate(self, state);
        Vec3 hands = world(self, KopeshTracks.LOCUST_HANDS[
                Math.min(CanonTuning.KOP_LOCUST_CAST, KopeshTracks.LOCUST_HANDS.length - 1)]);
        state.swarm = new Swarm(target, hands, level.getGameTime());
        send(self, new KopeshFxPayload(KopeshFxPayload.SWARM, self.getId(), target.getId(),
                hands.x, hands.y, hands.z, 104, 3.0F));
        self.playSound(SoundEvents.EVOKER_CAST_SPELL, 1.2F, 0.7F);
    }

    /** The swarm chases the target's body every tick, arrives, then stings
     *  enemies in its radius once a second, up to four times. */
    private static void tickSwarm(ServerLevel level, CanonTitanEntity self, State state) {
        Swarm swarm = state.swarm;
        LivingEntity target = swarm.target;
        long now = level.getGameTime();
        boolean gone = !target.isAlive() || target.isRemoved() || target.level() != level
                || (target instanceof TitanEntity rt && rt.isRecalling())
                // The swarm may not follow its victim around the map.
                || target.position().distanceTo(swarm.castAt) > CanonTuning.LOCUST_LEASH;
        // The swarm ends after four stings, after 104 ticks, or once the target is gone.
        if (gone || swarm.pulses >= CanonTuning.LOCUST_PULSES || now - swarm.startedAt > 104) {
            dissipate(self, state);
            return;
        }

        // Aim at the target's body, at most 3 blocks above its feet.
        Vec3 goal = target.position().add(0.0D, Math.min(target.getBbHeight() * 0.6D, 3.0D), 0.0D);
        Vec3 toward = goal.subtract(swarm.centre);
        double dist = toward.length();
        // The swarm moves at most 0.9 blocks a tick and snaps onto the goal once it is that close,
        // so it never overshoots.
        swarm.centre = dist <= CanonTuning.LOCUST_SPEED ? goal : swarm.centre.add(toward.scale(CanonTuning.LOCUST_SPEED / dist));

        // If it has not closed within 1.5 blocks by tick 20, it counts as arrived anyway, so a
        // target that keeps running is still stung.
        if (!swarm.arrived && (dist < 1.5D || now - swarm.startedAt >= CanonTuning.LOCUST_TRAVEL_MAX)) {
            swarm.arrived = true;
            // Stings come 4 ticks after arrival and then every 20 ticks; with the 104-tick cap and
            // late arrival, at most four fit.
            swarm.nextPulse = now + 4L; // first sting shortly after arriving
        }
        if (swarm.arrived && now >= swarm.nextPulse) {
            swarm.nextPulse = now + CanonTuning.LOCUST_PULSE_EVERY;
            swarm.pulses++;
            double reach = CanonTuning.LOCUST_RADIUS;
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(swarm.centre, swarm.centre).inflate(reach + 2.0D, reach + 1.5D, reach + 2.0D))) {
                if (!enemy(self, e, target)) continue;
                AABB box = e.getBoundingBox();
                Vec3 closest = new Vec3(
                        Mth.clamp(swarm.centre.x, box.minX, box.maxX),
                        Mth.clamp(swarm.centre.y, box.minY, box.maxY),
                        Mth.clamp(swarm.centre.z, box.minZ, box.maxZ));
                // Reach is measured to the nearest point of the entity's box, not its feet, so
                // tall bodies are hit when the swarm is at their middle.
                if (closest.distanceTo(swarm.centre) > reach) continue;
                // The target takes full damage, bystanders half.
                double damage = e == target ? 0.3125D : 0.15625D;
                self.strike(e, damage, 0.0D, 0, true);
            }
            level.playSound(null, swarm.centre.x, swarm.centre.y, swarm.centre.z,
                    SoundEvents.BEE_STING, SoundSource.HOSTILE, 0.6F, 0.6F);
        }
    }

    private static void dissipate(CanonTitanEntity self, State state) {
        // The null check lets cast and tick call this freely without sending a dissipate packet
        // twice.
        if (state.swarm == null) return;
        Vec3 at = state.swarm.centre;
        state.swarm = null;
        send(self, new KopeshFxPayload(KopeshFxPayload.SWARM_END, self.getId(), -1, at.x, at.y, at.z, 0, 0.0F));
    }

    // --- Black sludge -------------------------------------------------------------

    /**
     * Throws a sludge glob from his hand, leading a moving target; it gets a
     * small upward lift for the flight time and gravity arcs it down.
     */
    private static void throwSludge(ServerLevel level, CanonTitanEntity self,
            @Nullable LivingEntity target) {
        State state = self.kopeshState();
        Vec3 hand = world(self, KopeshTracks.BLACK_SLUDGE_HAND[
                Math.min(CanonTuning.KOP_SLUDGE_RELEASE, KopeshTracks.BLACK_SLUDGE_HAND.length - 1)]);
        // With no target, the glob aims 7.2 blocks ahead of his hand.
        Vec3 aim = hand.add(self.forward().scale(7.199999999999999D));
        double speed = CanonTuning.SLUDGE_SPEED;
        if (target != null) {
            // Lead the target's horizontal motion; two passes refine the flight time.
            Vec3 body = target.position().add(0.0D, target.getBbHeight() * 0.45D, 0.0D);
            Vec3 drift = target.getDeltaMovement().multiply(1.0D, 0.0D, 1.0D);
            aim = body;
            for (int i = 0; i < 2; i++) {
                // Each pass moves the aim point by the target's flat drift over the time the glob
                // needs to reach the previous aim point, capped at 20 ticks.
                aim = body.add(drift.scale(Math.min(aim.distanceTo(hand) / speed, 20.0D)));
            }
        }
        double flightTime = Math.max(1.0D, aim.subtract(hand).length() / speed);
        // The upward push is 0.01 per tick of flight; for example, a 10-block throw at 0.85 takes
        // about 11.8 ticks and gets +0.118 up.
        Vec3 vel = aim.subtract(hand).normalize().scale(speed).add(0.0D, 0.010D * flightTime, 0.0D);
        state.globs.add(new Glob(hand, vel, target));
        self.playSound(SoundEvents.SLIME_ATTACK, 1.3F, 0.5F);
        level.sendParticles(ParticleTypes.SQUID_INK,
                hand.x, hand.y, hand.z, 6, 0.15, 0.15, 0.15, 0.03);
    }

    private static void stepGlobs(ServerLevel level, CanonTitanEntity self, State state) {
        // The loop walks a copy, because hits and expiry remove globs from the list while it runs,
        // and a strike may end his life.
        for (Glob glob : new ArrayList<>(state.globs)) {
            if (!self.isAlive() || self.isRemoved()) return;
            glob.vel = glob.vel.add(0.0D, -CanonTuning.SLUDGE_GRAVITY, 0.0D);
            Vec3 next = glob.pos.add(glob.vel);
            BlockHitResult hit = level.clip(new ClipContext(glob.pos, next,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, self));
            // A glob stopped by a block ends at the hit point, so the entity search below cannot
            // reach through the wall.
            Vec3 end = hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : next;

            LivingEntity struck = null;
            double best = Double.MAX_VALUE;
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(glob.pos, end).inflate(0.6D))) {
                if (!enemy(self, e, glob.target)) continue;
                AABB box = e.getBoundingBox().inflate(0.3D);
                if (!box.contains(end) && box.clip(glob.pos, end).isEmpty()) continue;
                // When more than one entity is crossed, the one closest to the glob's previous
                // position is hit first.
                double d = e.distanceToSqr(glob.pos);
                if (d < best) { best = d; struck = e; }
            }
            // The trail, made of particle samples from the old position
            // to the new one.
            for (int i = 0; i < 3; i++) {
                Vec3 at = glob.pos.add(end.subtract(glob.pos).scale(i / 3.0D));
                level.sendParticles(SLUDGE_DUST, at.x, at.y, at.z, 2, 0.06, 0.06, 0.06, 0);
                level.sendParticles(ParticleTypes.SQUID_INK,
                        at.x, at.y, at.z, 1, 0.04, 0.04, 0.04, 0);
            }
            glob.pos = end;
            glob.life++;

            if (struck != null) {
                state.globs.remove(glob);
                if (self.strike(struck, CanonTuning.SLUDGE_DIRECT, 0.0D, 0, true)) trip(level, self, struck);
                if (self.isAlive()) splash(level, self, state, struck.position());
            } else if (hit.getType() == HitResult.Type.BLOCK || glob.life > CanonTuning.SLUDGE_LIFE) {
                state.globs.remove(glob);
                splash(level, self, state, end);
            }
        }
    }

    private static final DustParticleOptions SLUDGE_DUST =
            new DustParticleOptions(new Vector3f(0.04F, 0.04F, 0.05F), 1.6F);
    private static final DustParticleOptions SLUDGE_SHEEN =
            new DustParticleOptions(new Vector3f(0.22F, 0.26F, 0.12F), 0.9F);
    private static final DustParticleOptions GOLD =
            new DustParticleOptions(new Vector3f(1.0F, 0.78F, 0.22F), 1.2F);

    // --- The sludge puddle -----------------------------------

    /**
     * Splashes the sludge and settles a puddle on the ground under the impact,
     * keeping at most three puddles.
     */
    private static void splash(ServerLevel level, CanonTitanEntity self, State state, Vec3 at) {
        level.sendParticles(ParticleTypes.SQUID_INK,
                at.x, at.y + 0.3D, at.z, 14, 0.4, 0.2, 0.4, 0.06);
        level.sendParticles(SLUDGE_DUST, at.x, at.y + 0.3D, at.z, 10, 0.5, 0.2, 0.5, 0);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.SLIME_SQUISH,
                SoundSource.HOSTILE, 1.2F, 0.5F);

        // Settle onto the ground under the impact, so the puddle sits on the
        // floor rather than floating in the air; none forms over fluid.
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        // The search runs from one block above the impact down to five below. Each probe is the
        // block under the cell being tested, and the cell's own fluid ends the search, so no
        // puddle forms over water or lava.
        for (int dy = 1; dy >= -5; dy--) {
            probe.set(Mth.floor(at.x), Mth.floor(at.y + 0.01D) + dy - 1, Mth.floor(at.z));
            VoxelShape shape =
                    level.getBlockState(probe).getCollisionShape(level, probe);
            if (!level.getFluidState(probe.above()).isEmpty()) return;
            if (!shape.isEmpty() && level.getBlockState(probe.above())
                    .getCollisionShape(level, probe.above()).isEmpty()) {
                double surfaceY = probe.getY() + shape.max(Direction.Axis.Y);
                // A ledge higher than 1.2 blocks above the impact is skipped; the search keeps
                // going lower.
                if (surfaceY <= at.y + 1.2D) {
                    Vec3 ground = new Vec3(at.x, surfaceY, at.z);
                    // Only three puddles are kept; the oldest one is dropped first.
                    if (state.puddles.size() >= 3) state.puddles.remove(0);
                    state.puddles.add(new Puddle(ground, level.getGameTime() + CanonTuning.PUDDLE_TICKS));
                    send(self, new KopeshFxPayload(KopeshFxPayload.PUDDLE, self.getId(), -1,
                            ground.x, ground.y, ground.z, CanonTuning.PUDDLE_TICKS, 2.75F));
                    return;
                }
            }
        }
    }

    /** Off the ground and out of water: flying, falling or rising. */
    private static boolean airborne(LivingEntity e) {
        if (e.onGround() || e.isInWater()) return false;
        return e.isNoGravity() || (e instanceof Player p && (p.getAbilities().flying || p.isFallFlying()))
                || e.fallDistance > 0.0F || e.getDeltaMovement().y > 0.05D;
    }

    /**
     * A glob hit marks and slows the entity; if it is grounded and below size
     * class 3 it is slowed hard and nearly stopped in place.
     */
    private static void trip(ServerLevel level, CanonTitanEntity self, LivingEntity e) {
        int size = ThornmentVines.sizeClass(e);
        long now = level.getGameTime();
        // The mark lasts 54 ticks, the same length as the broad slow applied next.
        long until = now + CanonTuning.SLUDGE_TRIP_TICKS + CanonTuning.SLUDGE_SLOW_TICKS;
        SLUDGED.put(e, until);
        e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 54, 1, false, true, true), self);
        // Airborne targets and size class 3 or larger only get the mark and the broad slow, not
        // the hard stop.
        if (airborne(e) || size >= 3) return;
        int slow = size == 2 ? 7 : CanonTuning.SLUDGE_TRIP_TICKS;
        int amplifier = size == 2 ? 2 : 4;
        e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, slow, amplifier, false, true, true), self);
        Vec3 v = e.getDeltaMovement();
        double damp = size == 2 ? 0.5D : 0.10D;
        // Upward speed is removed, so a jumping target cannot escape the hit by rising.
        e.setDeltaMovement(v.x * damp, Math.min(v.y, 0.0D), v.z * damp);
        e.hurtMarked = true;
        if (e instanceof Mob m) m.getNavigation().stop();
        level.playSound(null, e.getX(), e.getY(), e.getZ(), SoundEvents.HONEY_BLOCK_SLIDE,
                SoundSource.HOSTILE, 1.2F, 0.6F);
    }

    private static void tickPuddles(ServerLevel level, CanonTitanEntity self, State state) {
        long now = level.getGameTime();
        for (Puddle puddle : new ArrayList<>(state.puddles)) {
            if (!self.isAlive() || self.isRemoved()) return;
            if (now >= puddle.endsAt) { state.puddles.remove(puddle); continue; }
            double radius = CanonTuning.PUDDLE_RADIUS;
            Set<Integer> inside = new HashSet<>();
            Map<Integer, Vec3> seen = new HashMap<>();
            // The damage tick fires whenever the time left is a multiple of 20, which keeps it
            // once a second in step with the puddle's end.
            boolean tick = (puddle.endsAt - now) % 20L == 0L;

            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(puddle.centre, puddle.centre).inflate(radius + 2.5D, 1.5D, radius + 2.5D))) {
                // A null focus means only area enemies count, so the titan's aimed target has no
                // special standing in a puddle.
                if (!enemy(self, e, null)) continue;
                Vec3 before = puddle.seen.get(e.getId());
                seen.put(e.getId(), e.position());
                boolean planted = e.onGround()
                        && Math.abs(e.getY() - puddle.centre.y) <= 0.6D
                        && !airborne(e)
                        && Math.hypot(e.getX() - puddle.centre.x, e.getZ() - puddle.centre.z) <= radius + e.getBbWidth() * 0.3D;
                if (!planted) continue;
                inside.add(e.getId());
                SLUDGED.put(e, now + 20);

                // Keep a slow on everyone standing in it; refresh only when the
                // current one is weaker or nearly out.
                MobEffectInstance current = e.getEffect(MobEffects.MOVEMENT_SLOWDOWN);
                // The slow is only reapplied when the current one is weaker than amplifier 2 or
                // has under 6 ticks left, so stronger slows from elsewhere are not overwritten
                // every tick.
                if (current == null || current.getAmplifier() < 2 || current.getDuration() < 6) {
                    e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 12, 2, false, true, true), self);
                }
                // Stepping in while moving may stop a small enemy in its tracks.
                if (!puddle.inside.contains(e.getId()) && (before == null ? 0D
                        : Math.hypot(e.getX() - before.x, e.getZ() - before.z)) > CanonTuning.PUDDLE_STUMBLE_SPEED
                        && level.getRandom().nextDouble() < CanonTuning.PUDDLE_STUMBLE_CHANCE && ThornmentVines.sizeClass(e) < 2) {
                    e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 8, 4, false, true, true), self);
                    Vec3 v = e.getDeltaMovement();
                    e.setDeltaMovement(v.x * 0.15D, Math.min(v.y, 0.0D), v.z * 0.15D);
                    e.hurtMarked = true;
                    level.playSound(null, e.getX(), e.getY(), e.getZ(),
                            SoundEvents.HONEY_BLOCK_SLIDE, SoundSource.HOSTILE, 1.0F, 0.7F);
                }
                if (tick) {
                    level.sendParticles(ParticleTypes.SMOKE,
                            e.getX(), e.getY() + 0.2D, e.getZ(), 3, 0.2, 0.05, 0.2, 0.01);
                    // A small damage tick once a second.
                    self.strike(e, CanonTuning.PUDDLE_ACID, 0.0D, 0, true);
                    if (!self.isAlive()) return;
                }
            }
            // Both sets are rebuilt from this tick's scan, so entities that leave are forgotten
            // and can trip again when they step back in.
            puddle.inside = inside;
            puddle.seen = seen;

            // A slow drift of smoke off the surface.
            if (now % 6L == 0L) {
                double angle = level.getRandom().nextDouble() * Math.PI * 2.0D;
                // The square root spreads the smoke evenly over the puddle's area instead of
                // bunching it at the centre.
                double out = Math.sqrt(level.getRandom().nextDouble()) * radius * 0.9D;
                level.sendParticles(ParticleTypes.SMOKE,
                        puddle.centre.x + Math.cos(angle) * out, puddle.centre.y + 0.1D,
                        puddle.centre.z + Math.sin(angle) * out, 1, 0.0, 0.02, 0.0, 0.005);
            }
            if (now % 30L == 0L) {
                level.playSound(null, puddle.centre.x, puddle.centre.y, puddle.centre.z,
                        SoundEvents.LAVA_POP, SoundSource.HOSTILE, 0.35F, 0.5F);
            }
        }
    }

    // --- Sludge memory + warrior spirit hooks ------------------------------------

    private static final Map<LivingEntity, Long> SLUDGED = new WeakHashMap<>();

    /** True while the entity's sludge mark has not yet run out. */
    public static boolean isSludged(LivingEntity target) {
        Long until = SLUDGED.get(target);
        return until != null && target.level().getGameTime() < until;
    }

    public static boolean meleeReady(CanonTitanEntity self) {
        return self.level().getGameTime() >= self.kopeshState().meleeReadyAt;
    }

    /** Blocks his melee for the given number of ticks. */
    public static void meleeRecovery(CanonTitanEntity self, int ticks) {
        self.kopeshState().meleeReadyAt = self.level().getGameTime() + ticks;
    }

    /**
     * Warrior spirit: halves his remaining melee recovery (or ends it if nearly
     * over) and pops a small gold burst. At most once every 60 ticks.
     */
    private static void warriorSpirit(CanonTitanEntity self) {
        State state = self.kopeshState();
        long now = self.level().getGameTime();
        if (now < state.spiritReadyAt) return;
        state.spiritReadyAt = now + CanonTuning.SPIRIT_COOLDOWN;
        long left = state.meleeReadyAt - now;
        // With 8 or fewer ticks left, recovery ends now; otherwise half the remaining time is cut,
        // for example 30 left becomes 15.
        state.meleeReadyAt = left <= 8L ? now : now + left / 2L;
        if (self.level() instanceof ServerLevel level) {
            level.sendParticles(GOLD, self.getX(), self.getY(0.6), self.getZ(),
                    14, 0.4, 0.8, 0.4, 0);
            self.playSound(SoundEvents.WOLF_GROWL, 1.0F, 0.75F);
            send(self, new KopeshFxPayload(KopeshFxPayload.SPIRIT, self.getId(), -1,
                    self.getX(), self.getY(), self.getZ(), 16, 0.0F));
        }
    }

    /** When an owner hurts his titan's target, or an enemy near it, the titan's warrior spirit fires. */
    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Post event) {
        // A titan only joins LIVE once it has ticked, so before that any damage returns here at
        // once.
        if (LIVE.isEmpty() || event.getNewDamage() <= 0.0F) return;
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide) return;
        Entity byEntity = event.getSource().getEntity();
        // Damage a titan deals does not fire the spirit, and neither does self-harm.
        if (!(byEntity instanceof LivingEntity attacker) || byEntity instanceof TitanEntity
                || byEntity == victim) return;
        // The loop walks a copy, because warriorSpirit can send packets and the weak set must not
        // change while it runs.
        for (CanonTitanEntity titan : new ArrayList<>(LIVE)) {
            if (titan.isRemoved() || !titan.isAlive() || titan.level() != victim.level()
                    || titan.isRecalling() || titan.getCombatOwner() != attacker) continue;
            LivingEntity focus = titan.getTarget();
            if (focus != null && focus.isAlive() && (victim == focus
                    || (titan.isAreaEnemy(victim) && victim.distanceTo(focus) <= CanonTuning.SPIRIT_RADIUS))) {
                warriorSpirit(titan);
            }
        }
    }

    // --- Per-tick world state, tracking & lifecycle ---------------------------------

    private static final Set<CanonTitanEntity> LIVE =
            Collections.newSetFromMap(new WeakHashMap<>());

    public static void tick(ServerLevel level, CanonTitanEntity self) {
        // Every tick re-adds the titan, so LIVE holds only titans that have ticked since their
        // last clear.
        LIVE.add(self);
        State state = self.kopeshState();
        if (state.swarm != null) tickSwarm(level, self, state);
        if (!state.globs.isEmpty()) stepGlobs(level, self, state);
        if (!state.puddles.isEmpty()) tickPuddles(level, self, state);
    }

    public static void clear(CanonTitanEntity self) {
        LIVE.remove(self);
        State state = self.kopeshState();
        boolean had = state.swarm != null || !state.globs.isEmpty() || !state.puddles.isEmpty();
        state.swarm = null;
        state.globs.clear();
        state.puddles.clear();
        // Tracking clients are told to drop the visuals only when something was live and only on
        // the server.
        if (had && !self.level().isClientSide) {
            send(self, new KopeshFxPayload(KopeshFxPayload.CLEAR, self.getId(), -1, 0.0, 0.0, 0.0, 0, 0.0F));
        }
    }

    /** A new tracker is sent the puddles and swarm that are still active. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getTarget() instanceof CanonTitanEntity canon)
                || canon.definition() != TitanDefinition.KOPESH
                || !(event.getEntity() instanceof ServerPlayer player)) return;
        State state = canon.kopeshState();
        long now = canon.level().getGameTime();
        for (Puddle puddle : state.puddles) {
            // A new tracker gets each puddle with the time it has left, not its full 100 ticks.
            int remain = (int) (puddle.endsAt - now);
            if (remain > 0) PacketDistributor.sendToPlayer(player, new KopeshFxPayload(
                    KopeshFxPayload.PUDDLE, canon.getId(), -1, puddle.centre.x, puddle.centre.y,
                    puddle.centre.z, remain, 2.75F));
        }
        if (state.swarm != null) {
            Swarm swarm = state.swarm;
            PacketDistributor.sendToPlayer(player, new KopeshFxPayload(KopeshFxPayload.SWARM,
                    canon.getId(), swarm.target.getId(), swarm.centre.x, swarm.centre.y,
                    swarm.centre.z, (int) Math.max(10L, 104L - (now - swarm.startedAt)), 3.0F));
        }
    }

    /** Forget all live titans and sludge marks when the server stops. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        LIVE.clear();
        SLUDGED.clear();
    }

    private static void send(CanonTitanEntity self, KopeshFxPayload payload) {
        PacketDistributor.sendToPlayersTrackingEntity(self, payload);
    }

    // --- Debug ------------------------------------------------------------------------

    public static String debug(CanonTitanEntity self) {
        State state = self.kopeshState();
        long now = self.level().getGameTime();
        return "  melee in: " + Math.max(0, state.meleeReadyAt - now)
                + "t  spirit in: " + Math.max(0, state.spiritReadyAt - now)
                + "t  swarm: " + (state.swarm != null)
                + "  globs: " + state.globs.size()
                + "  puddles: " + state.puddles.size();
    }
}
