/*
 * Draws client-side sand effects for Dark Pharaoh titans, driven both by server payloads and by
 * titans seen near the camera. receive() records incoming events in three static collections:
 * spheres in flight, staggered entities with their end times, and per-pharaoh move tracking. The
 * client tick advances these against level game time, spawns trail, stagger and ambient particles,
 * and drops expired or vanished entries. When no level is loaded it clears all three. The
 * AFTER_ENTITIES render pass reads the same collections to draw camera-facing sphere and mote
 * sprites into one translucent batch, which it flushes itself.
 */
package com.jalmerel.client;

import com.jalmerel.client.fx.FxBufferSource;
import com.jalmerel.client.fx.FxGeometry;
import com.jalmerel.entity.CanonTitanEntity;
import com.jalmerel.network.DarkPharaohFxPayload;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.canon.DarkPharaohPowers;
import com.jalmerel.titan.canon.DarkPharaohTracks;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3f;

/**
 * Client-side Dark Pharaoh effects: the sand spheres (camera-facing quads drawn through
 * {@link FxBufferSource}) and their bursts, the stagger dust, the dust around nearby pharaohs and
 * the sand drawn into the pharaoh's nose.
 *
 * <p>Lifetimes are measured against the level's game time.
 */
@EventBusSubscriber(modid = "huntik", value = Dist.CLIENT)
public final class DarkPharaohFxClient {
    /**
     * Every sprite in onRender uses this texture, and endBatch names the same render type, so both
     * places must refer to this location.
     */
    private static final ResourceLocation SAND =
            ResourceLocation.fromNamespaceAndPath("huntik", "textures/fx/sand_sphere.png");

    private static final DustParticleOptions DUST =
            new DustParticleOptions(new Vector3f(0.82f, 0.7f, 0.46f), 1.2f);
    private static final DustParticleOptions DUST_DARK =
            new DustParticleOptions(new Vector3f(0.55f, 0.46f, 0.32f), 0.9f);
    private static final BlockParticleOption GRAINS =
            new BlockParticleOption(ParticleTypes.BLOCK, Blocks.SAND.defaultBlockState());

    /**
     * Mote count at full intake strength. onRender scales it by the intake factor with a floor of
     * 2, so 1.0 gives 18 and 0.15 gives round(2.7) = 3.
     */
    private static final int MOTES = 18;

    /**
     * Position is linear in age (from + vel * age), so vel is in blocks per tick and age is in
     * ticks.
     */
    private record Sphere(int id, Vec3 from, Vec3 vel, long start, int life) {
        Vec3 at(float age) {
            return from.add(vel.scale(age));
        }
    }

    /**
     * receive() caps this list at 48; further spheres are dropped rather than evicting older ones.
     */
    private static final List<Sphere> SPHERES = new ArrayList<>();
    /** Staggered entity id → game time the effect ends. */
    private static final Map<Integer, Long> STAGGERED = new HashMap<>();
    /** Pharaoh id → {move ordinal, game time the move last changed} for intake animations. */
    private static final Map<Integer, long[]> MOVES = new HashMap<>();

    private DarkPharaohFxClient() {
    }

    public static void receive(DarkPharaohFxPayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        long now = level.getGameTime();
        switch (payload.kind()) {
            case DarkPharaohFxPayload.SPHERE -> {
                if (SPHERES.size() < 48) {
                    // Backdating the start by one tick makes a sphere's age 1 on arrival, so its
                    // first drawn frame is already one step along. The payload's ticks field is
                    // the sphere's life here.
                    SPHERES.add(new Sphere(payload.id(),
                            new Vec3(payload.x(), payload.y(), payload.z()),
                            new Vec3(payload.vx(), payload.vy(), payload.vz()),
                            now - 1L, payload.ticks()));
                }
            }
            case DarkPharaohFxPayload.IMPACT -> {
                // The ticks field is reused as the burst size. The burst still plays if no sphere
                // with this id was tracked.
                SPHERES.removeIf(s -> s.id() == payload.id());
                burst(level, new Vec3(payload.x(), payload.y(), payload.z()), payload.ticks());
            }
            // The ticks field is the duration. A later stagger for the same id replaces the
            // previous end time.
            case DarkPharaohFxPayload.STAGGER -> STAGGERED.put(payload.id(), now + payload.ticks());
            default -> { }
        }
    }

    private static void burst(ClientLevel level, Vec3 at, int size) {
        RandomSource rng = level.getRandom();
        // Size 0 gives 10 dust particles, 1 gives 18 and any other value 26; the grain loop below
        // adds n / 2 more (5, 9 or 13).
        int n = size == 0 ? 10 : size == 1 ? 18 : 26;
        for (int i = 0; i < n; i++) {
            // Every third dust particle uses the darker colour.
            level.addParticle(i % 3 == 0 ? DUST_DARK : DUST,
                    at.x + rng.nextGaussian() * 0.4, at.y + rng.nextGaussian() * 0.4,
                    at.z + rng.nextGaussian() * 0.4, 0, 0, 0);
        }
        for (int i = 0; i < n / 2; i++) {
            // nextDouble is never negative, so grains fly outward and never downward.
            level.addParticle(GRAINS, at.x, at.y, at.z,
                    rng.nextGaussian() * 0.25, rng.nextDouble() * 0.25, rng.nextGaussian() * 0.25);
        }
    }

    /** A visible, loaded Dark Pharaoh titan. */
    private static boolean isPharaoh(Entity e) {
        return e instanceof CanonTitanEntity t
                && t.definition() == TitanDefinition.DARK_PHARAOH
                && !t.isRemoved() && !t.isInvisible();
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            SPHERES.clear();
            STAGGERED.clear();
            MOVES.clear();
            return;
        }
        long now = level.getGameTime();
        RandomSource rng = level.getRandom();

        // Sand trail behind each sphere; spheres expire by their game-time age.
        for (Iterator<Sphere> it = SPHERES.iterator(); it.hasNext(); ) {
            Sphere s = it.next();
            float ageF = now - s.start();
            // Spheres stay two ticks longer here than they are drawn, since onRender skips once
            // age exceeds life. With life 20, drawing stops after age 20 and removal happens once
            // age exceeds 22.
            if (ageF > s.life() + 2.0f) {
                it.remove();
                continue;
            }
            Vec3 cur = s.at(ageF);
            level.addParticle(DUST, cur.x + rng.nextGaussian() * 0.12, cur.y + rng.nextGaussian() * 0.12,
                    cur.z + rng.nextGaussian() * 0.12, 0, 0, 0);
            if (now % 2 == 0) {
                level.addParticle(DUST_DARK, cur.x - s.vel().x * 0.5, cur.y - s.vel().y * 0.5,
                        cur.z - s.vel().z * 0.5, 0, 0, 0);
            }
        }

        // Dust circling each staggered entity until its end time.
        for (var it = STAGGERED.entrySet().iterator(); it.hasNext(); ) {
            var entry = it.next();
            Entity e = level.getEntity(entry.getKey());
            // Removes the entry once the entity can't be found or the end time has passed. An
            // entity exactly at its end time still gets one more particle.
            if (e == null || now > entry.getValue()) {
                it.remove();
                continue;
            }
            // The angle advances 0.5 radians per tick, on a radius of 60% of the bounding-box
            // width plus 0.2.
            double off = now * 0.5;
            double r = e.getBbWidth() * 0.6 + 0.2;
            level.addParticle(DUST, e.getX() + Math.cos(off) * r, e.getY() + e.getBbHeight() * 0.9,
                    e.getZ() + Math.sin(off) * r, 0, 0, 0);
        }

        // Track the current move of each nearby pharaoh and emit dust and smoke around it.
        Entity cam = mc.getCameraEntity();
        // Prunes entries whose entity is gone, removed, invisible or not a pharaoh before the loop
        // refreshes the rest.
        MOVES.keySet().removeIf(id -> {
            return !isPharaoh(level.getEntity(id));
        });
        for (Entity e : level.entitiesForRendering()) {
            // New entries are made only within 64 blocks of the camera entity. Existing entries
            // outside that range are kept and still drawn as long as isPharaoh holds.
            if (!isPharaoh(e) || cam == null || e.distanceToSqr(cam) > 64 * 64) continue;
            CanonTitanEntity t = (CanonTitanEntity) e;
            // Track when the synced move last changed (the render pass reads the move's age for the
            // intake strength).
            int ord = t.syncedMove().ordinal();
            // The initial ordinal of -1 never matches, so a new entry records now as its change
            // time.
            long[] mv = MOVES.computeIfAbsent(t.getId(), k -> new long[]{-1, now});
            if (mv[0] != ord) {
                mv[0] = ord;
                mv[1] = now;
            }
            if (now % 2 == 0) {
                // Adding the entity id offsets the phase, so several pharaohs don't circle in
                // step.
                double w = now * 0.3 + t.getId();
                level.addParticle(DUST, t.getX() + Math.cos(w) * 0.35,
                        t.getY() + 0.2, t.getZ() + Math.sin(w) * 0.35, 0, -0.02, 0);
            }
            // On average one smoke puff every 14 ticks per pharaoh.
            if (rng.nextInt(14) == 0) {
                level.addParticle(ParticleTypes.SMOKE,
                        t.getX() + rng.nextGaussian() * 0.3, t.getY() + 0.6,
                        t.getZ() + rng.nextGaussian() * 0.3, 0, 0.01, 0);
            }
        }
    }

    /** Intake strength: full during the wind-up of a shot, sweep or charge, faint otherwise. */
    private static float intake(CanonTitanEntity pharaoh, long now, float pt) {
        long[] mv = MOVES.get(pharaoh.getId());
        // An untracked pharaoh gets the faint strength.
        if (mv == null) return 0.15f;
        // Ticks since the synced move last changed, including the partial tick.
        float age = (now - mv[1]) + pt;
        CanonTitanEntity.Move m = pharaoh.syncedMove();
        float wind = switch (m) {
            case DP_SHOT -> 8f;
            case DP_SWEEP -> 28f;
            case DP_CHARGE -> 10f;
            default -> 0f;
        };
        // A sweep that changed 10 ticks ago gives 10 < 28, so 1.0; at 30 ticks it gives 0.15. Any
        // move other than these three is always 0.15.
        return (wind > 0f && age < wind) ? 1.0f : 0.15f;
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        ClientLevel level = Minecraft.getInstance().level;
        // Nothing to draw when both collections are empty.
        if (level == null || (SPHERES.isEmpty() && MOVES.isEmpty())) return;
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        long now = level.getGameTime();

        Camera camera = event.getCamera();
        Vec3 camPos = camera.getPosition();
        // Building each quad from the camera's left and up vectors keeps it facing the viewer.
        Vector3f left = camera.getLeftVector();
        Vector3f up = camera.getUpVector();
        Vec3 l = new Vec3(left.x, left.y, left.z);
        Vec3 u = new Vec3(up.x, up.y, up.z);

        MultiBufferSource.BufferSource buffers = FxBufferSource.get();
        PoseStack poseStack = event.getPoseStack();
        poseStack.pushPose();
        VertexConsumer consumer = buffers.getBuffer(RenderType.entityTranslucent(SAND));
        PoseStack.Pose pose = poseStack.last();

        for (Sphere s : SPHERES) {
            float age = (now - s.start()) + pt;
            if (age > s.life()) continue;
            Vec3 pos = s.at(age);
            int light = LevelRenderer.getLightColor(level, BlockPos.containing(pos));
            // Vertices are given relative to the camera because the pose stack is not translated
            // to world space.
            Vec3 rel = pos.subtract(camPos);
            // Core half-size of 0.32, drawn under the 0.5 outer layer.
            double base = 0.8 * 0.4;
            // Bright core with a counter-rolling outer layer.
            sprite(consumer, pose, rel, l, u, base, age * 0.35f, FxGeometry.argb(255, 0xFFFFFF), light);
            sprite(consumer, pose, rel, l, u, 0.5, -age * 0.25f, FxGeometry.argb(150, 0xE8D6B0), light);
            // Trail sprite behind the sphere.
            Vec3 tail = rel.subtract(s.vel().scale(0.45));
            sprite(consumer, pose, tail, l, u, 0.36, age * 0.2f, FxGeometry.argb(90, 0xD8C49A), light);
        }

        // Intake motes: sand drawn into the nose, more and faster during a move's wind-up.
        for (var entry : MOVES.entrySet()) {
            if (!(level.getEntity(entry.getKey()) instanceof CanonTitanEntity t)) continue;
            if (t.isRecalling()) continue;
            float f = intake(t, now, pt);
            // The nose is placed at the titan's current position and then shifted by interpolated
            // minus current position. With xo 10, x 11 and pt 0.25, the shift is -0.75, so motes
            // follow the smoothed model.
            Vec3 nose = DarkPharaohPowers.world(t, DarkPharaohTracks.NOSE_REST)
                    .add(Mth.lerp(pt, t.xo, t.getX()) - t.getX(),
                         Mth.lerp(pt, t.yo, t.getY()) - t.getY(),
                         Mth.lerp(pt, t.zo, t.getZ()) - t.getZ());
            int light = LevelRenderer.getLightColor(level, BlockPos.containing(nose));
            int n = Math.max(2, Math.round(MOTES * f));
            float speed = f > 0.5f ? 0.11f : 0.03f;
            for (int i = 0; i < n; i++) {
                // Fixed direction per mote; it moves inward as its phase advances.
                double h = i * 2.399 + t.getId();
                double th = Math.sin(i * 1.7) * 0.9;
                Vec3 dir = new Vec3(Math.cos(h) * Math.cos(th), Math.sin(th), Math.sin(h) * Math.cos(th));
                // The phase cycles through [0, 1) at a speed set by strength. The 0.137 step per
                // index staggers the motes so they don't all restart together.
                float life = ((now + pt) * speed + i * 0.137f) % 1.0f;
                // The radius shrinks linearly to zero as the phase approaches 1, so each mote
                // moves into the nose and then reappears outside.
                double r = (f > 0.5f ? 2.6 : 1.4) * (1.0 - life);
                // Alpha ramps up over the first third of the phase. At phase 0.1 and full strength
                // it is 200 * 0.3 = 60; faint motes are scaled by 0.6 more.
                int a = (int) (200 * Math.min(1f, life * 3f) * (f > 0.5f ? 1f : 0.6f));
                sprite(consumer, pose, nose.add(dir.scale(r)).subtract(camPos), l, u, 0.05 + 0.03 * (1 - life), life * 6f,
                        FxGeometry.argb(a, 0xD8C49A), light);
            }
        }

        // Flushes only this render type, before popPose restores the stack.
        buffers.endBatch(RenderType.entityTranslucent(SAND));
        poseStack.popPose();
    }

    /** Camera-facing textured quad rotated by {@code roll}. */
    private static void sprite(VertexConsumer consumer, PoseStack.Pose pose, Vec3 rel, Vec3 l, Vec3 u,
                               double size, float roll, int argb, int light) {
        // Rotates the left and up axes by roll and scales them to the half-size, so x and y are
        // the quad's half-extent vectors.
        double c = Math.cos(roll) * size, s = Math.sin(roll) * size;
        Vec3 x = l.scale(c).add(u.scale(s));
        Vec3 y = l.scale(-s).add(u.scale(c));
        // The corners go around the quad in order, with the full 0 to 1 texture range mapped
        // across it.
        FxGeometry.quad(consumer, pose,
                rel.add(x).add(y), rel.subtract(x).add(y),
                rel.subtract(x).subtract(y), rel.add(x).subtract(y),
                argb, 0f, 1f, 0f, 1f, light);
    }
}
