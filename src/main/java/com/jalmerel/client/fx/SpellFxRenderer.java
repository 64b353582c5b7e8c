/*
 * Renders client-side spell effects in the world each frame, and tints the screen edges while a
 * spell vignette is active. After entities are drawn, onRenderStage walks SpellFxClient.ACTIVE and
 * draw sends each effect, by its SpellFx type, to a routine that writes camera-relative vertices
 * through FxGeometry into one shared buffer source. The routines build their shapes from the
 * effect's fields, its age and progress, and the camera position. The batched render types are
 * flushed once, after the whole list is written. A second handler draws GUI gradient bands from
 * SpellFxClient's vignette fields.
 */
package com.jalmerel.client.fx;

import com.jalmerel.client.HonorguardRenderer;
import com.jalmerel.spell.SpellDefinition;
import com.jalmerel.spell.catalog.SpellFx;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/** Draws active spell effects as raw geometry after entities, plus the spell screen vignette. */
@EventBusSubscriber(modid = "huntik", value = Dist.CLIENT)
public final class SpellFxRenderer {
    /**
     * Holds only static handlers and helpers, so it is never instantiated.
     */
    private SpellFxRenderer() {}

    /**
     * Block textures for the pillar shards; the same locations are used to open and then flush the
     * cutout render types, so both places must keep naming the same texture.
     */
    private static final ResourceLocation STONE = ResourceLocation.withDefaultNamespace("textures/block/stone.png");
    private static final ResourceLocation DIRT  = ResourceLocation.withDefaultNamespace("textures/block/coarse_dirt.png");

    /**
     * Runs for every level render stage but acts only after entities. It writes every active
     * effect into FxBufferSource's buffers and then flushes them, so an effect appears in the
     * frame it is listed in.
     */
    @SubscribeEvent
    public static void onRenderStage(RenderLevelStageEvent e) {
        // Every other stage returns at once, so effects are drawn once per frame and over already
        // rendered entities.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        if (SpellFxClient.ACTIVE.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        // With no loaded level there is nothing to draw over, and pillar lighting reads mc.level.
        if (mc.level == null) return;
        // Every world position is shifted by this camera position through rel before vertices are
        // written.
        Vec3 cam = e.getCamera().getPosition();
        // The fraction of the current tick, used so moving sources, targets and effect ages
        // animate smoothly between ticks.
        float pt = e.getPartialTick().getGameTimeDeltaPartialTick(false);

        // All routines write into this one buffer source, so the endBatch calls below must cover
        // every render type they request.
        MultiBufferSource.BufferSource buf = FxBufferSource.get();
        PoseStack pose = e.getPoseStack();
        // The push here is paired with the pop after the loop, so routines that push and translate
        // the stack leave it as they found it.
        pose.pushPose();
        PoseStack.Pose pe = pose.last();

        for (SpellFxClient.Fx fx : SpellFxClient.ACTIVE) {
            // Effects farther than 96 blocks (a squared distance over 9216) are skipped unless
            // they follow a source entity, whose geometry is built from the entity rather than the
            // origin.
            if (fx.origin.distanceToSqr(cam) > 96 * 96 && fx.source == null) continue;
            try {
                // A failure is swallowed for that effect alone; the rest of the list is still
                // drawn and the batches are still flushed.
                draw(mc, fx, pe, pose, buf, cam, pt);
            } catch (RuntimeException ignored) {} // one broken effect must not take down the render loop
        }

        // The pose is popped before flushing so the stack is back to its incoming state whatever
        // the routines did.
        pose.popPose();
        // Each render type opened by the routines is flushed by name, the glow, swirl and dark
        // passes first, then the two textured shard types.
        buf.endBatch(FxGeometry.glow());
        buf.endBatch(FxGeometry.swirl());
        buf.endBatch(FxGeometry.dark());
        buf.endBatch(RenderType.entityCutoutNoCull(STONE));
        buf.endBatch(RenderType.entityCutoutNoCull(DIRT));
        // The no-argument flush submits any remaining buffered type, such as those requested
        // inside the shell drawing.
        buf.endBatch();
    }

    /**
     * Turns a world position into one relative to the camera; every vertex handed to FxGeometry
     * goes through this first.
     */
    private static Vec3 rel(Vec3 world, Vec3 cam) { return world.subtract(cam); }

    /**
     * Picks the shape for one effect from fx.type; most cases share the glow consumer fetched
     * below, and the rest fetch their own passes from buf.
     */
    private static void draw(Minecraft mc, SpellFxClient.Fx fx, PoseStack.Pose pe, PoseStack pose,
                             MultiBufferSource buf, Vec3 cam, float pt) {
        // t is the effect's age in ticks and p its progress; routines use t for ramps and spins
        // and p for overall growth or fade.
        float t = fx.age(pt);
        float p = fx.progress(pt);
        float ease = 1f - p; // overall 1→0 fade

        // Fetched once before the switch and reused by every glow-only case.
        VertexConsumer glow = buf.getBuffer(FxGeometry.glow());
        switch (fx.type) {
            case SpellFx.BEAM, SpellFx.STREAM, SpellFx.LASH -> {
                // A living source makes the beam start at its hand and follow it while it moves;
                // otherwise it starts at the fixed origin.
                Vec3 from = fx.source instanceof LivingEntity le ? FxGeometry.hand(le, pt) : fx.origin;
                // When there is no target entity, fx.dir is used here as a world position for the
                // far end, not as a direction.
                Vec3 to = fx.type == SpellFx.STREAM && fx.source instanceof LivingEntity ge
                        ? FxGeometry.streamEnd(fx, ge, pt)
                        : (fx.target != null ? FxGeometry.center(fx.target, pt) : fx.dir);
                beam(fx, glow, buf, pe, rel(from, cam), rel(to, cam), t, ease);
            }
            case SpellFx.RING -> {
                // The ring reaches full size at 80% of its lifetime; with ticks 20 and t 8 the
                // factor is 8 / 16 = 0.5, giving half of fx.size.
                double r = fx.size * Mth.clamp(t / (fx.ticks * 0.8f), 0f, 1f);
                // A near-zero direction cannot serve as the ring's normal, so the ring then lies
                // flat with an upward normal.
                Vec3 n = fx.dir.lengthSqr() < 1e-4 ? new Vec3(0, 1, 0) : fx.dir;
                // The outer band starts thick and thins as ease falls; the second, inner band at
                // 70% radius keeps a fixed width.
                FxGeometry.ring(glow, pe, rel(fx.origin, cam), n, r, 0.12 + 0.25 * ease,
                        FxGeometry.scaled(fx.color, 0.9f * ease), 40);
                FxGeometry.ring(glow, pe, rel(fx.origin, cam), n, r * 0.7, 0.08,
                        FxGeometry.scaled(fx.color, 0.5f * ease), 40);
            }
            case SpellFx.CONE, SpellFx.ARC -> cone(fx, glow, pe, cam, pt, t, p, ease);
            case SpellFx.FLASH -> {
                // The flash grows from 0.4 to 1.2 times fx.size as p goes from 0 to 1.
                double r = fx.size * (0.4 + 0.8 * p);
                Vec3 c = rel(fx.origin, cam);
                // The normal points from the flash toward the camera, so the disc always faces the
                // viewer; its white centre fades with ease squared while the edge colour is scaled
                // to zero.
                FxGeometry.disc(glow, pe, c, c.scale(-1).normalize(), r,
                        FxGeometry.scaled(0xFFFFFF, ease * ease), FxGeometry.scaled(fx.color, 0f), 0f, 3);
            }
            case SpellFx.PORTAL -> portal(fx, buf, pe, cam, t, p);
            case SpellFx.FIELD -> field(mc, fx, buf, pose, pe, cam, pt, t, p);
            case SpellFx.TETHER -> tether(fx, glow, pe, cam, pt, t, p);
            case SpellFx.PILLAR, SpellFx.RIDGE -> pillar(mc, fx, buf, pe, cam, t, p);
            case SpellFx.MARKER -> {
                // marked sprite levitating over the target
                if (fx.target == null) return;
                // Sets the sprite above the target's head by half its height plus 0.55, with a
                // 0.06 bob driven by the age.
                Vec3 at = FxGeometry.center(fx.target, pt)
                    .subtract(cam).add(0, fx.target.getBbHeight() * 0.5 + 0.55 + Math.sin(t * 0.4) * 0.06, 0);
                // Chooses the sprite colour by spell, with a red default for every other spell.
                int col = fx.spell == SpellDefinition.REARVIEW ? 0xFF5A3C
                        : fx.spell == SpellDefinition.NEVERLOST ? 0x4FA3FF : 0xFF3030;
                float s = 0.18f;
                // Two shards from the same point, one up and a shorter one down, form a diamond
                // drawn at full brightness.
                FxGeometry.shard(glow, pe, at, at.add(0, s * 1.6, 0), s * 0.6, FxGeometry.scaled(col, 0.9f), FxGeometry.FULL_BRIGHT);
                FxGeometry.shard(glow, pe, at, at.add(0, -s * 1.2, 0), s * 0.6, FxGeometry.scaled(col, 0.9f), FxGeometry.FULL_BRIGHT);
            }
            case SpellFx.PLATE -> plate(fx, glow, pe, cam, pt, t, p);
            case SpellFx.MAW -> maw(fx, buf, glow, pe, cam, pt, t, p);
            case SpellFx.SHELL -> shell(fx, buf, pose, cam, pt, t, p);
            default -> { }
        }
    }

    // ---------------- individual effects ----------------

    /** Ribbon beam from source to target; crackling spells jitter, dark spells get a black sleeve,
     *  streams spiral in three strands and forks arc outward. */
    private static void beam(SpellFxClient.Fx fx, VertexConsumer buf, MultiBufferSource src, PoseStack.Pose pe,
                             Vec3 o, Vec3 tg, float t, float a) {
        // Builds a frame around the beam axis, computes sixteen segments of points, widths and
        // colours per strand, then draws an outer ribbon, a narrower bright core and, for dark
        // spells, a wide black sleeve. A source and target closer than 0.001 produce nothing.
        final int SEG = 16;
        Vec3 span = tg.subtract(o);
        double len = span.length();
        if (len < 1e-3) return;
        Vec3 axis = span.scale(1.0 / len);
        // Crossing the axis with world up gives a sideways vector; for a vertical beam that cross
        // is near zero, so the x axis is used instead.
        Vec3 perpA = axis.cross(new Vec3(0, 1, 0));
        if (perpA.lengthSqr() < 1e-4) perpA = new Vec3(1, 0, 0);
        perpA = perpA.normalize();
        // perpB completes a right-angled frame with the axis and perpA, so offsets along the two
        // perpendiculars never move points along the beam.
        Vec3 perpB = perpA.cross(axis).normalize();

        boolean crackling = fx.spell == SpellDefinition.THUNDERCUT || fx.spell == SpellDefinition.SHOCKLASH
                || fx.spell == SpellDefinition.KINDLESTRIKE;
        boolean dark = fx.spell == SpellDefinition.HOPESHATTER || fx.spell == SpellDefinition.SHADOWLOCK
                || fx.spell == SpellDefinition.WEAKENSHADE;
        boolean burst = fx.type == SpellFx.LASH;
        boolean stream = fx.type == SpellFx.STREAM;
        // Width never drops below 0.15 even for tiny fx.size, and streams are 30% wider.
        float baseW = Math.max(0.15f, fx.size) * (stream ? 1.3f : 1f);
        // The square root keeps the beam bright for longer before it fades; a negative ease is
        // treated as zero because its root would be NaN.
        float fade = a < 0 ? 0f : (float) Math.sqrt(a);
        // Streams draw three strands sharing one path shape but offset in phase.
        int strands = stream ? 3 : 1;

        for (int s = 0; s < strands; s++) {
            Vec3[] pts = new Vec3[SEG + 1];
            float[] w = new float[SEG + 1];
            int[] c = new int[SEG + 1];
            for (int i = 0; i <= SEG; i++) {
                double f = (double) i / SEG;
                Vec3 p = o.add(span.scale(f));
                if (burst) {
                    // The fork reaches full length at half its lifetime; with ticks 20 and t 5,
                    // grow is 0.5, so the points cover 65% of the span and bow sideways by up to
                    // 0.175 of its length.
                    double grow = Mth.clamp(t / (fx.ticks * 0.5), 0, 1);
                    // fork: arc out and straighten while growing
                    double arc = Math.sin(f * Math.PI) * (1 - grow) * len * 0.35;
                    // At grow 1 the arc term is zero, so the fork lies straight along the span
                    // with only a small wobble.
                    p = o.add(span.scale(f * (0.3 + 0.7 * grow))).add(perpB.scale(arc))
                            .add(perpA.scale(Math.sin(f * Math.PI * 2 + t) * 0.12));
                } else if (stream) {
                    // STREAM: slow helices spinning around the line
                    double spiral = t * 0.6 + s * 2.1;
                    // Each helix widens from 0.08 at the source to 0.2 at the far end; the strand
                    // index shifts its phase by 2.1 radians.
                    double rad = 0.08 + 0.12 * f;
                    p = p.add(perpA.scale(Math.sin(f * 9 - spiral) * rad))
                            .add(perpB.scale(Math.cos(f * 9 - spiral) * rad));
                } else if (crackling) {
                    // Two sine waves mixed give the jitter; the sin(f·π) factor pins it to zero at
                    // both ends so the bolt stays attached to its endpoints.
                    double jit = (Math.sin((f * 37 + t * 5) * 1.7) * 0.5 + Math.sin(f * 91 - t * 9) * 0.5) * 0.18
                            * Math.sin(f * Math.PI);
                    p = p.add(perpA.scale(jit)).add(perpB.scale(jit * 0.6));
                }
                pts[i] = p;
                // Forks taper to 30% width at the tip, streams widen from 0.6 to 1.2 times base
                // width, other beams keep a constant width.
                w[i] = (float) (baseW * (burst ? (1 - f * 0.7) : stream ? (0.6 + 0.6 * f) : 1));
                c[i] = FxGeometry.scaled(fx.color, fade * (stream ? 0.6f : 0.85f));
            }
            // The outer ribbon and the core below pass different time-based values as the last
            // argument, so their animation runs at different rates.
            FxGeometry.ribbon(buf, pe, pts, w, c, -t * 0.15f);
            // Copies are made so the core's widths and colours can be written without altering the
            // outer ribbon's arrays, which the sleeve still reads.
            float[] wi = w.clone();
            int[] ci = c.clone();
            for (int i = 0; i <= SEG; i++) {
                // The core is 35% as wide as the outer ribbon at every point.
                wi[i] = w[i] * 0.35f;
                ci[i] = FxGeometry.scaled(dark ? 0xFFFFFF : 0xFFFFFF, fade * 0.7f);
            }
            FxGeometry.ribbon(buf, pe, pts, wi, ci, -t * 0.3f);
            if (dark) {
                // black sleeve in the dark pass, since additive glow cannot darken
                int[] cd = new int[SEG + 1];
                float[] wd = new float[SEG + 1];
                for (int i = 0; i <= SEG; i++) {
                    // The sleeve is a near-black colour whose alpha follows the same fade, 200 at
                    // full strength.
                    cd[i] = FxGeometry.argb((int) (200 * fade), 0x050508);
                    // At 1.6 times the outer width the sleeve shows around the glow on both sides.
                    wd[i] = w[i] * 1.6f;
                }
                FxGeometry.ribbon(src.getBuffer(FxGeometry.dark()), pe, pts, wd, cd, t * 0.2f);
            }
        }
    }

    /** Expanding cone: type 5 sweeps forward from the origin, type 10 fans out wider from the caster. */
    private static void cone(SpellFxClient.Fx fx, VertexConsumer buf, PoseStack.Pose pe, Vec3 cam, float pt,
                             float t, float p, float ease) {
        // Only the ARC type with a living source follows the caster, 0.3 above its centre; every
        // other case starts from the fixed origin.
        Vec3 origin = fx.source instanceof LivingEntity le && fx.type == SpellFx.ARC
                ? FxGeometry.center(le, pt).add(0, 0.3, 0) : fx.origin;
        // A near-zero direction falls back to +z so normalize always has a usable vector.
        Vec3 dir = fx.dir.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : fx.dir.normalize();
        // The fan is laid out in the horizontal plane; the vertical part of the direction is added
        // back later as a height offset.
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        if (flat.lengthSqr() < 1e-4) flat = new Vec3(0, 0, 1);
        flat = flat.normalize();
        // A horizontal vector at right angles to flat, used with cos and sin to sweep the fan's
        // angles.
        Vec3 perp = new Vec3(-flat.z, 0, flat.x);
        boolean radial = fx.type == SpellFx.ARC;
        // ARC starts at 35% of fx.size and reaches full reach at p = 0.625; CONE starts at 5% and
        // reaches full reach at about p = 0.77.
        double reach = fx.size * (radial ? (0.35 + 0.65 * Mth.clamp(p * 1.6, 0, 1)) : Mth.clamp(p * 1.3, 0.05, 1));
        // Each side of the fan spans this half-angle, 55 degrees for ARC and 40 for CONE.
        double halfAng = Math.toRadians(radial ? 55 : 40);
        final int N = 16;
        // vertical sectors along the cone's front edge
        double height = (radial ? 0.35 : 0.9 + reach * 0.25);
        // Sixteen sectors span the fan; each is one upright quad between two neighbouring angles
        // at the current reach.
        for (int i = 0; i < N; i++) {
            double ang0 = (-halfAng + (2 * halfAng) * i / N);
            double ang1 = (-halfAng + (2 * halfAng) * (i + 1) / N);
            Vec3 d0 = flat.scale(Math.cos(ang0)).add(perp.scale(Math.sin(ang0)));
            Vec3 d1 = flat.scale(Math.cos(ang1)).add(perp.scale(Math.sin(ang1)));
            // For ARC the height follows a cosine that is 1 at the centre and 0 at the fan's
            // edges, so the front tapers to a point at each side.
            double rise0 = radial ? Math.cos(ang0 / halfAng * Math.PI * 0.5) : 1;
            double rise1 = radial ? Math.cos(ang1 / halfAng * Math.PI * 0.5) : 1;
            // The front edge point is raised by dir.y times the reach, tilting the fan up or down
            // with the cast direction.
            Vec3 b0 = rel(origin.add(d0.scale(reach)).add(0, dir.y * reach, 0), cam);
            Vec3 b1 = rel(origin.add(d1.scale(reach)).add(0, dir.y * reach, 0), cam);
            // The colour is the same for every sector, so it could be computed once; ARC is drawn
            // at full strength and CONE at 70%, both fading with ease.
            int col = FxGeometry.scaled(fx.color, (radial ? 1f : 0.7f) * ease);
            // The texture u coordinate runs 0 to 1 across all sixteen sectors and v covers the
            // full height.
            FxGeometry.quad(buf, pe, b0.add(0, height * rise0, 0), b1.add(0, height * rise1, 0),
                    b1.add(0, -height * rise1, 0), b0.add(0, -height * rise0, 0),
                    col, (float) i / N, (float) (i + 1) / N, 0f, 1f, FxGeometry.FULL_BRIGHT);
            // bright outer edge for the radial variant
            if (radial) {
                // The white edge sits 0.12 beyond the reach and is 0.1 tall at the centre,
                // tapering with the same rise factor.
                Vec3 e0 = rel(origin.add(d0.scale(reach + 0.12)), cam);
                Vec3 e1 = rel(origin.add(d1.scale(reach + 0.12)), cam);
                FxGeometry.quad(buf, pe, e0.add(0, 0.05 * rise0, 0), e1.add(0, 0.05 * rise1, 0),
                        e1.add(0, -0.05 * rise1, 0), e0.add(0, -0.05 * rise0, 0),
                        FxGeometry.scaled(0xFFFFFF, ease), 0f, 1f, 0.45f, 0.55f, FxGeometry.FULL_BRIGHT);
            }
        }
    }

    /** Portal: dark disc, counter-rotating swirl face and glowing rim; abyssal spells (ABYSSALFALL/DARKVOID)
     *  lie flat on the ground. */
    private static void portal(SpellFxClient.Fx fx, MultiBufferSource src, PoseStack.Pose pe, Vec3 cam,
                               float t, float p) {
        // Opens over the first 4 ticks and closes over the last 5; with ticks 40 and t 2 the
        // factor is 0.5, so r is half of fx.size.
        float open = Mth.clamp(t / 4f, 0, 1) * Mth.clamp((fx.ticks - t) / 5f, 0, 1);
        double r = fx.size * open;
        // Skipped while nearly closed so no degenerate discs are drawn at the start or end.
        if (r < 0.02) return;
        boolean abyssal = fx.spell == SpellDefinition.ABYSSALFALL || fx.spell == SpellDefinition.DARKVOID;
        // Abyssal portals use an upward normal; others face fx.dir, falling back to +z when it is
        // near zero.
        Vec3 n = abyssal ? new Vec3(0, 1, 0) : (fx.dir.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : fx.dir);
        Vec3 c = rel(fx.origin, cam);
        // The spin angle grows with age, slower for abyssal portals; the swirl uses it negated and
        // 1.5 times faster, so it turns against the backing.
        float spin = t * (abyssal ? 0.12f : 0.2f);
        // dark backing in the dark pass
        int flesh = switch (fx.spell) {
            // Some spells get a tinted, more translucent backing; all others use a nearly opaque
            // near-black.
            case GHOSTWALK -> FxGeometry.argb(110, 0x2A0F4A);
            case SLIPSTREAM -> FxGeometry.argb(80, 0x5A1A40);
            case FIREPORT -> FxGeometry.argb(150, 0x3A0A00);
            default -> FxGeometry.argb(235, 0x020203);
        };
        // Layers are pushed apart along the normal (backing, swirl, then rim at 0.03) so coplanar
        // discs do not fight for depth. The backing's edge keeps half its centre alpha, for
        // example 235 becomes 117.
        FxGeometry.disc(src.getBuffer(FxGeometry.dark()), pe, c.add(n.normalize().scale(abyssal ? 0.01 : 0)), n, r,
                flesh, FxGeometry.argb((flesh >>> 24) / 2, flesh), spin, 4);
        // swirl face + rim
        int rim = fx.color;
        // The swirl face goes from a faint centre (15% colour) to a strong edge (90%).
        FxGeometry.disc(src.getBuffer(FxGeometry.swirl()), pe, c.add(n.normalize().scale(abyssal ? 0.02 : 0.01)), n, r,
                FxGeometry.scaled(rim, 0.15f), FxGeometry.scaled(rim, 0.9f), -spin * 1.5f, 4);
        // The rim sits just inside the disc edge, and its width pulses between 0.06 and 0.18 with
        // age.
        FxGeometry.ring(src.getBuffer(FxGeometry.glow()), pe, c.add(n.normalize().scale(0.03)), n, r * 0.96,
                0.12 + 0.06 * Math.sin(t * 0.5), FxGeometry.scaled(rim, 1f), 36);
    }

    /** Area effects: Overshield dome, Slipsnare ring, Firestorm spirals, fog/sand discs. */
    private static void field(Minecraft mc, SpellFxClient.Fx fx, MultiBufferSource src, PoseStack st, PoseStack.Pose pe,
                              Vec3 cam, float pt, float t, float p) {
        // Chooses the look by spell; spells without a case draw nothing.
        switch (fx.spell) {
            // The dome grows in over the first 5 ticks and fades over the last 6.
            case OVERSHIELD -> {
                // Overshield dome placed at the origin, growing in and fading out
                float asm = Mth.clamp(t / 5f, 0, 1);
                // vanish stays 1 until the last 6 ticks, so fading turns on only then.
                float vanish = Mth.clamp((fx.ticks - t) / 6f, 0, 1);
                // A fresh shell description is filled for each frame and handed to
                // HonorguardRenderer.drawShell.
                HonorguardRenderer.Shell s = new HonorguardRenderer.Shell();
                s.style = HonorguardRenderer.OVERSHIELD;
                // Both radii start at 60% of full size and reach full size once assembly ends; the
                // vertical radius is 85% of the horizontal.
                s.rh = fx.size * Mth.lerp(asm, 0.6f, 1f);
                s.rv = fx.size * 0.85f * Mth.lerp(asm, 0.6f, 1f);
                s.cy = 0f;
                // The camera offset is given relative to the dome's centre, which the pose is
                // translated to below.
                s.camX = (float) (cam.x - fx.origin.x);
                s.camY = (float) (cam.y - fx.origin.y);
                s.camZ = (float) (cam.z - fx.origin.z);
                // The shell's animation time is the client clock plus the partial tick, so it
                // moves smoothly between ticks.
                s.t = SpellFxClient.clock() + pt;
                s.baseMul = asm;
                s.fading = vanish < 1f;
                s.broken = false;
                s.fadeP = 1f - vanish;
                // The translation is pushed and popped around the shell so later effects use the
                // untranslated pose.
                st.pushPose();
                st.translate(fx.origin.x - cam.x, fx.origin.y - cam.y, fx.origin.z - cam.z);
                HonorguardRenderer.drawShell(st, src, s);
                st.popPose();
            }
            // A faint fixed-size ring on the ground, 0.05 up, whose brightness pulses slowly
            // between 0.12 and 0.24 of the colour.
            case SLIPSNARE -> {
                Vec3 c = rel(fx.origin.add(0, 0.05, 0), cam);
                Vec3 n = new Vec3(0, 1, 0);
                FxGeometry.ring(src.getBuffer(FxGeometry.glow()), pe, c, n, 0.75, 0.04,
                        FxGeometry.scaled(fx.color, 0.18f + 0.06f * (float) Math.sin(t * 0.15)), 24);
            }
            // Each of the four spirals is a separate ribbon of 19 points.
            case FIRESTORM -> {
                // four rising spiral ribbons widening upward
                VertexConsumer buf = src.getBuffer(FxGeometry.glow());
                // The loop index sets a quarter-turn phase offset, spacing the four spirals evenly
                // around the column.
                for (int col = 0; col < 4; col++) {
                    final int SEG = 18;
                    Vec3[] pts = new Vec3[SEG + 1];
                    float[] w = new float[SEG + 1];
                    int[] c = new int[SEG + 1];
                    for (int i = 0; i <= SEG; i++) {
                        double f = (double) i / SEG;
                        // Each spiral turns 4 radians from bottom to top and rotates as the effect
                        // ages.
                        double ang = t * 0.25 + col * Math.PI / 2 + f * 4;
                        // Radius widens from 30% of fx.size at the base to the full size at the
                        // top, which is 3.2 blocks up.
                        double rad = fx.size * (0.3 + 0.7 * f);
                        pts[i] = rel(fx.origin.add(Math.cos(ang) * rad, f * 3.2, Math.sin(ang) * rad), cam);
                        w[i] = 0.5f;
                        // Colour fades toward the top to half strength and fades overall with 1 −
                        // p², slowly at first and faster near the end.
                        c[i] = FxGeometry.scaled(fx.color, 0.6f * (1f - (float) f * 0.5f) * (1f - p * p));
                    }
                    FxGeometry.ribbon(buf, pe, pts, w, c, t * 0.1f);
                }
            }
            // A flat disc of fx.size radius 0.1 above the origin, drawn in the dark pass.
            case DARKFOG, SANDSTORM -> {
                Vec3 c = rel(fx.origin.add(0, 0.1, 0), cam);
                Vec3 n = new Vec3(0, 1, 0);
                // DARKFOG starts at alpha 90 and SANDSTORM at 70, both falling linearly to zero
                // with p.
                int col = fx.spell == SpellDefinition.DARKFOG ? FxGeometry.argb((int) (90 * (1 - p)), 0x050508)
                        : FxGeometry.argb((int) (70 * (1 - p)), 0x8A6A40);
                // The edge colour keeps the same RGB at zero alpha, so the disc fades out at its
                // rim.
                FxGeometry.disc(src.getBuffer(FxGeometry.dark()), pe, c, n, fx.size, col, FxGeometry.argb(0, col), t * 0.05f, 3);
            }
            default -> { }
        }
    }

    /** STORMSHIELD / OVERSLAM dome around the caster, drawn with the Honorguard shell. */
    private static void shell(SpellFxClient.Fx fx, MultiBufferSource src, PoseStack pose, Vec3 cam, float pt, float t, float p) {
        // Without a source entity there is nothing to surround, so nothing is drawn.
        Entity user = fx.source;
        if (user == null) return;
        Vec3 anchor = FxGeometry.center(user, pt);
        // Assembly over the first 4 ticks and fade over the last 5, shorter than the OVERSHIELD
        // field dome.
        float asm = Mth.clamp(t / 4f, 0, 1);
        float vanish = Mth.clamp((fx.ticks - t) / 5f, 0, 1);
        HonorguardRenderer.Shell s = new HonorguardRenderer.Shell();
        s.style = fx.spell == SpellDefinition.STORMSHIELD ? HonorguardRenderer.STORMSHIELD : HonorguardRenderer.OVERSLAM;
        // Radii start at half size; STORMSHIELD is taller (1.15 times the horizontal radius) and
        // OVERSLAM flatter (0.9).
        s.rh = fx.size * Mth.lerp(asm, 0.5f, 1f);
        s.rv = fx.size * (fx.spell == SpellDefinition.STORMSHIELD ? 1.15f : 0.9f) * Mth.lerp(asm, 0.5f, 1f);
        s.cy = 0f;
        Vec3 offset = Vec3.ZERO;
        // OVERSLAM with a living user moves the dome 0.7 blocks ahead along the horizontal part of
        // where the user looks.
        if (fx.spell == SpellDefinition.OVERSLAM && user instanceof LivingEntity le) {
            Vec3 look = le.getViewVector(pt);
            offset = new Vec3(look.x, 0, look.z).normalize().scale(0.7); // shifted forward along the view
        }
        // The camera offset and the translation below both use this shifted centre, so they must
        // stay in step.
        Vec3 shellCenter = anchor.add(offset);
        s.camX = (float) (cam.x - shellCenter.x);
        s.camY = (float) (cam.y - shellCenter.y);
        s.camZ = (float) (cam.z - shellCenter.z);
        // Uses the same clock-plus-partial-tick time base as the field dome.
        s.t = SpellFxClient.clock() + pt;
        s.baseMul = asm;
        s.fading = vanish < 1f;
        s.fadeP = 1f - vanish;
        // hidden for the caster in first person
        if (user == Minecraft.getInstance().player && Minecraft.getInstance().options.getCameraType().isFirstPerson()) return;
        // Runs only when the local player is not the caster in first person; the pose is
        // translated to the shell's centre and restored afterwards.
        pose.pushPose();
        pose.translate(shellCenter.x - cam.x, shellCenter.y - cam.y, shellCenter.z - cam.z);
        HonorguardRenderer.drawShell(pose, src, s);
        pose.popPose();
    }

    /** Curved thread from the caster's hand to the target. */
    private static void tether(SpellFxClient.Fx fx, VertexConsumer buf, PoseStack.Pose pe, Vec3 cam,
                               float pt, float t, float p) {
        // Starts at a living source's hand, at the centre of any other source entity, or else at
        // the fixed origin.
        Vec3 o = fx.source instanceof LivingEntity le ? FxGeometry.hand(le, pt)
                : fx.source != null ? FxGeometry.center(fx.source, pt) : fx.origin;
        // With no target entity, fx.dir is used as the far end's world position.
        Vec3 tgt = fx.target != null ? FxGeometry.center(fx.target, pt) : fx.dir;
        double len = o.distanceTo(tgt);
        // Ends closer than 0.05 apart produce no thread.
        if (len < 0.05) return;
        boolean spider = fx.spell == SpellDefinition.SPIDERTOUCH;
        boolean rope = fx.spell == SpellDefinition.ROPETRICK;
        boolean sorrow = fx.spell == SpellDefinition.SORROWBOND;
        // Any spell other than the three named ones gets the pulsing dashed brightness.
        boolean dashed = !spider && !rope && !sorrow;
        // spider silk and rope sag; other tethers stay straight
        Vec3 mid = o.lerp(tgt, 0.5);
        // Sag grows with length and is capped at 1.5: a 10-block thread sags 1.2, a 20-block one
        // sags 1.5.
        double sag = spider || rope ? Math.min(1.5, len * 0.12) : 0;
        // The control point sits below the midpoint, pulling the curve down; with no sag it lies
        // on the line and the thread stays straight.
        Vec3 ctrl = mid.add(0, -sag, 0);
        final int SEG = 20;
        // Fades in over the first 3 ticks and out over the last 6.
        float life = Mth.clamp(t / 3f, 0, 1) * Mth.clamp((fx.ticks - t) / 6f, 0, 1);
        Vec3[] pts = new Vec3[SEG + 1];
        float[] w = new float[SEG + 1];
        int[] c = new int[SEG + 1];
        for (int i = 0; i <= SEG; i++) {
            double f = (double) i / SEG;
            // Each point is taken from a curve through the start, the control point and the
            // target, at fraction f.
            Vec3 point = FxGeometry.bezier(o, ctrl, tgt, f);
            if (sorrow) {
                // gap in the middle widens as the effect ages
                double gap = Math.max(0, p - 0.25) * 1.2;
                // Points inside the gap still get a position but zero width and colour, so the
                // arrays stay full. At p = 0.75 the gap is 0.6, hiding points with f between 0.2
                // and 0.8.
                if (Math.abs(f - 0.5) < gap * 0.5) { c[i] = 0; pts[i] = rel(point, cam); w[i] = 0; continue; }
            }
            pts[i] = rel(point, cam);
            // Spider silk and rope have fixed widths; other tethers scale with fx.size.
            w[i] = spider ? 0.05f : rope ? 0.09f : 0.16f * fx.size;
            // The dashed brightness swings between 0.1 and 1.0 along the thread and drifts with
            // age.
            float seam = dashed ? (0.55f + 0.45f * (float) Math.sin(f * 18 - t * 0.8)) : 1f;
            // Rope uses a fixed tan colour instead of the spell colour.
            c[i] = FxGeometry.scaled(rope ? 0xC8A050 : fx.color, life * seam * (spider ? 0.95f : 0.8f));
        }
        // The ribbon is drawn once for the whole thread; points hidden by the gap show as
        // invisible segments.
        FxGeometry.ribbon(buf, pe, pts, w, c, -t * 0.2f);
        // spider: legs from the thread's end around the target
        if (spider && fx.target != null) {
            // The legs and ring are built around the target's current centre, while each leg
            // starts at the thread's end.
            Vec3 tc = FxGeometry.center(fx.target, pt);
            // The leg radius grows with the target's width, plus 0.1 so small targets still get
            // visible legs.
            double r = fx.target.getBbWidth() * 0.7 + 0.1;
            double h = fx.target.getBbHeight() * 0.5;
            // Six legs spaced 60 degrees apart and turned by 0.3 radians.
            for (int i = 0; i < 6; i++) {
                double ang = i * Math.PI / 3 + 0.3;
                // The (i % 3 − 1) term cycles −1, 0, 1, so feet alternate low, level and high
                // around the target.
                Vec3 foot = tc.add(Math.cos(ang) * r, (i % 3 - 1) * h * 0.7, Math.sin(ang) * r);
                FxGeometry.line(buf, pe, rel(tgt, cam), rel(foot, cam),
                        0.03f, FxGeometry.scaled(fx.color, 0.8f * life), 3, 0f);
            }
            // A thin ring at the leg radius, level with the target's centre.
            FxGeometry.ring(buf, pe, rel(tc, cam), new Vec3(0, 1, 0), r, 0.03,
                    FxGeometry.scaled(fx.color, 0.7f * life), 20);
        }
    }

    // Shard pillar textured with stone; the type-18 variant rises sooner, smaller and out of coarse dirt.
    private static void pillar(Minecraft mc, SpellFxClient.Fx fx, MultiBufferSource src, PoseStack.Pose pe,
                               Vec3 cam, float t, float p) {
        // RIDGE uses dirt, four shards and a thinner ring; PILLAR uses stone and six shards.
        boolean ascent = fx.type == SpellFx.RIDGE;
        // RIDGE rises over its first 3 ticks; PILLAR waits 4 ticks and then rises over 3.
        float rise = ascent ? Mth.clamp(t / 3f, 0, 1) : Mth.clamp((t - 4f) / 3f, 0, 1);
        // Both sink back over the last 6 ticks; vis is the product, so height is zero at either
        // end.
        float fall = Mth.clamp((fx.ticks - t) / 6f, 0, 1);
        float vis = rise * fall;
        // Light is sampled half a block above the origin so the textured shards match the world's
        // lighting rather than glowing.
        int packed = LevelRenderer.getLightColor(mc.level, BlockPos.containing(fx.origin.add(0, 0.5, 0)));
        ResourceLocation tex = ascent ? DIRT : STONE;
        // Shards use the cutout texture type flushed by name in onRenderStage.
        VertexConsumer stone = src.getBuffer(RenderType.entityCutoutNoCull(tex));
        Vec3 c = rel(fx.origin, cam);
        // The effect's seed chooses the shard layout, so the layout stays the same from frame to
        // frame.
        long s = fx.seed;
        int shards = ascent ? 4 : 6;
        for (int i = 0; i < shards; i++) {
            // Each shard's angle steps by 2.4 radians from a start taken from the seed's low three
            // bits.
            double ang = (i * 2.4 + (s & 7)) % (Math.PI * 2);
            // The first shard stands at the centre; the others sit 0.25 to 0.7 out, by two seed
            // bits each.
            double dist = i == 0 ? 0 : 0.25 + 0.15 * ((s >> i) & 3);
            // PILLAR's centre shard is 2.6 tall and the others 1.1 to 2.3; RIDGE shards are 0.7 to
            // 0.97. All are scaled by fx.size and vis.
            double height = (ascent ? (0.7 + 0.3 * ((s >> (i + 3)) & 3) * 0.3) : (i == 0 ? 2.6 : 1.1 + 0.4 * ((s >> (i + 2)) & 3)))
                       * fx.size * vis;
            // Shards too short to see are skipped, which also covers the time before a PILLAR
            // starts rising.
            if (height < 0.02) continue;
            // The base is sunk 0.3 below the origin so shards appear to come out of the ground.
            Vec3 base = c.add(Math.cos(ang) * dist, -0.3, Math.sin(ang) * dist);
            // The tip leans outward by 40% of the shard's distance, so the outer shards splay away
            // from the centre.
            Vec3 tip = base.add(Math.cos(ang) * dist * 0.4, height, Math.sin(ang) * dist * 0.4);
            // The colour is opaque white so the texture shows unchanged; the centre shard is
            // thicker.
            FxGeometry.shard(stone, pe, base, tip, (i == 0 ? 0.32 : 0.2) * fx.size, 0xFFFFFFFF, packed);
        }
        // glowing ring at the base
        if (!ascent) {
            // The PILLAR ring widens from 0.5 to 0.9 as the shards rise and fades with fall.
            FxGeometry.ring(src.getBuffer(FxGeometry.glow()), pe, c.add(0, 0.04, 0), new Vec3(0, 1, 0),
                    0.5 + 0.4 * vis, 0.12, FxGeometry.scaled(fx.color, 0.8f * fall), 28);
        } else {
            // thinner ring for the dirt variant
            FxGeometry.ring(src.getBuffer(FxGeometry.glow()), pe, c.add(0, 0.04, 0), new Vec3(0, 1, 0),
                    0.6 * vis + 0.2, 0.08, FxGeometry.scaled(fx.color, 0.6f * fall), 20);
        }
    }

    // Curved plate of quads in front of the caster, following the view direction.
    private static void plate(SpellFxClient.Fx fx, VertexConsumer buf, PoseStack.Pose pe, Vec3 cam,
                              float pt, float t, float p) {
        // Only a living source has a view direction, so the plate is skipped for any other source.
        if (!(fx.source instanceof LivingEntity le)) return;
        // Opens over the first 4 ticks and closes over the last 5, scaling both height and
        // brightness.
        float open = Mth.clamp(t / 4f, 0, 1) * Mth.clamp((fx.ticks - t) / 5f, 0, 1);
        Vec3 c = FxGeometry.center(le, pt).add(0, 0.1, 0);
        Vec3 look = le.getViewVector(pt);
        // The plate keeps level with the caster's facing, ignoring pitch.
        Vec3 fwd = new Vec3(look.x, 0, look.z).normalize();
        Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
        // Cells lie on an arc 1.4 blocks from the caster's centre, spanning 62 degrees either side
        // of forward.
        double forward = 1.4, halfAng = Math.toRadians(62), halfH = 1.2 * open;
        final int N = 10;
        final int STACK = 4;
        // ten columns by four rows; the border cells are brighter
        for (int i = 0; i < N; i++) {
            // Each cell is one quad between two neighbouring angles and two neighbouring heights.
            for (int s = 0; s < STACK; s++) {
                double a0 = -halfAng + (2 * halfAng) * i / N;
                double a1 = -halfAng + (2 * halfAng) * (i + 1) / N;
                // Rows split the plate's full height, from −halfH to +halfH, into four bands.
                double y0 = -halfH + 2 * halfH * s / STACK;
                double y1 = -halfH + 2 * halfH * (s + 1) / STACK;
                // Points on the arc at each column edge, 1.4 blocks from the caster.
                Vec3 d0 = fwd.scale(Math.cos(a0)).add(side.scale(Math.sin(a0))).scale(forward);
                Vec3 d1 = fwd.scale(Math.cos(a1)).add(side.scale(Math.sin(a1))).scale(forward);
                // Cells on the outer columns or rows get full strength; inner cells get 45%.
                float sh = (i == 0 || i == N - 1 || s == 0 || s == STACK - 1) ? 1f : 0.45f;
                // Each cell flickers between 0.7 and 1.0 with its own phase, taken from its row
                // and column.
                float flick = 0.85f + 0.15f * (float) Math.sin(t * 0.3 + i + s);
                // UVs map the whole grid once onto 0 to 1 in both directions.
                FxGeometry.quad(buf, pe,
                        rel(c.add(d0).add(0, y0, 0), cam), rel(c.add(d1).add(0, y0, 0), cam),
                        rel(c.add(d1).add(0, y1, 0), cam), rel(c.add(d0).add(0, y1, 0), cam),
                        FxGeometry.scaled(fx.color, sh * flick * 0.55f * open),
                        (float) i / N, (float) (i + 1) / N, (float) s / STACK, (float) (s + 1) / STACK, FxGeometry.FULL_BRIGHT);
            }
        }
    }

    // Jaw of glowing lines and teeth in front of the caster, around a dark throat.
    private static void maw(SpellFxClient.Fx fx, MultiBufferSource src, VertexConsumer glow, PoseStack.Pose pe, Vec3 cam,
                            float pt, float t, float p) {
        // Needs a living source for its position and view direction.
        if (!(fx.source instanceof LivingEntity le)) return;
        // Opens over the first 4 ticks and closes over the last 4.
        float open = Mth.clamp(t / 4f, 0, 1) * Mth.clamp((fx.ticks - t) / 4f, 0, 1);
        // The jaw is centred a bit above the caster's middle, at 35% of its height above centre.
        Vec3 c = FxGeometry.center(le, pt).add(0, le.getBbHeight() * 0.35, 0);
        Vec3 look = le.getViewVector(pt);
        // The throat is 1.9 blocks ahead along the full view direction, pitch included.
        Vec3 throat = c.add(look.scale(1.9));
        // Sideways axis from the look and world up; looking straight up or down makes it near
        // zero, so x is used instead.
        Vec3 side = look.cross(new Vec3(0, 1, 0));
        if (side.lengthSqr() < 1e-4) side = new Vec3(1, 0, 0);
        side = side.normalize();
        // up completes a frame at right angles to look and side, so the jaw tilts with the
        // caster's view.
        Vec3 up = side.cross(look).normalize();
        // The gap between jaws pulses between 0.45 and 0.7, scaled by the opening.
        double gape = (0.45 + 0.25 * Math.abs(Math.sin(t * 0.35))) * open;
        // width sets both the sideways reach of the lips and the throat's size.
        double width = 0.95 * open;
        // dark throat
        FxGeometry.disc(src.getBuffer(FxGeometry.dark()), pe, rel(throat.add(look.scale(0.15)), cam),
                look.scale(-1), width * 0.8, FxGeometry.argb((int) (200 * open), 0x041208),
                FxGeometry.argb((int) (60 * open), 0x0C3018), t * 0.1f, 3);
        // upper and lower jaw
        for (int sgn = -1; sgn <= 1; sgn += 2) {
            // sgn −1 builds the lower jaw and +1 the upper; each jaw has 11 lip points.
            final int TEETH = 10;
            Vec3 lastTooth = null;
            // Each jaw's line starts from null, so the first point only becomes the next segment's
            // start.
            for (int i = 0; i <= TEETH; i++) {
                double f = (double) i / TEETH;
                // curve from one side to the other through the throat
                double ang = -Math.PI / 2 + Math.PI * f;
                // Sine moves the lip from one side to the other; the cosine term pushes the centre
                // 0.45·width further from the other jaw, so each lip arches outward.
                Vec3 lip = throat.add(side.scale(Math.sin(ang) * width))
                        .add(up.scale(sgn * (gape * 0.7 + Math.cos(ang) * width * 0.45)));
                // Ten segments join the eleven points; teeth hang at even points from 2 to 10,
                // five per jaw.
                if (lastTooth != null) {
                    FxGeometry.line(glow, pe, rel(lastTooth, cam), rel(lip, cam),
                            0.12f, FxGeometry.scaled(fx.color, 0.9f * open), 1, 0f);
                    // every other segment ends in a tooth
                    if (i % 2 == 0) {
                        // Each tooth points 0.28 toward the opposite jaw and slightly back toward
                        // the caster.
                        Vec3 iv = lip.add(up.scale(-sgn * 0.28)).add(look.scale(-0.05));
                        FxGeometry.shard(glow, pe, rel(lip, cam), rel(iv, cam), 0.05,
                                FxGeometry.scaled(0xE8FFE0, open), FxGeometry.FULL_BRIGHT);
                    }
                }
                // The current point becomes the start of the next segment.
                lastTooth = lip;
            }
        }
    }

    // ---------------- screen vignette (GUI) ----------------

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post e) {
        // Draws after the GUI only while the vignette has not expired; a negative end time means
        // no vignette.
        if (SpellFxClient.vignetteUntil < 0 || SpellFxClient.clock() >= SpellFxClient.vignetteUntil) return;
        Minecraft mc = Minecraft.getInstance();
        // Remaining ticks over 10, so the vignette stays full until its last 10 ticks; with 5
        // ticks left it is at half strength.
        float life = (SpellFxClient.vignetteUntil - SpellFxClient.clock()) / 10f;
        // A slow pulse between 0.5 and 1.0 of the alpha.
        float breathe = 0.75f + 0.25f * (float) Math.sin(SpellFxClient.clock() * 0.6);
        // Peak alpha is 150, scaled by remaining life, the pulse and the vignette's strength.
        int alpha = (int) (150 * Math.min(1f, life) * breathe * SpellFxClient.vignetteStrength);
        // Only the RGB part is kept; alpha comes from the computation above.
        int rgb = SpellFxClient.vignetteColor & 0x00FFFFFF;
        int w = mc.getWindow().getGuiScaledWidth();
        int h = mc.getWindow().getGuiScaledHeight();
        // Each band is a quarter of the screen height, but at least 20 scaled pixels.
        int band = Math.max(20, h / 4);
        GuiGraphics g = e.getGuiGraphics();
        // tinted bands at top and bottom, fading toward the middle
        int col = FxGeometry.argb(alpha, FxGeometry.lerpColor(0xFF000000 | rgb, 0xFF000000, 0.55f) & 0x00FFFFFF);
        // The same RGB at zero alpha, so each gradient fades from the edge to nothing toward the
        // middle.
        int clear = FxGeometry.argb(0, rgb);
        // Top band goes from tinted at the edge to clear; the bottom band reverses the order so
        // both fade inward.
        g.fillGradient(0, 0, w, band, col, clear);
        // The band colour is the vignette colour pulled 55% toward black before the computed alpha
        // is applied.
        g.fillGradient(0, h - band, w, h, clear, col);
        // TERRORSIGHT: dark shape flickering at a moving position
        if (SpellFxClient.vignetteColor == SpellDefinition.TERRORSIGHT.auraColor() && (SpellFxClient.clock() / 7) % 3 == 0) {
            // The shape's x position jumps by 37 per tick and wraps within the screen width minus
            // 40; the max keeps the modulus positive on very narrow windows.
            int gx = (int) ((SpellFxClient.clock() * 37L) % Math.max(1, w - 40));
            // A 14-by-46 body starting a third of the way down, at half the band alpha.
            g.fill(gx, h / 3, gx + 14, h / 3 + 46, FxGeometry.argb(alpha / 2, 0));
            // A narrower 8-by-12 block sits directly above the body as a head.
            g.fill(gx + 3, h / 3 - 12, gx + 11, h / 3, FxGeometry.argb(alpha / 2, 0));
        }
    }
}
