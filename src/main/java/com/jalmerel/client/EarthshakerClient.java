/*
 * Plays short-lived client-side ground shockwaves. `start` queues a wave built from a network
 * payload. Each client tick, every queued wave's ring widens, and block-debris and poof particles
 * are scattered on the terrain along it. Waves live in one static list that the tick handler edits
 * through an iterator, removing each wave after 14 ticks and clearing them all when no level is
 * loaded. Particle heights come from `surface`, which probes a few blocks around the wave's
 * recorded y for standable ground.
 */
package com.jalmerel.client;

import com.jalmerel.network.EarthshakerFxPayload;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "huntik", value = Dist.CLIENT)
public final class EarthshakerClient {
    /**
     * Lifetime of a wave in ticks: progress runs from 1/14 on the first processed tick up to 1.0,
     * when the wave is removed.
     */
    private static final int DURATION = 14;
    private static final List<Wave> WAVES = new ArrayList<>();

    private EarthshakerClient() { }

    public static void start(EarthshakerFxPayload payload) {
        // Any wave beyond eight concurrent ones is dropped rather than queued, which bounds the
        // particle work done per tick.
        if (WAVES.size() < 8) WAVES.add(new Wave(payload));
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null) {
            // Without a level, queued waves are discarded so they cannot carry over into the next
            // world that loads.
            WAVES.clear();
            return;
        }
        // While paused, waves neither age nor emit, so they resume where they stopped.
        if (minecraft.isPaused()) return;
        RandomSource random = level.getRandom();
        Iterator<Wave> it = WAVES.iterator();
        while (it.hasNext()) {
            Wave wave = it.next();
            wave.age++;
            float progress = wave.age / (float) DURATION;
            // Square-root easing makes the ring grow fast, then slow: with radius 8, age 1 gives
            // about 2.14, age 7 about 5.66 and age 14 exactly 8.
            double radius = wave.radius * Mth.sqrt(progress);
            // More debris the wider the ring gets.
            int count = (int) (18 + radius * 2.5);
            // Debris particles use the wave's ground block state, so they show the struck
            // surface's texture.
            BlockParticleOption debris = new BlockParticleOption(ParticleTypes.BLOCK, wave.ground);
            for (int i = 0; i < count; i++) {
                double theta = random.nextDouble() * Math.PI * 2.0;
                // Each point is jittered by up to ±0.4 blocks around the ring radius, so the ring
                // is a band rather than a thin circle.
                double spread = radius + (random.nextDouble() - 0.5) * 0.8;
                double x = wave.x + Math.cos(theta) * spread;
                double z = wave.z + Math.sin(theta) * spread;
                double floor = surface(level, x, wave.y, z);
                // Points with no standable ground within reach are skipped, so fewer than count
                // particles may appear.
                if (Double.isNaN(floor)) continue;
                // Upward speed is 0.15 plus up to 0.15 that shrinks as progress nears 1, so late
                // debris hops lower; horizontal speed points outward along theta.
                level.addParticle(debris, x, floor + 0.1, z,
                        Math.cos(theta) * 0.08, 0.15 + random.nextDouble() * 0.15 * (1.0 - progress), Math.sin(theta) * 0.08);
                // Every fourth loop index also gets a slower poof; skipped points still use up
                // their index.
                if (i % 4 == 0) {
                    level.addParticle(ParticleTypes.POOF, x, floor + 0.2, z,
                            Math.cos(theta) * 0.03, 0.02, Math.sin(theta) * 0.03);
                }
            }
            // Radial crack spokes around the centre during the first ticks.
            if (wave.age <= 3) {
                for (int spoke = 0; spoke < 10; spoke++) {
                    // Ten spokes spaced pi/5 apart, turned 0.2 radians per tick of age, so the
                    // three spoke frames do not land on the same spots.
                    double theta = spoke * Math.PI / 5.0 + wave.age * 0.2;
                    // Samples r = 1.0, 1.7, 2.4, 3.1 and 3.8, giving five particles per spoke.
                    for (double r = 1.0; r < 4.5; r += 0.7) {
                        double x = wave.x + Math.cos(theta) * r;
                        double z = wave.z + Math.sin(theta) * r;
                        double floor = surface(level, x, wave.y, z);
                        if (!Double.isNaN(floor)) {
                            level.addParticle(debris, x, floor + 0.05, z, 0.0, 0.05, 0.0);
                        }
                    }
                }
            }
            // Removal comes after emitting, so the wave still draws on its final tick at full
            // radius.
            if (wave.age >= DURATION) it.remove();
        }
    }

    // Top of the first solid block with free space above, searched from 2 above to 4 below; NaN if none.
    private static double surface(ClientLevel level, double x, double y, double z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Scans from 2 above to 4 below, top down, so the highest match wins; for example, with by
        // 64, a colliding block at 63 and an empty-collision block at 64, the result is 64.0.
        int bx = Mth.floor(x), bz = Mth.floor(z), by = Mth.floor(y);
        for (int dy = 2; dy >= -4; dy--) {
            pos.set(bx, by + dy, bz);
            if (level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) continue;
            if (level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty()) {
                return by + dy + 1.0;
            }
        }
        return Double.NaN;
    }

    /**
     * One shockwave: fixed centre, maximum radius and debris block, plus the tick age that the
     * tick handler advances.
     */
    private static final class Wave {
        final double x;
        final double y;
        final double z;
        final float radius;
        final BlockState ground;
        int age;

        Wave(EarthshakerFxPayload payload) {
            this.x = payload.x();
            this.y = payload.y();
            this.z = payload.z();
            this.radius = payload.radius();
            // A block id of 0, or any state that turns out to be air, falls back to dirt, so the
            // debris always shows a real block.
            BlockState state = payload.block() == 0
                    ? Blocks.DIRT.defaultBlockState()
                    : Block.stateById(payload.block());
            this.ground = state.isAir() ? Blocks.DIRT.defaultBlockState() : state;
        }
    }
}
