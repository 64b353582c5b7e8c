/*
 * Kopesh effect payloads enter through receive, which records swarms, pools and flares in three
 * static lists stamped with the level's game time. Each client tick moves un-scattered swarms
 * toward their target entity, prunes expired entries and emits a dust spiral around airborne
 * Kopesh titans near the camera. The AFTER_ENTITIES render stage reads the same lists to draw pool
 * discs, camera-facing insect quads and flare rings, interpolating with the partial tick. Each
 * swarm owns a looping Buzz sound that follows the swarm's centre and stops itself once the swarm
 * is done or gone from SWARMS. When the level is absent, the tick clears all three lists.
 */
package com.jalmerel.client;

import com.jalmerel.client.fx.FxBufferSource;
import com.jalmerel.client.fx.FxGeometry;
import com.jalmerel.entity.CanonTitanEntity;
import com.jalmerel.network.KopeshFxPayload;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.canon.CanonTuning;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3f;

/**
 * Client-side kopesh effects: target-tracking locust clouds, sludge pools,
 * flare rings, a dust spiral around the airborne titan, and a buzz loop
 * that fades out when the swarm scatters.
 */
@EventBusSubscriber(modid = "huntik", value = Dist.CLIENT)
public final class KopeshFxClient {

    /**
     * Both textures are drawn through RenderType.entityTranslucent in onRender: LOCUST for insect
     * quads and SLUDGE for both pool discs.
     */
    private static final ResourceLocation LOCUST = ResourceLocation.fromNamespaceAndPath("huntik", "textures/fx/kopesh_locust.png");
    private static final ResourceLocation SLUDGE = ResourceLocation.fromNamespaceAndPath("huntik", "textures/fx/kopesh_sludge.png");

    /**
     * Colours are RGB floats in 0..1 plus a particle scale; DUST_DARK serves the swarm haze and
     * the first arm of the titan spiral.
     */
    private static final DustParticleOptions DUST =
            new DustParticleOptions(new Vector3f(0.78F, 0.66F, 0.45F), 1.0F);
    private static final DustParticleOptions DUST_DARK =
            new DustParticleOptions(new Vector3f(0.58F, 0.48F, 0.32F), 0.8F);

    /**
     * Sets both the rows of Swarm.insects and the loop bound in swarm(), so each drawn swarm emits
     * this many quads.
     */
    private static final int INSECTS = 56;

    /**
     * A locust cloud. Per-insect seeds: orbit radius, angular speed (signed),
     * start angle, height offset, size, tint choice.
     */
    private static final class Swarm {
        /**
         * Entity ids; target is looked up only when it is zero or more, so a negative id leaves
         * the cloud where it spawned.
         */
        final int titan, target;
        final long start, endsAt;
        /**
         * Stays at -1 while the cloud is active; every setter checks it is still negative, so the
         * first scatter tick is kept.
         */
        long scatterAt = -1L;
        /**
         * prev holds the previous tick's centre so rendering can interpolate; both start at the
         * payload position.
         */
        Vec3 centre, prev;
        final float[][] insects = new float[INSECTS][6];
        @Nullable Buzz buzz;

        Swarm(KopeshFxPayload p, long now, RandomSource rng) {
            titan = p.titan();
            target = p.target();
            start = now;
            endsAt = now + p.ticks();
            centre = prev = new Vec3(p.x(), p.y(), p.z());
            for (float[] insect : insects) {
                // The square root spreads insects evenly over the disc area instead of crowding
                // the middle; with radius 4 the orbit radius falls between 0.4 and 3.8.
                insect[0] = (float) (0.4 + Math.sqrt(rng.nextDouble()) * p.radius() * 0.85);
                // Angular speed is 0.12 to 0.34 radians per tick with a random sign, so insects
                // circle both ways.
                insect[1] = (float) ((0.12 + rng.nextDouble() * 0.22) * (rng.nextBoolean() ? 1 : -1));
                insect[2] = (float) (rng.nextDouble() * Math.PI * 2);
                insect[3] = (float) (rng.nextGaussian() * 0.7);
                insect[4] = (float) (0.14 + rng.nextDouble() * 0.09);
                // About 70% of insects get 1, which swarm() maps to the first of its two colours.
                insect[5] = rng.nextFloat() < 0.7F ? 1F : 0F;
            }
        }

        /**
         * A scattering swarm lingers 14 ticks, matching the fade in swarm(); otherwise it lasts 10
         * ticks past endsAt, so endsAt 200 ends at tick 211.
         */
        boolean done(long now) {
            return scatterAt >= 0 ? now > scatterAt + 14 : now > endsAt + 10;
        }
    }

    /**
     * spin is a random yaw in radians for the disc; end is the absolute tick after which the pool
     * is pruned.
     */
    private record Pool(int titan, Vec3 at, long start, long end, float radius, float spin) {
    }

    /**
     * A flare lasts 16 ticks from start, the span used both for pruning and for the render fade.
     */
    private record Flare(int titan, long start) {
    }

    private static final List<Swarm> SWARMS = new ArrayList<>();
    private static final List<Pool> POOLS = new ArrayList<>();
    private static final List<Flare> FLARES = new ArrayList<>();

    private KopeshFxClient() {
    }

    /**
     * Dispatches on the payload kind; every timestamp comes from the client level's game time, and
     * a payload with no level loaded is dropped.
     */
    public static void receive(KopeshFxPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            return;
        }
        long now = level.getGameTime();
        switch (payload.kind()) {
            case KopeshFxPayload.SWARM -> {
                // A new swarm first scatters any live swarm from the same titan, so each titan has
                // at most one active cloud.
                for (Swarm s : SWARMS) {
                    if (s.titan == payload.titan() && s.scatterAt < 0) {
                        s.scatterAt = now;
                    }
                }
                // The cap counts scattering swarms too; at 8 the old cloud still scatters, but no
                // new one is added.
                if (SWARMS.size() >= 8) {
                    break;
                }
                Swarm swarm = new Swarm(payload, now, level.getRandom());
                SWARMS.add(swarm);
                // Buzz reads the swarm's centre and list membership, so it is created after the
                // swarm is added.
                swarm.buzz = new Buzz(swarm);
                mc.getSoundManager().play(swarm.buzz);
            }
            case KopeshFxPayload.SWARM_END -> {
                for (Swarm s : SWARMS) {
                    if (s.titan == payload.titan() && s.scatterAt < 0) {
                        s.scatterAt = now;
                    }
                }
            }
            case KopeshFxPayload.PUDDLE -> {
                Vec3 spot = new Vec3(payload.x(), payload.y(), payload.z());
                // one pool per spot and titan
                if (POOLS.stream().anyMatch(x -> x.titan() == payload.titan() && x.at().distanceToSqr(spot) < 0.01)) {
                    break;
                }
                // Pools past 24 are dropped, not queued.
                if (POOLS.size() < 24) {
                    POOLS.add(new Pool(payload.titan(),
                            new Vec3(payload.x(), payload.y(), payload.z()),
                            now, now + payload.ticks(), payload.radius(),
                            level.getRandom().nextFloat() * (float) (Math.PI * 2)));
                }
            }
            case KopeshFxPayload.CLEAR -> {
                for (Swarm s : SWARMS) {
                    if (s.titan == payload.titan() && s.scatterAt < 0) {
                        s.scatterAt = now;
                    }
                }
                // Pools vanish at once, while swarms only begin their 14-tick scatter.
                POOLS.removeIf(x -> x.titan() == payload.titan());
            }
            // Flares are not capped; each is pruned 16 ticks after it starts.
            case KopeshFxPayload.SPIRIT -> FLARES.add(new Flare(payload.titan(), now));
            default -> {
            }
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            // Clearing here means no effect carries over into the next level.
            SWARMS.clear();
            POOLS.clear();
            FLARES.clear();
            return;
        }
        long now = level.getGameTime();
        RandomSource rng = level.getRandom();

        Iterator<Swarm> swarms = SWARMS.iterator();
        while (swarms.hasNext()) {
            Swarm swarm = swarms.next();
            if (swarm.done(now)) {
                swarms.remove();
                continue;
            }
            // prev must be saved before moving, or the render lerp would jump.
            swarm.prev = swarm.centre;
            Entity target = swarm.target >= 0 ? level.getEntity(swarm.target) : null;
            if (target != null && swarm.scatterAt < 0) {
                // the cloud moves toward its target at most 0.9 blocks per tick
                Vec3 aim = target.position().add(0, Math.min(target.getBbHeight() * 0.6, 3.0), 0);
                Vec3 to = aim.subtract(swarm.centre);
                double len = to.length();
                // When the distance is within one step, including zero, it snaps to aim, so there
                // is never a division by zero.
                swarm.centre = len <= CanonTuning.LOCUST_SPEED ? aim : swarm.centre.add(to.scale(CanonTuning.LOCUST_SPEED / len));
            }

            // A dark haze particle on even ticks only, and only while the cloud is active.
            if (swarm.scatterAt < 0 && now % 2 == 0) {
                Vec3 c = swarm.centre;
                level.addParticle(DUST_DARK, c.x + rng.nextGaussian() * 1.2, c.y + rng.nextGaussian() * 0.6, c.z + rng.nextGaussian() * 1.2, 0, 0, 0);
            }
        }

        POOLS.removeIf(x -> now > x.end());
        FLARES.removeIf(x -> now > x.start() + 16);

        Entity camera = mc.getCameraEntity();
        if (camera == null) {
            return;
        }
        // dust spiral around an airborne Kopesh within 64 blocks of the camera
        for (Entity entity : level.entitiesForRendering()) {
            if (!(entity instanceof CanonTitanEntity titan)
                    || titan.definition() != TitanDefinition.KOPESH || titan.onGround() || titan.isInWater()
                    || titan.isInvisible() || titan.isRemoved() || titan.isRecalling()
                    || titan.distanceToSqr(camera) > 64 * 64) {
                continue;
            }
            // Phase turns 0.42 radians per tick, offset by entity id so neighbouring titans spin
            // out of step.
            double t = now * 0.42 + titan.getId();
            for (int i = 0; i < 3; i++) {
                // Three arms 120 degrees apart.
                double a = t + i * (float) (Math.PI * 2) / 3.0;
                // Reach swings between 0.1 and 1.0 blocks from the titan.
                double reach = 0.45 + 0.35 * Math.sin(now * 0.13 + i) + rng.nextDouble() * 0.2;
                double y = titan.getY() - 0.5 + i * 0.3 + rng.nextDouble() * 0.2;
                // Velocity (-sin a, cos a) is perpendicular to the arm, pushing particles around
                // the circle while rising at 0.15.
                level.addParticle(i == 0 ? DUST_DARK : DUST,
                        titan.getX() + Math.cos(a) * reach, y, titan.getZ() + Math.sin(a) * reach,
                        -Math.sin(a) * 0.4, 0.15, Math.cos(a) * 0.4);
            }
        }
    }

    /**
     * Draws pools, camera-facing insect quads and flare rings after entities.
     */
    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        // Returns before touching the pose stack, so the push and pop below always pair.
        if (SWARMS.isEmpty() && POOLS.isEmpty() && FLARES.isEmpty()) {
            return;
        }
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        // Fraction of the current tick, used to smooth positions and ages between game ticks.
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        long now = level.getGameTime();
        Camera camera = event.getCamera();
        Vec3 cam = camera.getPosition();
        MultiBufferSource.BufferSource buffers = FxBufferSource.get();
        PoseStack poseStack = event.getPoseStack();
        poseStack.pushPose();
        PoseStack.Pose pose = poseStack.last();

        // Each type gets its own buffer and endBatch, so a batch is flushed before the next
        // texture starts.
        if (!POOLS.isEmpty()) {
            RenderType type = RenderType.entityTranslucent(SLUDGE);
            VertexConsumer consumer = buffers.getBuffer(type);
            for (Pool pool : POOLS) {
                // Pools take a fractional game time so growth and fade move smoothly between
                // ticks.
                pool(consumer, pose, level, pool, now + partialTick, cam);
            }
            buffers.endBatch(type);
        }
        if (!SWARMS.isEmpty()) {
            RenderType type = RenderType.entityTranslucent(LOCUST);
            VertexConsumer consumer = buffers.getBuffer(type);
            // Camera left and up vectors give billboards that always face the viewer.
            Vector3f lv = camera.getLeftVector();
            Vector3f uv = camera.getUpVector();
            Vec3 left = new Vec3(lv.x(), lv.y(), lv.z());
            Vec3 up = new Vec3(uv.x(), uv.y(), uv.z());
            for (Swarm swarm : SWARMS) {
                swarm(consumer, pose, level, swarm, now, partialTick, cam, left, up);
            }
            buffers.endBatch(type);
        }
        if (!FLARES.isEmpty()) {
            RenderType type = FxGeometry.glow();
            VertexConsumer consumer = buffers.getBuffer(type);
            for (Flare flare : FLARES) {
                Entity owner = level.getEntity(flare.titan());
                if (owner == null) {
                    continue;
                }
                // life runs from 1 to 0 over 16 ticks, so at age 8 the rings are at half alpha.
                float age = now - flare.start() + partialTick;
                float life = 1F - age / 16F;
                // The owner's interpolated position, made relative to the camera like all geometry
                // here.
                Vec3 at = new Vec3(Mth.lerp(partialTick, owner.xo, owner.getX()),
                        Mth.lerp(partialTick, owner.yo, owner.getY()),
                        Mth.lerp(partialTick, owner.zo, owner.getZ())).subtract(cam);
                // The thin upper ring rises 0.18 per tick and widens slowly; the lower ring stays
                // near the ground and widens faster.
                FxGeometry.ring(consumer, pose, at.add(0, 0.1 + age * 0.18, 0), new Vec3(0, 1, 0),
                        0.6 + age * 0.05, 0.12, FxGeometry.scaled(0xFFC23A, 0.8F * life), 32);
                FxGeometry.ring(consumer, pose, at.add(0, 0.05, 0), new Vec3(0, 1, 0),
                        0.4 + age * 0.12, 0.2, FxGeometry.scaled(0xFFD870, 0.6F * life), 32);
            }
            buffers.endBatch(type);
        }
        poseStack.popPose();
    }

    /**
     * Packed block and sky light at the block containing the point.
     */
    private static int light(ClientLevel level, Vec3 at) {
        return LevelRenderer.getLightColor(level, BlockPos.containing(at));
    }

    /**
     * A sludge pool: a growing, double-sided disc with a smaller, slowly
     * turning tinted disc on top, both fading out near the end.
     */
    private static void pool(VertexConsumer consumer, PoseStack.Pose pose, ClientLevel level,
                             Pool pool, float gameTime, Vec3 cam) {
        float age = gameTime - pool.start();
        float fade = pool.end() - gameTime;
        // growth reaches 1 after 6 ticks; drain falls from 1 to 0 over the last 20 ticks. At age 3
        // the radius factor is 0.35+0.65×0.5=0.675.
        float growth = Mth.clamp(age / 6F, 0F, 1F);
        float drain = Mth.clamp(fade / 20F, 0F, 1F);
        // The drain term shrinks the disc only to 90% at the end, while the alpha below fades
        // fully.
        double radius = pool.radius() * (0.35 + 0.65 * growth) * (0.9 + 0.1 * drain);
        // Light is sampled half a block up, so the block holding the pool's surface is used.
        int light = light(level, pool.at().add(0, 0.5, 0));
        Vec3 at = pool.at().subtract(cam).add(0, 0.03, 0);
        flat(consumer, pose, at, radius, pool.spin(), FxGeometry.argb((int) (235 * drain), 0xFFFFFF), light);
        // The top disc turns 0.01 radians per tick from the pool's spin.
        flat(consumer, pose, at.add(0, 0.01, 0), radius * 0.7, pool.spin() + age * 0.01F,
                FxGeometry.argb((int) (110 * drain), 0xC8D0B0), light);
    }

    private static void flat(VertexConsumer consumer, PoseStack.Pose pose, Vec3 at, double r,
                             float yaw, int color, int light) {
        // The corners form a square with a half-diagonal of r·√2, rotated by yaw.
        double dx = Math.cos(yaw) * r;
        double dz = Math.sin(yaw) * r;
        Vec3 n = at.add(-dx + dz, 0, -dz - dx);
        Vec3 e = at.add(dx + dz, 0, dz - dx);
        Vec3 s = at.add(dx - dz, 0, dz + dx);
        Vec3 w = at.add(-dx - dz, 0, -dz + dx);
        FxGeometry.quad(consumer, pose, n, e, s, w, color, 0, 1, 0, 1, light);
        // The same corners in reverse winding with v flipped, so the disc is visible from both
        // sides.
        FxGeometry.quad(consumer, pose, w, s, e, n, color, 0, 1, 1, 0, light);
    }

    private static void swarm(VertexConsumer consumer, PoseStack.Pose pose, ClientLevel level,
                              Swarm swarm, long now, float partialTick, Vec3 cam, Vec3 left, Vec3 up) {
        float age = now - swarm.start + partialTick;
        Vec3 centre = swarm.prev.lerp(swarm.centre, partialTick);
        // Insects start at 15% of their offsets and reach full spread after 8 ticks.
        float rise = Mth.clamp(age / 8F, 0.15F, 1F);
        // scatter keeps growing past 1 after the fade ends, pushing radii beyond four times their
        // orbit.
        float scatter = swarm.scatterAt < 0 ? 0F : (now - swarm.scatterAt + partialTick) / 14F;
        float life = 1F - Mth.clamp(scatter, 0F, 1F);
        int light = light(level, centre);
        for (int i = 0; i < INSECTS; i++) {
            float[] q = swarm.insects[i];
            double angle = q[2] + age * q[1];
            double radius = q[0] * rise * (1.0 + scatter * 3.0);
            // A breathing wobble of ±25% on the radius, with each insect's phase set by its index.
            radius *= 1 + 0.25 * Math.sin(age * 0.31 + i);
            // While scattering, insects also spread vertically by up to 1.5 blocks, their
            // direction set by the sign of sin(i).
            double y = q[3] * rise + Math.sin(age * 0.45 + i * 1.7) * 0.35 + scatter * 1.5 * Math.sin(i);
            Vec3 at = centre.add(Math.cos(angle) * radius + Math.sin(age * 1.3 + i * 2.1) * 0.12,
                    y, Math.sin(angle) * radius + Math.cos(age * 1.1 + i) * 0.12).subtract(cam);
            double size = q[4];
            // Width flaps between 55% and 100% of the size while the height stays fixed, giving a
            // wing-beat flicker.
            Vec3 l = left.scale(size * (0.55 + 0.45 * Math.abs(Math.sin(age * 2.6 + i))));
            Vec3 u = up.scale(size);
            int color = q[5] > 0.5F ? 0x9A8A70 : 0xFFE6A0;
            // Corners run from top-left clockwise around the camera-facing point.
            FxGeometry.quad(consumer, pose, at.add(l).add(u), at.subtract(l).add(u),
                    at.subtract(l).subtract(u), at.add(l).subtract(u),
                    FxGeometry.argb((int) (255 * life), color), 0, 1, 0, 1, light);
        }
    }

    /**
     * The looping buzz. It follows its swarm, fades while the swarm scatters,
     * and stops once the swarm is done or removed.
     */
    private static final class Buzz extends AbstractTickableSoundInstance {
        private final Swarm swarm;

        Buzz(Swarm swarm) {
            // A fresh RandomSource per sound instance is passed to the base class.
            super(SoundEvents.BEE_LOOP_AGGRESSIVE, SoundSource.HOSTILE, RandomSource.create());
            this.swarm = swarm;
            // Looping with no delay keeps the sound alive until tick calls stop.
            looping = true;
            delay = 0;
            volume = 0.55F;
            pitch = 0.55F;
            x = swarm.centre.x;
            y = swarm.centre.y;
            z = swarm.centre.z;
        }

        @Override
        public void tick() {
            ClientLevel level = Minecraft.getInstance().level;
            // The membership check also stops the sound when the tick clears SWARMS or removes
            // this swarm.
            if (level == null || swarm.done(level.getGameTime()) || !SWARMS.contains(swarm)) {
                stop();
                return;
            }
            x = swarm.centre.x;
            y = swarm.centre.y;
            z = swarm.centre.z;
            if (swarm.scatterAt >= 0) {
                // Volume drops 0.05 per tick, so from 0.55 it reaches 0 after 11 ticks, before the
                // 14-tick scatter ends.
                volume = Math.max(0F, volume - 0.05F);
            }
        }
    }
}
