package com.jalmerel.world.structure;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

/**
 * A particle trail leading to a lair chest. The trail is revealed one node at a
 * time, then stays lit for a while once it reaches the chest. Trails are kept in
 * memory only.
 */
@EventBusSubscriber(modid = "huntik")
public final class LairTrail {
    /** Ticks between reveals. */
    private static final int STEP_TICKS = 3;
    /** Ticks the finished trail stays lit before it goes out. */
    private static final int LINGER_TICKS = 60 * 20;
    private static final DustParticleOptions AURA = new DustParticleOptions(new Vector3f(0.75F, 0.02F, 0.05F), 1.6F);
    /**
     * This list is only touched from server tick and event threads; trails are in memory only and
     * go when the server stops.
     */
    private static final List<Trail> ACTIVE = new ArrayList<>();

    private LairTrail() {
    }

    private static final class Trail {
        final ServerLevel level;
        final List<Vec3> nodes;
        final BlockPos chest;
        /**
         * The first node counts as shown from the start, so the reveal begins at the second node.
         */
        int revealed = 1;
        int ticks;
        /** Ticks left once fully revealed; -1 while still revealing. */
        int linger = -1;

        Trail(ServerLevel level, List<Vec3> nodes, BlockPos chest) {
            this.level = level;
            this.nodes = nodes;
            this.chest = chest;
        }
    }

    /**
     * Starts a trail from {@code start}: a lead-in of up to 24 nodes to the nearest
     * route point, then the route onward from that point. {@code points} holds
     * x, y, z triples.
     */
    public static void start(ServerLevel level, Vec3 start, int[] points, BlockPos chest) {
        // Fewer than three values make no route point; trailing values beyond a full triple are
        // ignored.
        if (points.length < 3) {
            return;
        }
        List<Vec3> route = new ArrayList<>();
        for (int i = 0; i + 2 < points.length; i += 3) {
            route.add(new Vec3(points[i] + 0.5, points[i + 1] + 0.15, points[i + 2] + 0.5));
        }
        int nearest = 0;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < route.size(); i++) {
            double d = route.get(i).distanceToSqr(start);
            if (d < best) {
                best = d;
                nearest = i;
            }
        }
        List<Vec3> ordered = new ArrayList<>();
        // lead-in from the start to the nearest route point
        Vec3 first = route.get(nearest);
        // The lead-in has one node per block of distance up to 24, and when the start lies farther
        // away these nodes are spaced more widely.
        int walk = (int) Math.min(24.0, Math.sqrt(best));
        for (int i = 0; i < walk; i++) {
            // i stays below walk, so the lead-in never repeats the first route point that comes
            // next.
            ordered.add(start.lerp(first, i / (double) Math.max(1, walk)));
        }
        // Only route points from the nearest one onward are kept, on the view that the route runs
        // toward the chest.
        ordered.addAll(route.subList(nearest, route.size()));
        ACTIVE.add(new Trail(level, ordered, chest));
        level.playSound(null, BlockPos.containing(start), SoundEvents.WITHER_DEATH,
                SoundSource.HOSTILE, 0.6F, 1.6F);
    }

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post event) {
        if (ACTIVE.isEmpty()) {
            return;
        }
        Iterator<Trail> it = ACTIVE.iterator();
        while (it.hasNext()) {
            Trail trail = it.next();
            trail.ticks++;
            if (trail.linger < 0) {
                // A node is revealed every third tick; example: 40 nodes finish after about 117
                // ticks.
                if (trail.ticks % STEP_TICKS == 0) {
                    // A single-node trail has nothing left to reveal and finishes on its first step.
                    if (trail.revealed < trail.nodes.size()) {
                        trail.revealed++;
                    }
                    Vec3 p = trail.nodes.get(trail.revealed - 1);
                    trail.level.sendParticles(ParticleTypes.CRIMSON_SPORE, p.x, p.y + 0.3, p.z,
                            6, 0.25, 0.2, 0.25, 0.01);
                    if (trail.revealed == trail.nodes.size()) {
                        trail.linger = LINGER_TICKS;
                        Vec3 dest = Vec3.atCenterOf(trail.chest);
                        trail.level.sendParticles(ParticleTypes.CRIMSON_SPORE, dest.x, dest.y + 0.4, dest.z,
                                60, 0.4, 0.5, 0.4, 0.02);
                        trail.level.sendParticles(AURA, dest.x, dest.y + 0.6, dest.z, 40, 0.35, 0.5, 0.35, 0.0);
                        trail.level.playSound(null, trail.chest, SoundEvents.RESPAWN_ANCHOR_CHARGE,
                                SoundSource.BLOCKS, 1.0F, 0.6F);
                    }
                }
            } else if (--trail.linger <= 0) {
                it.remove();
                continue;
            }
            // shimmer along every sixth revealed node, shifting each tick
            for (int i = trail.ticks % 6; i < trail.revealed; i += 6) {
                Vec3 p = trail.nodes.get(i);
                trail.level.sendParticles(AURA, p.x, p.y, p.z, 2, 0.2, 0.05, 0.2, 0.0);
            }
            if (trail.linger > 0 && trail.ticks % 10 == 0) {
                Vec3 dest = Vec3.atCenterOf(trail.chest);
                trail.level.sendParticles(AURA, dest.x, dest.y + 0.7, dest.z, 6, 0.3, 0.3, 0.3, 0.0);
            }
        }
    }

    // Trails are not saved; drop them when the server stops.
    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        ACTIVE.clear();
    }
}
