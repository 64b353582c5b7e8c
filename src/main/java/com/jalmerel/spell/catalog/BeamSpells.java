package com.jalmerel.spell.catalog;

import com.jalmerel.spell.SpellCastAnimations;
import com.jalmerel.spell.SpellDefinition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Shared primitives for the beam and sustained-stream spells: a caster {@link #origin origin}, a
 * swept-volume {@link #cast beam hit-scan}, a sustained channel ({@link #stream}) and a push of loose
 * items and projectiles along the beam ({@link #pushLoose}). Emission for a stream goes through
 * {@link SpellFx#lasting}.
 */
@EventBusSubscriber(modid = "huntik")
public final class BeamSpells {
    private BeamSpells() {}

    /**
     * Beam origin sits 0.2 blocks below eye height; cast itself still measures from the eye
     * position.
     */
    public static Vec3 origin(LivingEntity caster) {
        return caster.getEyePosition().add(0.0, -0.2, 0.0);
    }

    /** A beam hit: the nearest living target struck (or null if none), the point the beam ends at
     * (the target's center, else the terrain hit, else full range), and every living entity swept. */
    public record Hit(@Nullable LivingEntity entity, Vec3 point, List<LivingEntity> swept) {}

    /**
     * Casts a beam along {@code caster}'s aim, or toward {@code priority} when given and the caster is
     * not a player. Returns the <em>nearest</em> struck living target plus the list of every living
     * entity the beam swept.
     */
    public static Hit cast(LivingEntity caster, @Nullable LivingEntity priority, double range, double beamWidth) {
        Vec3 eyes = caster.getEyePosition();
        // Players always use their look direction, so priority only steers non-player casters
        // toward the priority target's center.
        Vec3 aim = (priority == null || caster instanceof Player)
                ? caster.getLookAngle()
                : priority.getBoundingBox().getCenter().subtract(eyes).normalize();
        Vec3 end = eyes.add(aim.scale(range));

        // Terrain stops the beam (solid; fluids don't).
        BlockHitResult terrain = caster.level()
                .clip(new ClipContext(
                        eyes,
                        end,
                        ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE,
                        caster));
        Vec3 terrainEnd = terrain.getType() != HitResult.Type.MISS ? terrain.getLocation() : end;

        // Swept volume: each candidate's hitbox, inflated by the beam width, is clipped against the
        // eye-to-end segment. Every hit is collected; the nearest entry point picks the target, and a
        // box that already contains the eye counts as distance zero.
        AABB span = new AABB(eyes, terrainEnd).inflate(beamWidth + 1.0);
        List<LivingEntity> targets = caster.level()
                .getEntitiesOfClass(LivingEntity.class, span, e -> e != caster && e.isAlive() && !e.isSpectator());
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        List<LivingEntity> all = new ArrayList<>();
        for (LivingEntity target : targets) {
            AABB bound = target.getBoundingBox().inflate(beamWidth);
            Optional<Vec3> clip = bound.clip(eyes, terrainEnd); // segment entry onto the inflated box
            // Skip only when the segment misses the inflated box and the eye is outside it; an eye
            // already inside has no entry point to clip.
            if (clip.isEmpty() && !bound.contains(eyes)) continue;
            // Squared distance is enough for picking the nearest; an eye-inside box gets 0.0 and
            // so wins over any clipped hit.
            double dist = clip.map(eyes::distanceToSqr).orElse(0.0);
            all.add(target);
            if (dist < bestDist) {
                bestDist = dist;
                best = target;
            }
        }

        // With a target, the reported end point is its hitbox center, not the entry point, so the
        // beam visually ends mid-body.
        Vec3 endPoint = best != null ? best.getBoundingBox().getCenter() : terrainEnd;
        return new Hit(best, endPoint, all);
    }

    // ====================================================== sustained beam channel

    /** One sustain step; returns false to end the channel early. */
    public interface StreamTick {
        boolean tick(LivingEntity caster, Hit hit, int age);
    }

    /**
     * A sustained channel: for up to {@code duration} ticks the beam is re-cast each server tick and
     * handed to {@code action}.
     */
    private static final class Stream {
        LivingEntity caster;
        com.jalmerel.spell.SpellDefinition spell;
        double range;
        double width;
        int age;
        int duration;
        int fx;
        /** Lasting-FX handle from {@link SpellFx#lasting}; ended when the stream is interrupted. */
        int fxId;

        BeamSpells.StreamTick action;
    }

    /**
     * Shared by the tick handler and the public calls; every access locks on the list itself.
     */
    private static final List<Stream> STREAMS = new ArrayList<>();

    public static void stream(
            LivingEntity caster,
            com.jalmerel.spell.SpellDefinition spell,
            int fx,
            double range,
            double width,
            int duration,
            StreamTick action) {
        // Only server-side casters start a stream; on a client level the call does nothing.
        if (!(caster.level() instanceof ServerLevel level)) return;
        Stream s = new Stream();
        s.caster = caster;
        s.spell = spell;
        s.range = range;
        s.width = width;
        s.duration = duration;
        s.action = action;
        // The stream is registered before the animation and lasting effect start, so it is ticked
        // from the next server tick.
        synchronized (STREAMS) {
            STREAMS.add(s);
        }
        SpellCastAnimations.channel(caster, spell, duration);
        s.fx = fx;
        s.fxId = SpellFx.lasting(
                level, fx, spell, caster, null, caster.position(), new Vec3(range, 0, 0), (float) width, duration);
    }

    /**
     * Interrupts a caster's in-flight streams: ends their channel animation and lasting effect.
     * True if any stream was actually interrupted.
     */
    public static boolean interrupt(LivingEntity caster) {
        // Matching streams are collected under the lock and cleaned up after it, so animation and
        // effect calls run without holding it.
        List<Stream> ended = new ArrayList<>();
        synchronized (STREAMS) {
            for (Iterator<Stream> it = STREAMS.iterator(); it.hasNext(); ) {
                Stream s = it.next();
                if (s.caster == caster) {
                    ended.add(s);
                    it.remove();
                }
            }
        }
        for (Stream s : ended) {
            SpellCastAnimations.channelEnd(caster, s.spell);
            // The lasting effect is ended only here; streams that finish normally in onServerTick
            // end their animation but not the effect.
            if (caster.level() instanceof ServerLevel streamLevel) {
                SpellFx.end(streamLevel, s.fx, s.spell, s.fxId, caster.position());
            }
        }
        return !ended.isEmpty();
    }

    /** True while this caster has a live stream. */
    public static boolean isStreaming(LivingEntity caster) {
        synchronized (STREAMS) {
            for (Stream s : STREAMS) {
                if (s.caster == caster) return true;
            }
            return false;
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        List<Stream> snapshot;
        // Iterates a copy so action callbacks may call stream or interrupt without a concurrent
        // modification.
        synchronized (STREAMS) {
            if (STREAMS.isEmpty()) return;
            snapshot = new ArrayList<>(STREAMS);
        }
        for (Stream s : snapshot) {
            // age starts at 0, so a duration of 20 runs the action on ages 0 through 19; a
            // duration of zero or less ends on the first tick without acting.
            boolean done = !s.caster.isAlive() || s.caster.isRemoved() || s.age >= s.duration;
            if (!done) {
                Hit hit = BeamSpells.cast(s.caster, null, s.range, s.width);
                // Returning false from the action ends the stream on this same tick, after age is
                // still advanced.
                done = !s.action.tick(s.caster, hit, s.age);
                s.age++;
            }
            if (done) {
                synchronized (STREAMS) {
                    STREAMS.remove(s);
                }
                SpellCastAnimations.channelEnd(s.caster, s.spell);
            }
        }
    }

    /** Pushes loose items and other entities' projectiles along the beam toward its end point. */
    public static void pushLoose(LivingEntity caster, Hit hit, double speed) {
        Vec3 eyes = caster.getEyePosition();
        Vec3 dir = hit.point().subtract(eyes);
        // A hit point within 0.01 blocks of the eye has no usable direction to normalize, so
        // nothing is pushed.
        if (dir.lengthSqr() < 1.0E-4) return;
        dir = dir.normalize();
        AABB loose = new AABB(eyes, hit.point()).inflate(1.2);
        for (Entity e : caster.level().getEntities(caster, loose, x -> x instanceof ItemEntity || x instanceof Projectile)) {
            // The caster's own projectiles are left alone; the entity query already excludes the
            // caster.
            if (e instanceof Projectile proj && proj.getOwner() == caster) continue;
            e.setDeltaMovement(e.getDeltaMovement().add(dir.scale(speed)));
            // Flags the new velocity so it is sent to clients.
            e.hasImpulse = true;
        }
    }

    /** Puts out the target's fire and removes Armorburn. */
    public static void douse(LivingEntity target) {
        target.clearFire();
        BuffManager.remove(target, SpellDefinition.ARMORBURN);
    }

    /** Short Slow Falling refresh while the caster is dropping fast. */
    public static void slowFall(LivingEntity caster) {
        // Refreshes only while falling faster than 0.2 blocks per tick, with a 20-tick effect, so
        // it lapses about a second after the fall slows.
        if (caster.getDeltaMovement().y < -0.2) {
            caster.addEffect(new MobEffectInstance(
                    MobEffects.SLOW_FALLING, 20, 0, false, false, true));
        }
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        synchronized (STREAMS) {
            STREAMS.clear();
        }
    }
}
