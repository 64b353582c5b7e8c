/*
 * Client-side manager for short visual effects sent from the server as payloads. start() queues an
 * entry stamped with the level's game time; the client tick then ages each entry, records beam
 * cut-offs, samples trail positions and removes expired entries. The render hook draws every live
 * entry into one glow buffer at the AFTER_ENTITIES stage and flushes it once. Tick and render
 * share the static FX list and both measure age as game time minus the entry's start, with render
 * adding the partial tick. Entries exist only while a level is loaded.
 */
package com.jalmerel.client;

import com.jalmerel.client.fx.FxBufferSource;
import com.jalmerel.client.fx.FxGeometry;
import com.jalmerel.entity.CanonTitanEntity;
import com.jalmerel.network.TaoFxPayload;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "huntik", value = Dist.CLIENT)
public final class TaoFxClient {

    /**
     * Layer colours for the glow; every use goes through FxGeometry.scaled with an alpha factor,
     * so these are only the full-strength values.
     */
    private static final int CORE = 0xF2FFFF, MID = 0x66E6FF, OUTER = 0x1E9BFF;
    /**
     * Lifetimes in ticks: RADIANCE_TICKS and DOME_TICKS set both the removal age and the fade
     * duration, while TRAIL_FADE counts ticks after a trail lands.
     */
    private static final int RADIANCE_TICKS = 12, DOME_TICKS = 18, TRAIL_FADE = 6;

    /**
     * Live effects, added by start(), aged and pruned by onClientTick, and only read by onRender;
     * start() caps it at 24 entries.
     */
    private static final List<Fx> FX = new ArrayList<>();

    private TaoFxClient() {
    }

    public static void start(TaoFxPayload p) {
        Minecraft mc = Minecraft.getInstance();
        // A payload is dropped when no level is loaded or 24 effects are already live, so a burst
        // of packets cannot grow the list without bound.
        if (mc.level == null || FX.size() >= 24) return;
        FX.add(new Fx(p, mc.level.getGameTime()));
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post evt) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Clearing on a null level drops effects from a world that was left, so their old start
        // ticks never produce odd ages in the next level.
        if (level == null) { FX.clear(); return; }
        // While paused nothing is sampled or removed, so trails gain no extra points and no entry
        // expires during the pause.
        if (mc.isPaused()) return;
        long now = level.getGameTime();

        Iterator<Fx> it = FX.iterator();
        while (it.hasNext()) {
            Fx fx = it.next();
            int age = (int) (now - fx.start);
            switch (fx.payload.kind()) {
                case TaoFxPayload.BEAM -> {
                    // A beam is cut at most once, because cut stays -1 until set. The cut needs
                    // more than 3 ticks of age, a loaded CanonTitanEntity and a synced move other
                    // than ENERGY_BLAST. If the titan is not found, no cut is made and the beam
                    // runs its full payload length.
                    if (fx.cut < 0 && age > 3
                            && level.getEntity(fx.payload.titan()) instanceof CanonTitanEntity titan
                            && titan.syncedMove() != CanonTitanEntity.Move.ENERGY_BLAST) {
                        fx.cut = age;
                    }
                    // Removal comes one tick after beamEnd so the render fade-out, which reaches
                    // zero at beamEnd, can finish. Example: value 20 and no cut gives an end of
                    // 24, and the entry is removed at age 26.
                    if (age > beamEnd(fx) + 1f) it.remove();
                }
                case TaoFxPayload.RADIANCE -> {
                    if (age > RADIANCE_TICKS) it.remove();
                }
                case TaoFxPayload.TRAIL -> {
                    Entity target = level.getEntity(fx.payload.target());
                    if (!fx.landed) {
                        // onGround() only counts as a landing after the first 3 ticks.
                        if (target == null || target.isRemoved() || age >= fx.payload.value()
                                || (age > 3 && target.onGround())) {
                            fx.landed = true;
                            fx.landedAt = age;
                        } else {
                            // The target is sampled at half its height once per tick. The path
                            // keeps the 14 newest points and drops the oldest from index 0, so
                            // render can treat index 0 as the tail end.
                            Vec3 p = target.position().add(0, target.getBbHeight() * 0.5, 0);
                            fx.path.add(p);
                            if (fx.path.size() > 14) fx.path.remove(0);
                            // The particle is scattered randomly within the target's bounding box
                            // around the sampled point.
                            level.addParticle(ParticleTypes.END_ROD,
                                    p.x + (level.random.nextDouble() - 0.5) * target.getBbWidth(),
                                    p.y + (level.random.nextDouble() - 0.5) * target.getBbHeight(),
                                    p.z + (level.random.nextDouble() - 0.5) * target.getBbWidth(),
                                    0, 0, 0);
                        }
                    }
                    // The entry is removed TRAIL_FADE + 1 ticks after landing, once the render
                    // fade has reached zero. Example: landedAt 10 is removed at age 17.
                    if (fx.landed && age - fx.landedAt > TRAIL_FADE) it.remove();
                }
                // Unknown kinds are still aged and removed here, but onRender draws nothing for
                // them.
                default -> {   // dome (and any unknown kind) fades out
                    if (age > DOME_TICKS) it.remove();
                }
            }
        }
    }

    /**
     * The beam ends at the cut tick, or at the payload value if there was no cut, plus 4 ticks
     * that match the 4-tick fade-out in beam(). Example: cut at 7 gives 11.
     */
    private static float beamEnd(Fx fx) {
        return (fx.cut >= 0 ? fx.cut : fx.payload.value()) + 4f;
    }

    // ---------------------------------------------------------------- render

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // All effects are drawn once per frame, at this single stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        if (FX.isEmpty()) return;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;

        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        long now = level.getGameTime();
        Vec3 cam = event.getCamera().getPosition();

        // Every effect writes into one glow consumer that is flushed by endBatch after the loop.
        // Geometry is passed in camera-relative coordinates (world position minus cam), so the
        // pose needs no translation.
        MultiBufferSource.BufferSource buffers = FxBufferSource.get();
        VertexConsumer vc = buffers.getBuffer(FxGeometry.glow());
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        PoseStack.Pose last = pose.last();

        for (Fx fx : FX) {
            float age = (now - fx.start) + pt;      // fractional ticks
            switch (fx.payload.kind()) {
                case TaoFxPayload.BEAM -> beam(vc, last, level, fx, age, pt, cam);
                case TaoFxPayload.RADIANCE -> radiance(vc, last, level, fx, age, pt, cam);
                case TaoFxPayload.TRAIL -> trail(vc, last, level, fx, age, pt, cam);
                // DOME is matched explicitly, so an unknown kind draws nothing even though the
                // tick handler keeps it alive for DOME_TICKS.
                case TaoFxPayload.DOME -> dome(vc, last, fx, age, cam);
                default -> {
                }
            }
        }

        pose.popPose();
        buffers.endBatch(FxGeometry.glow());
    }

    // ----- beam -----

    private static void beam(VertexConsumer vc, PoseStack.Pose pose, ClientLevel level, Fx fx, float age, float pt, Vec3 cam) {
        Entity shooter = level.getEntity(fx.payload.titan());
        // Without a loaded living shooter there is no muzzle, so the frame is skipped, but the
        // entry keeps aging on ticks.
        if (!(shooter instanceof LivingEntity living)) return;

        float len = beamEnd(fx);
        // fadeIn ramps over the first 2 ticks and fadeOut over the last 4 before len, and their
        // product gates drawing. Example: len 24 and age 22 give fadeOut 0.5 and fade 0.5.
        float fadeIn = Mth.clamp(age / 2f, 0f, 1f);
        float fadeOut = Mth.clamp((len - age) / 4f, 0f, 1f);
        float fade = fadeIn * fadeOut;
        if (fade <= 0) return;

        // Muzzle: the brow emitter of the titan.
        Vec3 muzzle = CanonTitanEntity.taoBrow(living, pt, false, 14f + age);
        // The payload coordinates are the aim point, replaced by the target's interpolated
        // mid-height position when a non-negative target id resolves to a living entity.
        Vec3 aim = new Vec3(fx.payload.x(), fx.payload.y(), fx.payload.z());
        if (fx.payload.target() >= 0) {
            Entity t = level.getEntity(fx.payload.target());
            if (t != null && t.isAlive()) {       // track the victim exactly
                aim = new Vec3(
                        Mth.lerp(pt, t.xo, t.getX()),
                        Mth.lerp(pt, t.yo, t.getY()) + t.getBbHeight() * 0.5,
                        Mth.lerp(pt, t.zo, t.getZ()));
            }
        }
        Vec3 dir = aim.subtract(muzzle);
        double length = dir.length();
        // Aims closer than 0.5 blocks are skipped. Longer aims are pulled in along the same
        // direction to 26 blocks; for example, 52 blocks is scaled by 0.5.
        if (length < 0.5) return;
        if (length > 26) aim = muzzle.add(dir.scale(26 / length));

        // Stop the beam at the first block in the way.
        Vec3 end = aim;
        // The clip ignores fluids and excludes the shooter, so only collider blocks can shorten
        // the beam.
        ClipContext ctx = new ClipContext(
                muzzle, end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, living);
        HitResult hr = level.clip(ctx);
        if (hr.getType() == HitResult.Type.BLOCK) end = hr.getLocation();
        // Length is recomputed after the clip, because a block right at the muzzle can make it too
        // short to draw.
        length = end.subtract(muzzle).length();
        if (length < 0.5) return;
        Vec3 beamDir = end.subtract(muzzle).scale(1.0 / length);

        // Perpendicular basis for the helical ribbons.
        Vec3 ax = Math.abs(beamDir.y) < 0.95 ? beamDir.cross(new Vec3(0, 1, 0)).normalize()
                : beamDir.cross(new Vec3(1, 0, 0)).normalize();
        Vec3 ay = beamDir.cross(ax).normalize();

        Vec3 a = muzzle.subtract(cam);
        Vec3 b = end.subtract(cam);
        // Two segments per block, clamped to 8..64: 10 blocks gives 20 segments, 3 gives 8, and 40
        // gives 64.
        int segs = Mth.clamp((int) (length * 2), 8, 64);
        // pulse scales widths and stays within 0.87..1.13.
        float pulse = 1f + 0.08f * Mth.sin(age * 2.3f) + 0.05f * Mth.sin(age * 5.1f);

        // Concentric energy ribbons: fat dark outer -> bright mid -> hot white core.
        float[][] layers = {  // {widthBlocks, alpha, wobbleAmp}
                {2.7f, 0.28f, 0.22f},
                {1.45f, 0.75f, 0.12f},
                {0.55f, 1.0f, 0.04f},
        };
        int[] colors = { OUTER, MID, CORE };
        // Each layer places points along a to b with sine and cosine wobble in the ax/ay plane,
        // phase-shifted by the layer index so the layers do not move in step.
        for (int L = 0; L < layers.length; L++) {
            Vec3[] pts = new Vec3[segs + 1];
            float[] wd = new float[segs + 1];
            int[] cs = new int[segs + 1];
            for (int i = 0; i <= segs; i++) {
                double t = (double) i / segs;
                double w = layers[L][2];
                double wx = Math.sin(i * 0.9 - age * 1.4 + L) * w;
                double wy = Math.cos(i * 0.7 - age * 1.1 + L) * w;
                pts[i] = a.add(b.subtract(a).scale(t)).add(ax.scale(wx)).add(ay.scale(wy));
                // Muzzle flare: the blast blooms out of the brow, then steadies.
                float flare = (float) (0.3 + 0.7 * Math.min(1.0, t * 3.0));
                // flare is 0.3 at the muzzle and reaches 1 a third of the way along, so widths
                // grow from the brow.
                wd[i] = layers[L][0] * pulse * flare * fade;
                cs[i] = FxGeometry.scaled(colors[L], layers[L][1] * fade);
            }
            FxGeometry.ribbon(vc, pose, pts, wd, cs, -age * 0.15f);
        }

        // Two helical streams wrapped around the core, half a turn apart.
        for (int s = 0; s < 2; s++) {
            Vec3[] pts = new Vec3[segs + 1];
            float[] wd = new float[segs + 1];
            int[] cs = new int[segs + 1];
            for (int i = 0; i <= segs; i++) {
                double t = (double) i / segs;
                // The helix twists 1.6 radians per block and turns with age; adding s*PI puts the
                // two streams on opposite sides, and r wobbles between 0.6 and 0.9.
                double ang = t * length * 1.6 - age * 0.9 + s * Math.PI;
                double r = 0.75 + 0.15 * Math.sin(t * 9 + age);
                pts[i] = a.add(b.subtract(a).scale(t))
                        .add(ax.scale(Math.cos(ang) * r))
                        .add(ay.scale(Math.sin(ang) * r));
                wd[i] = 0.2f * fade;
                cs[i] = FxGeometry.scaled(MID, 0.8f * fade);
            }
            FxGeometry.ribbon(vc, pose, pts, wd, cs, age * 0.3f);
        }

        // Muzzle bloom at the brow, impact bloom at the beam end.
        FxGeometry.disc(vc, pose, a, facing(a), 0.9 * pulse, FxGeometry.scaled(CORE, fade), 0, age * 0.2f, 3);
        FxGeometry.disc(vc, pose, b, facing(b), 2.1 * pulse, FxGeometry.scaled(CORE, 0.9f * fade), 0, -age * 0.3f, 3);
        FxGeometry.disc(vc, pose, b, facing(b), 3.2 * pulse, FxGeometry.scaled(MID, 0.45f * fade), 0, age * 0.25f, 3);

        // Expanding ring at the beam end, repeating every 5 ticks.
        float wave = (age % 5) / 5f;
        FxGeometry.ring(vc, pose, b, beamDir, 0.6 + wave * 2.6, 0.18,
                FxGeometry.scaled(MID, (1f - wave) * fade), 32);
    }

    // ----- radiance nova -----

    private static void radiance(VertexConsumer vc, PoseStack.Pose pose, ClientLevel level, Fx fx, float age, float pt, Vec3 cam) {
        // grow runs 0 to 1 over RADIANCE_TICKS and fade is its inverse, so nothing is drawn from
        // tick 12 on.
        float grow = Mth.clamp(age / RADIANCE_TICKS, 0f, 1f);
        float fade = 1f - grow;
        if (fade <= 0) return;

        Vec3 o = new Vec3(fx.payload.x(), fx.payload.y(), fx.payload.z()).subtract(cam);
        // The cubic ease-out takes the radius from 1 to 8 blocks. Example: grow 0.5 gives 1 + 7 *
        // 0.875 = 7.125.
        double radius = 1.0 + 7.0 * (1f - (1f - grow) * (1f - grow) * (1f - grow));   // fast burst, slow bloom

        // White-hot core.
        FxGeometry.disc(vc, pose, o, facing(o), radius * 1.15, FxGeometry.scaled(CORE, fade), 0, age * 0.2f, 4);

        // Expanding energy shell + latitude rings.
        shell(vc, pose, o, radius, FxGeometry.scaled(OUTER, 0.22f * fade), false);
        // Five rings at -60, -30, 0, 30 and 60 degrees, each lifted by sin and sized by cos of its
        // latitude so it lies on the shell.
        for (int lat = -60; lat <= 60; lat += 30) {
            double a = Math.toRadians(lat);
            Vec3 ring = o.add(0, Math.sin(a) * radius, 0);
            FxGeometry.ring(vc, pose, ring, new Vec3(0, 1, 0), Math.cos(a) * radius, 0.12,
                    FxGeometry.scaled(MID, 0.7f * fade), 40);
        }

        // Shards flung past the blast radius in a golden-angle spiral.
        int shards = 18;
        for (int i = 0; i < shards; i++) {
            // y is spaced evenly inside (-1, 1) and h is the matching horizontal radius. y is
            // flattened by 0.7 before normalising, and the outer end cycles through 1.2, 1.6 and
            // 2.0 times the radius by i % 3.
            double y = 1.0 - 2.0 * (i + 0.5) / shards;
            double h = Math.sqrt(1.0 - y * y);
            double th = i * 2.39996;
            Vec3 d = new Vec3(Math.cos(th) * h, y * 0.7, Math.sin(th) * h).normalize();
            Vec3 s0 = o.add(d.scale(radius * 0.35));
            Vec3 s1 = o.add(d.scale(radius * (1.2 + 0.4 * (i % 3))));
            FxGeometry.shard(vc, pose, s0, s1, 0.22 * fade + 0.05, FxGeometry.scaled(CORE, fade), 0xF000_F0);
        }

        // Line from the burst to the target during the first 6 ticks.
        Entity strike = fx.payload.target() >= 0 ? level.getEntity(fx.payload.target()) : null;
        if (strike != null && age < 6f) {
            float k = 1f - age / 6f;
            Vec3 sp = new Vec3(
                    Mth.lerp(pt, strike.xo, strike.getX()),
                    Mth.lerp(pt, strike.yo, strike.getY()) + strike.getBbHeight() * 0.5,
                    Mth.lerp(pt, strike.zo, strike.getZ())).subtract(cam);
            FxGeometry.line(vc, pose, o, sp, 2.4f * k, FxGeometry.scaled(MID, 0.6f * k), 16, 0f);
            FxGeometry.line(vc, pose, o, sp, 0.8f * k, FxGeometry.scaled(CORE, k), 16, 0f);
        }
    }

    // ----- trail behind the target -----

    private static void trail(VertexConsumer vc, PoseStack.Pose pose, ClientLevel level, Fx fx, float age, float pt, Vec3 cam) {
        // A ribbon needs at least two stored samples; this also keeps n - 1 below from being zero.
        if (fx.path.size() < 2) return;
        // fade stays 1 until landing, then drops linearly to 0 over TRAIL_FADE ticks. Example:
        // landedAt 10 at age 13 gives 0.5.
        float fade = fx.landed ? Mth.clamp(1f - (age - fx.landedAt) / TRAIL_FADE, 0f, 1f) : 1f;
        if (fade <= 0) return;

        // Live tail point appended at the still-visible follower; it winks out on landing.
        Entity follower = level.getEntity(fx.payload.target());
        // The stored path is copied so the interpolated live point never enters the sampled
        // history.
        List<Vec3> pts = new ArrayList<>(fx.path);
        float width = 1f;
        if (follower != null && !fx.landed) {
            pts.add(new Vec3(Mth.lerp(pt, follower.xo, follower.getX()),
                    Mth.lerp(pt, follower.yo, follower.getY()) + follower.getBbHeight() * 0.5,
                    Mth.lerp(pt, follower.zo, follower.getZ())));
            // Width follows the follower's height with a floor of 0.8; after landing, or without a
            // follower, it stays 1.
            width = Math.max(0.8f, follower.getBbHeight() * 0.7f);
        }
        int n = pts.size();
        Vec3[] p = new Vec3[n];
        float[] w = new float[n];
        float[] w2 = new float[n];
        int[] outer = new int[n];
        int[] core = new int[n];
        for (int i = 0; i < n; i++) {
            // Width and alpha taper linearly to zero at the oldest point.
            float t = (float) i / (n - 1);   // 0 tail-end .. 1 head
            p[i] = pts.get(i).subtract(cam);
            w[i] = width * 1.6f * t * fade;
            w2[i] = width * 0.6f * t * fade;
            outer[i] = FxGeometry.scaled(MID, 0.7f * t * fade);
            core[i] = FxGeometry.scaled(CORE, t * fade);
        }
        FxGeometry.ribbon(vc, pose, p, w, outer, 0f);
        FxGeometry.ribbon(vc, pose, p, w2, core, 0f);

        // Head bloom on the follower.
        Vec3 head = p[n - 1];
        FxGeometry.disc(vc, pose, head, facing(head), width * 1.3, FxGeometry.scaled(CORE, 0.8f * fade), 0, age * 0.3f, 3);
    }

    // ----- dome (hemisphere, or full sphere when target == -2) -----

    private static void dome(VertexConsumer vc, PoseStack.Pose pose, Fx fx, float age, Vec3 cam) {
        float grow = Mth.clamp(age / DOME_TICKS, 0f, 1f);
        float fade = 1f - grow;
        if (fade <= 0) return;

        boolean full = fx.payload.target() == -2;
        // The radius eases out to the payload value over DOME_TICKS, so the payload value is the
        // dome radius in blocks.
        double radius = fx.payload.value() * (1.0 - (1.0 - grow) * (1.0 - grow) * (1.0 - grow));
        Vec3 o = new Vec3(fx.payload.x(), fx.payload.y(), fx.payload.z()).subtract(cam);

        // Initial bright flash.
        if (age < 6f) {
            float k = 1f - age / 6f;
            // The flash disc shrinks from 1.2 to 0.6 times the payload value as k falls to 0.
            FxGeometry.disc(vc, pose, o, facing(o), fx.payload.value() * (0.6 + 0.6 * k), FxGeometry.scaled(CORE, k), 0, age * 0.3f, 4);
        }

        shell(vc, pose, o, radius, FxGeometry.scaled(OUTER, 0.3f * fade), !full);
        // Rings every 15 degrees up to 75: six from the equator for a hemisphere, ten from -60 for
        // a full sphere. Their thickness grows with the payload value.
        for (int lat = full ? -60 : 0; lat <= 75; lat += 15) {
            double a = Math.toRadians(lat);
            Vec3 ring = o.add(0, Math.sin(a) * radius, 0);
            FxGeometry.ring(vc, pose, ring, new Vec3(0, 1, 0), Math.cos(a) * radius, 0.06 + 0.02 * fx.payload.value(),
                    FxGeometry.scaled(MID, 0.75f * fade), 40);
        }

        // Meridian arcs over the top, sampled as curves so each is pose-transformed.
        for (int i = 0; i < 8; i++) {
            // Eight yaws over half a turn; each arc runs from one side over the top to the
            // opposite side, so together the arcs reach 16 directions.
            double yaw = i * Math.PI / 8;
            int seg = 16;
            Vec3[] pts = new Vec3[seg + 1];
            float[] wd = new float[seg + 1];
            int[] cs = new int[seg + 1];
            for (int s = 0; s <= seg; s++) {
                double arc = Math.PI * s / seg;
                double r2 = Math.cos(arc) * radius;
                pts[s] = o.add(Math.cos(yaw) * r2, Math.sin(arc) * radius, Math.sin(yaw) * r2);
                wd[s] = (float) (0.08 + 0.02 * fx.payload.value());
                cs[s] = FxGeometry.scaled(MID, 0.6f * fade);
            }
            FxGeometry.ribbon(vc, pose, pts, wd, cs, 0f);
            if (full) {
                // mirrored lower half to close the sphere
                Vec3[] mirror = new Vec3[seg + 1];
                for (int s = 0; s <= seg; s++) {
                    // Reflecting each point's y about the centre gives the lower arc.
                    mirror[s] = new Vec3(pts[s].x, o.y - (pts[s].y - o.y), pts[s].z);
                }
                FxGeometry.ribbon(vc, pose, mirror, wd, cs, 0f);
            }
        }

        // The ground band only makes sense for a hemisphere and sits just outside the dome at 1.1
        // times the radius.
        if (!full) {
            // Band where the dome meets the ground.
            FxGeometry.ring(vc, pose, o, new Vec3(0, 1, 0), radius * 1.1, 0.35, FxGeometry.scaled(CORE, 0.8f * fade), 48);
        }
    }

    /** Latitude/longitude quad sphere around o; only the upper half when hemisphere is set. */
    private static void shell(VertexConsumer vc, PoseStack.Pose pose, Vec3 o, double radius, int color, boolean hemisphere) {
        // 8 latitude bands by 24 longitudes; a hemisphere starts at band 4 (the equator), which
        // gives 96 quads instead of 192.
        int lats = 8, lons = 24;
        int latFrom = hemisphere ? lats / 2 : 0;
        for (int j = latFrom; j < lats; j++) {
            double l0 = -Math.PI / 2 + Math.PI * j / lats;
            double l1 = -Math.PI / 2 + Math.PI * (j + 1) / lats;
            for (int i = 0; i < lons; i++) {
                double o0 = Math.PI * 2 * i / lons;
                double o1 = Math.PI * 2 * (i + 1) / lons;
                Vec3 p00 = point(o, radius, l0, o0);
                Vec3 p01 = point(o, radius, l0, o1);
                Vec3 p11 = point(o, radius, l1, o1);
                Vec3 p10 = point(o, radius, l1, o0);
                FxGeometry.quad(vc, pose, p00, p01, p11, p10, color, 0.5f, 0.5f, 0.5f, 0.5f, 0xF000_F0);
            }
        }
    }

    private static Vec3 facing(Vec3 toward) {
        // A point almost at the camera (within 0.01 blocks) gets world up as its facing, so a disc
        // never receives a zero-length vector.
        return toward.lengthSqr() < 1.0e-4 ? new Vec3(0, 1, 0) : toward;
    }

    /**
     * Spherical coordinates with y up: lat -PI/2 is the bottom pole and lon 0 points along +x.
     */
    private static Vec3 point(Vec3 o, double r, double lat, double lon) {
        return o.add(Math.cos(lat) * Math.cos(lon) * r, Math.sin(lat) * r, Math.cos(lat) * Math.sin(lon) * r);
    }

    private static final class Fx {
        final TaoFxPayload payload;
        final long start;
        float cut = -1;                                   // beam: tick the shot was voided
        final List<Vec3> path = new ArrayList<>();        // trail: sampled follower path
        /**
         * Trail only: landed stops path sampling, and landedAt is the whole-tick age at landing,
         * which drives the fade and removal.
         */
        boolean landed;
        int landedAt;

        Fx(TaoFxPayload payload, long start) {
            this.payload = payload;
            this.start = start;
        }
    }
}
