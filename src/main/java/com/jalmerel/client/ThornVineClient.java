package com.jalmerel.client;

import com.jalmerel.network.ThornVinePayload;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.canon.ThornmentVines;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Client-side state and rendering of Thornment's vines, driven by {@link ThornVinePayload}.
 * Each vine extends from the Titan's hand, holds, then retracts; mode 3 coils around its target.
 */
@EventBusSubscriber(modid = "huntik", value = Dist.CLIENT)
public final class ThornVineClient {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("huntik", "textures/entity/titan/thornment.png");
    private static final List<Vine> VINES = new ArrayList<>();

    private static final int RETRACT_TICKS = 6;
    private static final int ENTANGLE_RETRACT_TICKS = 9;

    private ThornVineClient() {}

    /** Spawn or update a vine from a payload. */
    public static void start(ThornVinePayload p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        long now = mc.level.getGameTime();

        // Mode -1 ends the hold now but keeps the vine, so it still retracts over the normal
        // retract ticks; min() means a release never lengthens an earlier end.
        if (p.mode() == -1) { // release the entanglement
            for (Vine v : VINES) {
                if (v.titan == p.titan() && v.mode == ThornmentVines.ENTANGLE && v.target == p.target()) v.holdUntil = Math.min(v.holdUntil, now);
            }
            return;
        }
        if (p.mode() == ThornmentVines.ENTANGLE) { // re-trigger extends the existing entangle instead of stacking
            for (Vine v : VINES) {
                // Only an entangle started under 20 ticks ago is reused; an older one is left to
                // finish and a new vine is added beside it.
                if (v.titan == p.titan() && v.mode == ThornmentVines.ENTANGLE && now - v.start < 20) {
                    v.target = p.target();
                    // max() keeps a re-trigger from cutting short a hold that already runs later.
                    v.holdUntil = Math.max(v.holdUntil, now + p.hold());
                    return;
                }
            }
        }
        // The list is capped at 32 vines; a payload arriving while it is full is dropped, not
        // queued, and the cap also bounds per-frame draw cost.
        if (VINES.size() < 32) VINES.add(new Vine(p, now));
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        ClientLevel level = Minecraft.getInstance().level;
        // Leaving a world drops every vine, so ids from the old level are never looked up in a new
        // one.
        if (level == null) { VINES.clear(); return; }
        long now = level.getGameTime();
        var it = VINES.iterator();
        while (it.hasNext()) {
            Vine v = it.next();
            Entity e = level.getEntity(v.titan);
            // The extra tick lets the last retract frame, where progress reaches zero, still be
            // drawn before removal; a vanished Titan removes its vines at once.
            if (e == null || e.isRemoved() || now > v.holdUntil + v.retract() + 1) it.remove();
        }
    }

    /** One vine: its owner, mode, target, end point and timing. */
    private static final class Vine {
        final int titan, mode, side;
        int target; // looked up by id each frame
        final Vec3 end;
        final long start;
        long holdUntil;
        final int extend;

        Vine(ThornVinePayload p, long start) {
            this.titan = p.titan();
            this.mode = p.mode();
            this.target = p.target();
            this.side = p.side();
            this.end = new Vec3(p.x(), p.y(), p.z());
            this.start = start;
            this.extend = ThornmentVines.extendTicks(p.mode());
            // holdUntil counts from the start and includes the extension, so hold is how long the
            // vine stays fully out after reaching its end.
            this.holdUntil = start + extend + p.hold();
        }

        int retract() { return mode == ThornmentVines.ENTANGLE ? ENTANGLE_RETRACT_TICKS : RETRACT_TICKS; }
    }

    /** Draws the vines after entities have been rendered. */
    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || VINES.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        // Time is game time plus the partial tick so extension and retraction animate smoothly
        // between ticks.
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        MultiBufferSource.BufferSource bufs = mc.renderBuffers().bufferSource();
        // One buffer for the whole pass; every vertex is already camera-relative, so the pose
        // stack is pushed only to keep its state balanced.
        VertexConsumer buffer = bufs.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));

        PoseStack poseStack = event.getPoseStack();
        poseStack.pushPose();
        PoseStack.Pose pose = poseStack.last();
        double time = level.getGameTime() + pt;
        for (Vine v : VINES) {
            Entity e = level.getEntity(v.titan);
            // Vines whose Titan is not a living entity on this client are skipped for the frame
            // but kept in the list.
            if (e instanceof LivingEntity le) draw(buffer, pose, level, v, le, time, pt, cam);
        }
        poseStack.popPose();
        // Flushing here draws the vines in this stage instead of waiting for a later batch flush.
        bufs.endBatch(RenderType.entityCutoutNoCull(TEXTURE));
    }

    private static void draw(VertexConsumer out, PoseStack.Pose pose, ClientLevel level, Vine v,
                              LivingEntity titan, double time, float pt, Vec3 cam) {
        double elapsed = time - v.start;
        double hold = v.holdUntil - v.start;
        double progress;
        // progress eases out during extension, stays 1 while held, then eases in back to 0; with
        // extend 4 and elapsed 2, easeOut(0.5) = 0.75.
        if (elapsed < v.extend) progress = easeOut(elapsed / v.extend);
        else if (elapsed < hold) progress = 1.0;
        else progress = 1.0 - easeIn((elapsed - hold) / v.retract());
        // Near-zero progress would give zero-length strands, so the vine is skipped entirely.
        if (progress <= 0.001) return;

        double scale = TitanDefinition.THORNMENT.renderScale() / 16.0;
        // Hand pose timed so the end of the extension lines up with the hit tick.
        float swingAge = (float) (ThornmentVines.hitTick(v.mode) - v.extend + elapsed);
        Vec3 start = ThornmentVines.hand(titan, v.side, v.mode, swingAge, pt);
        Vec3 cur = v.end;
        // A negative target id means no target; a dead or missing target falls back to the fixed
        // end point.
        LivingEntity live = v.target >= 0 && level.getEntity(v.target) instanceof LivingEntity le && le.isAlive() ? le : null;
        // Modes 3 and 5 follow the live target once fully extended.
        if ((v.mode == ThornmentVines.ENTANGLE || v.mode == ThornmentVines.PULL) && elapsed >= v.extend && live != null) {
            cur = lerpPos(live, pt).add(0, v.mode == ThornmentVines.ENTANGLE ? live.getBbHeight() * 0.45 : live.getBbHeight() * 0.55, 0);
        }
        // Mode 3 uses three strands, all others two.
        int strands = v.mode == ThornmentVines.ENTANGLE ? 3 : 2;
        double extent = Math.min(1.0, elapsed / v.extend);
        // Light is sampled once at the midpoint between hand and end and used for every strand.
        int light = LevelRenderer.getLightColor(level, BlockPos.containing(start.add(cur).scale(0.5)));
        for (int strand = 0; strand < strands; strand++) {
            List<Vec3> path = path(v, strand, strands, start, cur, live, extent, elapsed, pt);
            double length = length(path) * progress;
            drawStrand(out, pose, path, length, strand, scale, light, cam, elapsed);
        }
    }

    /**
     * One strand's path from the hand to the end point: a quadratic curve whose control point depends on the
     * mode, with a helical twist around it, plus a coil around the target for mode 3.
     */
    private static List<Vec3> path(Vine v, int strand, int strands, Vec3 start, Vec3 end, @Nullable LivingEntity live,
                                    double extent, double elapsed, float pt) {
        Vec3 delta = end.subtract(start);
        // Span is floored at 0.5 so a hand almost on the end point does not divide by near zero or
        // build a degenerate frame.
        double span = Math.max(0.5, delta.length());
        Vec3 heading = delta.scale(1.0 / span);
        Vec3 rightHint = heading.cross(new Vec3(0, 1, 0));
        // When the vine points straight up or down the cross product vanishes, so world X is used
        // as the right axis.
        Vec3 right = rightHint.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : rightHint.normalize();
        Vec3 up = right.cross(heading).normalize();
        // Twist radius grows with the strand count.
        double rope = 0.012 + 0.02 * (strands - 1);

        Vec3 tip = end;
        Vec3 handle;
        switch (v.mode) {
            case ThornmentVines.WHIP -> handle = start.add(end).scale(0.5) // wide sideways arc that straightens as it extends
                    .add(right.scale(span * 0.35 * (1.0 - extent) * v.side)).add(up.scale(span * 0.25 * (1.0 - extent) + 0.15));
            case ThornmentVines.SLICE -> { // tip swings across the end point from one side to the other
                // Recoil runs 0 to 1 from tick 1 to extend + 4; with extend 4 the tip is at +1.6
                // at tick 1 and -1.6 by tick 9, mirrored by side.
                double recoil = Mth.clamp((elapsed - 1.0) / (v.extend + 3.0), 0.0, 1.0);
                tip = end.add(right.scale(Mth.lerp(recoil, 1.6, -1.6) * v.side));
                handle = start.add(tip).scale(0.5).add(right.scale(span * 0.20 * v.side)).add(up.scale(0.20));
            }
            case ThornmentVines.STAB -> handle = start.add(end).scale(0.5); // straight line
            case ThornmentVines.TRIP -> { // tip swings across the end point while the curve dips below both ends
                double swing = Mth.clamp((elapsed - 1.0) / (v.extend + 2.0), 0.0, 1.0);
                tip = end.add(right.scale(Mth.lerp(swing, 0.9, -0.9) * v.side));
                Vec3 mid = start.add(tip).scale(0.5);
                // The handle sits 0.2 below the lower end, so the curve always sags beneath both
                // ends.
                handle = new Vec3(mid.x, Math.min(start.y, tip.y) - 0.20, mid.z);
            }
            default -> handle = start.add(end).scale(0.5) // gentle arc that straightens as it extends
                    .add(up.scale(span * 0.18 * (1.0 - extent) + 0.05)).add(right.scale(span * 0.15 * (1.0 - extent) * v.side));
        }

        // About five samples per block, kept between 12 and 60; a 4-block span gives 20.
        int n = Mth.clamp((int) (span * 5.0), 12, 60);
        List<Vec3> points = new ArrayList<>(n + 1);
        // Strands are evenly spaced around the twist: two at 0 and pi, three at 0, 2pi/3, 4pi/3.
        double phase = strand * Math.PI * 2.0 / strands;
        for (int i = 0; i <= n; i++) {
            double f = (double) i / n;
            double a = phase + f * span * 3.2;
            // the twist fades in over the first sixth of the strand
            double decay = Math.min(1.0, f * 6.0);
            points.add(bezier(start, handle, tip, f).add(right.scale(Math.cos(a) * rope * decay))
                    .add(up.scale(Math.sin(a) * rope * decay)));
        }
        // Once fully extended, a mode 3 vine coils around its target.
        if (v.mode == ThornmentVines.ENTANGLE && live != null && extent >= 1.0) {
            // The coil starts at the strand's last point so the taut part and the coil join
            // without a gap.
            points.addAll(coil(live, strand, strands, points.get(points.size() - 1), elapsed - v.extend, pt));
        }
        return points;
    }

    /** Helix around the target's body, starting from the strand's end point. */
    private static List<Vec3> coil(LivingEntity target, int strand, int strands, Vec3 tautEnd, double e, float pt) {
        List<Vec3> out = new ArrayList<>();
        Vec3 feet = lerpPos(target, pt);
        double bw = target.getBbWidth(), bh = target.getBbHeight();
        // Large targets get a narrower, lower coil with fewer turns.
        boolean big = bh > 9 || bw > 4.5;
        double bodyRadius = big ? Math.min(bw * 0.5, 1.3) : bw * 0.5;
        double radius = bodyRadius + 0.07;
        // At e = 0 the radius is 1.35 times normal, falling linearly to 1.0 at e = 6 and staying
        // there.
        double squeeze = 1.0 + 0.35 * Math.max(0.0, 1.0 - e / 6.0); // starts loose, tightens over six ticks
        double startH = big ? bh * 0.05 : bh * 0.20, endH = big ? Math.min(1.8, bh * 0.2) : bh * 0.75;
        // Starting angle faces the incoming strand, then each strand is offset by 0.6 radians.
        double spin = Math.atan2(tautEnd.z - feet.z, tautEnd.x - feet.x) + strand * 0.6;
        double turns = big ? 1.4 : 2.4;
        // Strands are offset vertically around the centre so they don't overlap.
        double yLift = (strand - (strands - 1) * 0.5) * bh * 0.05;
        int n = 48;
        // i starts at 1 because point 0 would duplicate the taut end already in the path.
        for (int i = 1; i <= n; i++) {
            double f = (double) i / n;
            // Alternate strands wind in opposite directions.
            double ang = spin + f * turns * Math.PI * 2.0 * (strand % 2 == 0 ? 1 : -1);
            // blend from the strand's end height onto the coil over the first 15%
            double y = Mth.lerp(Math.min(1.0, f / 0.15), tautEnd.y - feet.y, Mth.lerp(f, startH, endH) + yLift);
            out.add(feet.add(Math.cos(ang) * radius * squeeze, y, Math.sin(ang) * radius * squeeze));
        }
        return out;
    }

    /** Body stems (length at least 1.5) of every chain in order; strands cycle through these. */
    private static final int[] BODY = bodyStems();

    private static int[] bodyStems() {
        List<Integer> s = new ArrayList<>();
        for (int[] chain : ThornVineShape.CHAINS) {
            for (int id : chain) if (ThornVineShape.STEMS[id][0] >= 1.5f) s.add(id);
        }
        return s.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Lays a strand along its path: body stems cycle until the length left after the thin stems is used
     * (the last one clipped to fit), then the thin stems follow, dropped or shortened from the first one
     * when the strand is shorter than they are.
     */
    private static void drawStrand(VertexConsumer out, PoseStack.Pose pose, List<Vec3> path, double length,
                                    int strand, double scale, int light, Vec3 cam, double elapsed) {
        int[] chain = ThornVineShape.CHAINS[strand % ThornVineShape.CHAINS.length];
        // Thin stems (< 1.5) go at the end of the strand.
        List<Integer> thinSegs = new ArrayList<>();
        for (int seg : chain) if (ThornVineShape.STEMS[seg][0] < 1.5f) thinSegs.add(seg);
        double thinTotal = 0;
        for (int s : thinSegs) thinTotal += ThornVineShape.STEMS[s][0] * scale;

        List<Integer> drawStems = new ArrayList<>();
        List<Double> drawLens = new ArrayList<>();
        // Body stems get only what is left after the thin stems; a strand shorter than the thin
        // stems gets no body at all.
        double bodyBudget = Math.max(0, length - thinTotal);
        double used = 0;
        // Each strand starts five body stems further round the cycle so strands look different;
        // floorMod keeps the index in range.
        int bodyIndex = strand * 5;
        // The small tolerance stops a rounding remainder from adding a near-zero extra stem.
        while (used < bodyBudget - 1.0E-4) {
            int seg = BODY[Math.floorMod(bodyIndex++, BODY.length)];
            double len = ThornVineShape.STEMS[seg][0] * scale;
            double actual = Math.min(len, bodyBudget - used);
            drawStems.add(seg);
            drawLens.add(actual);
            used += actual;
        }
        // Length by which the thin stems don't fit, taken off from the first thin stem on.
        double trim = Math.max(0, thinTotal - length);
        for (int s : thinSegs) {
            double full = ThornVineShape.STEMS[s][0] * scale;
            if (trim >= full) {
                trim -= full;
                continue;
            }
            drawStems.add(s);
            drawLens.add(full - trim);
            trim = 0;
        }

        Walker walker = new Walker(path);
        double t = 0;
        // Thorns sway around the stem over time.
        float sway = (float) Math.sin(elapsed * 0.6 + strand) * 4.0f;

        for (int s = 0; s < drawStems.size(); s++) {
            int seg = drawStems.get(s);
            double len = drawLens.get(s);
            Vec3 a = walker.at(t);
            Vec3 b = walker.at(t + len);
            t += len;
            // A stem squashed to a point has no direction to normalize, so it is skipped.
            if (a.distanceToSqr(b) < 1.0E-10) continue;
            float[] stem = ThornVineShape.STEMS[seg];
            Vec3 dir = b.subtract(a).normalize();
            // Stem box.
            box(out, pose, a.subtract(cam), b.subtract(cam), dir, 0.42f * scale * 0.5, stem, 1, light);
            // Thorns on this stem: placed along it, tilted off it and turned around it.
            Vec3[] basis = frame(dir);
            for (float[] th : ThornVineShape.THORNS[seg]) {
                double tilt = Math.toRadians(th[2]);
                double azi = Math.toRadians(th[3] + sway);
                Vec3 tdir = dir.scale(Math.cos(tilt))
                        .add(basis[0].scale(Math.cos(azi) * Math.sin(tilt)))
                        .add(basis[1].scale(Math.sin(azi) * Math.sin(tilt)))
                        .normalize();
                Vec3 tbase = a.add(b.subtract(a).scale(Mth.clamp(th[1], 0f, 1f)));
                // Thorn length scales with the model like the stems; the thorn's UVs start at
                // index 4 of its row.
                Vec3 ttip = tbase.add(tdir.scale(th[0] * scale));
                double tr = 0.18f * scale;
                box(out, pose, tbase.subtract(cam), ttip.subtract(cam), tdir, tr * 0.5, th, 4, light);
            }
        }
    }

    /** A square prism from a to b with half-width radius; its UVs are read from row starting at base. */
    private static void box(VertexConsumer out, PoseStack.Pose pose, Vec3 a, Vec3 b, Vec3 dir,
                             double radius, float[] row, int base, int light) {
        Vec3[] f = frame(dir);
        Vec3 r = f[0].scale(radius), u = f[1].scale(radius);
        // Eight corners of the prism (a = tail end, b = tip).
        Vec3 a00 = a.subtract(r).subtract(u), a10 = a.add(r).subtract(u), a11 = a.add(r).add(u), a01 = a.subtract(r).add(u);
        Vec3 b00 = b.subtract(r).subtract(u), b10 = b.add(r).subtract(u), b11 = b.add(r).add(u), b01 = b.subtract(r).add(u);
        face(out, pose, a00, a10, b10, b00, f[1].scale(-1), row, base, light);   // bottom
        face(out, pose, a11, a01, b01, b11, f[1], row, base + 4, light);          // top
        face(out, pose, a10, a11, b11, b10, f[0], row, base + 8, light);          // +r
        face(out, pose, a01, a00, b00, b01, f[0].scale(-1), row, base + 12, light); // -r
        face(out, pose, b00, b10, b11, b01, dir, row, base + 16, light);          // tip cap
        face(out, pose, a01, a11, a10, a00, dir.scale(-1), row, base + 20, light); // tail cap
    }

    /** A quad whose UV rectangle (x, y, width, height) sits in row at offset o, on a 1024-pixel texture. */
    private static void face(VertexConsumer out, PoseStack.Pose pose, Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3,
                              Vec3 n, float[] row, int o, int light) {
        float w = 1024.0f;
        // v1 is the top edge and v0 the bottom, so the quad's first edge maps to the rectangle's
        // lower side.
        float u0 = row[o] / w, v1 = row[o + 1] / w, u1 = (row[o] + row[o + 2]) / w, v0 = (row[o + 1] + row[o + 3]) / w;
        vertex(out, pose, p0, u0, v0, light, n);
        vertex(out, pose, p1, u1, v0, light, n);
        vertex(out, pose, p2, u1, v1, light, n);
        vertex(out, pose, p3, u0, v1, light, n);
    }

    private static void vertex(VertexConsumer out, PoseStack.Pose pose, Vec3 pos, float u, float v, int light, Vec3 n) {
        out.addVertex(pose, (float) pos.x, (float) pos.y, (float) pos.z)
                .setColor(-1).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(pose, (float) n.x, (float) n.y, (float) n.z);
    }

    /** Two unit axes perpendicular to {@code dir} and to each other. */
    private static Vec3[] frame(Vec3 dir) {
        // Near-vertical directions switch the reference to X so the cross product stays well
        // defined.
        Vec3 ref = Math.abs(dir.y) < 0.95 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 r = dir.cross(ref).normalize();
        Vec3 cu = dir.cross(r).normalize();
        return new Vec3[]{r, cu};
    }

    /** Samples a path by cumulative arc length. */
    private static final class Walker {
        final List<Vec3> points;
        final double[] cumulative;

        Walker(List<Vec3> points) {
            this.points = points;
            this.cumulative = new double[points.size()];
            for (int i = 1; i < points.size(); i++) {
                cumulative[i] = cumulative[i - 1] + points.get(i).distanceTo(points.get(i - 1));
            }
        }

        /** Point at arc-length {@code d}, clamped to the last sample once the path runs out. */
        Vec3 at(double d) {
            // Distances at or before zero return the start; beyond the end the last point is
            // returned, so overlong stems flatten onto it.
            if (d <= 0) return points.get(0);
            for (int i = 1; i < points.size(); i++) {
                if (cumulative[i] >= d) {
                    double seg = cumulative[i] - cumulative[i - 1];
                    // Zero-length segments from duplicate points take their start to avoid
                    // dividing by zero.
                    double t = seg < 1.0E-9 ? 0 : (d - cumulative[i - 1]) / seg;
                    return points.get(i - 1).lerp(points.get(i), t);
                }
            }
            return points.get(points.size() - 1);
        }
    }

    private static double length(List<Vec3> points) {
        double len = 0;
        for (int i = 1; i < points.size(); i++) len += points.get(i).distanceTo(points.get(i - 1));
        return len;
    }

    private static Vec3 bezier(Vec3 a, Vec3 c, Vec3 b, double t) {
        double i = 1 - t;
        return a.scale(i * i).add(c.scale(2 * i * t)).add(b.scale(t * t));
    }

    /** Render-position lerp of an entity by a partial tick. */
    private static Vec3 lerpPos(Entity entity, float pt) {
        return new Vec3(Mth.lerp(pt, entity.xo, entity.getX()), Mth.lerp(pt, entity.yo, entity.getY()),
                Mth.lerp(pt, entity.zo, entity.getZ()));
    }

    private static double easeOut(double t) {
        t = Mth.clamp(t, 0.0, 1.0);
        return 1.0 - (1.0 - t) * (1.0 - t);
    }

    private static double easeIn(double t) {
        t = Mth.clamp(t, 0.0, 1.0);
        return t * t;
    }
}
