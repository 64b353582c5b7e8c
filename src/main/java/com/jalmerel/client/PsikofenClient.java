/*
 * Keeps per-titan visual state for the Psikofen chain, whip and forehead-laser effects, and turns
 * it into geometry each frame. Network updates arrive through receive, which stamps phases and
 * start times with the client game time. The entity renderer feeds body-relative fist and forehead
 * offsets through fist and forehead. onClientTick advances or retires phases and drops entries
 * whose entity is gone, and onRender draws from the state. The shared state is the static VIS map
 * keyed by entity id plus a render-frame counter, which lets onRender skip titans whose fists were
 * not reported in the current or previous frame.
 */
package com.jalmerel.client;

import com.jalmerel.client.fx.FxBufferSource;
import com.jalmerel.client.fx.FxGeometry;
import com.jalmerel.entity.CanonTitanEntity;
import com.jalmerel.network.PsikofenFxPayload;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.canon.PsikofenChainModel;
import com.jalmerel.titan.canon.PsikofenPowers;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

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
 * Client side of the Psikofen move FX. Receives {@link PsikofenFxPayload} updates and
 * caches the per-hand fist offsets and forehead position reported by the renderer, then
 * every frame (in {@link #onRender}, after entities) draws:
 * <ul>
 *   <li>Chains and whips: textured voxel links along a sagging curve from the fist,
 *       ending in a sphere or a diamond head, on the cutout layer.</li>
 *   <li>Forehead effects on the glow layer: a charge bloom while charging and a laser
 *       beam with orbs at both ends while the beam is active.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "huntik", value = Dist.CLIENT)
public final class PsikofenClient {
    private PsikofenClient() {
    }

    /**
     * Sampled by every link and head quad through the cutout no-cull render type built in
     * onRender.
     */
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("huntik", "textures/entity/titan/psikofen.png");

    // ---- per-hand chain visual state ----
    private static final int EXT = 1;   // extending to a point
    private static final int ATT = 2;   // attached to a target
    private static final int BACK = 3;  // retracting
    private static final int SWEEP = 4; // whip sweep

    /**
     * Time base for every start and end tick. It returns 0 with no level loaded, and onClientTick
     * clears VIS in that state.
     */
    private static long now() {
        ClientLevel cl = Minecraft.getInstance().level;
        return cl == null ? 0L : cl.getGameTime();
    }

    /**
     * Animation of one hand's chain. A phase of 0 means idle; otherwise it is one of the four
     * constants above. start and ticks give the animation window in game ticks. end is a world
     * point, or for SWEEP the whip range in x. target is an entity id or -1, action is a power id
     * or -1 for a flick, and lastTip is the last drawn tip that a retract animates back from.
     */
    private static final class ChainVis {
        int phase, action = 0, target = -1;
        Vec3 end = Vec3.ZERO;
        Vec3 lastTip;
        long start;
        int ticks;
    }

    /**
     * Effect state for one titan. It holds two chain slots indexed by side 0 or 1, fist and
     * forehead offsets added to the interpolated body position, and the render frame of the last
     * fist report. It also holds the charge and laser windows in game ticks, where -1 means none.
     */
    private static final class Vis {
        final ChainVis[] chains = {new ChainVis(), new ChainVis()};
        /** Per-hand fist offsets from the body, set by the renderer. */
        final Vec3[] fist = new Vec3[2];
        Vec3 head;
        long fistFrame = -1;
        long chargeStart = -1, chargeEnd = -1;
        Vec3 laserEnd = Vec3.ZERO;
        long laserStart = -1, laserEndTick = -1;
    }

    /**
     * Entries are created lazily by receive, fist or forehead, and removed only by onClientTick.
     */
    private static final Map<Integer, Vis> VIS = new HashMap<>();
    /**
     * Counts after-entities render passes; incremented in onRender and stamped into fistFrame.
     */
    private static long frame;

    /**
     * The laser charge and laser kinds change only the forehead windows. Every other kind targets
     * the chain slot named by side, resetting its action, start and duration before the phase is
     * set. Example: an EXTEND with ticks 4 received at game time 100 gives start 100, so tip
     * reaches the end point at age 4.
     */
    public static void receive(PsikofenFxPayload p) {
        Vis vis = VIS.computeIfAbsent(p.titan(), i -> new Vis());
        long n = now();
        switch (p.kind()) {
            case PsikofenFxPayload.LASER_CHARGE -> {
                vis.chargeStart = n;
                vis.chargeEnd = n + p.ticks();
            }
            case PsikofenFxPayload.LASER -> {
                vis.laserEnd = new Vec3(p.x(), p.y(), p.z());
                vis.laserStart = n;
                vis.laserEndTick = n + p.ticks();
                vis.chargeEnd = -1; // beam begins — stop the charge bloom
            }
            default -> {
                // A side outside 0..1 is ignored, so the chains index stays in range.
                if (p.side() < 0 || p.side() > 1) break;
                ChainVis cv = vis.chains[p.side()];
                cv.action = p.action();
                cv.start = n;
                // Kept at least 1 because tip divides the age by ticks.
                cv.ticks = Math.max(1, p.ticks());
                switch (p.kind()) {
                    case PsikofenFxPayload.EXTEND -> {
                        cv.phase = EXT;
                        cv.target = p.target();
                        cv.end = new Vec3(p.x(), p.y(), p.z());
                    }
                    case PsikofenFxPayload.ATTACH -> {
                        cv.phase = ATT;
                        cv.target = p.target();
                        cv.end = new Vec3(p.x(), p.y(), p.z());
                    }
                    // RETRACT keeps end and target; the retract animates from lastTip toward the
                    // fist.
                    case PsikofenFxPayload.RETRACT -> cv.phase = BACK;
                    case PsikofenFxPayload.SWING -> {
                        cv.phase = SWEEP;
                        // SWEEP reads only end.x in tip, so y and z are left at zero.
                        cv.end = new Vec3(p.x(), 0, 0); // x = whip range
                    }
                    // a flick: a short extension to a point, retracted once it arrives
                    case PsikofenFxPayload.INTERCEPT -> {
                        cv.phase = EXT;
                        cv.target = -1;
                        cv.end = new Vec3(p.x(), p.y(), p.z());
                        // The fixed two-tick duration and action -1 are what onClientTick checks
                        // to turn this flick into a retract.
                        cv.ticks = 2;
                        cv.action = -1;
                    }
                    default -> {
                    }
                }
            }
        }
    }

    /** Whether a chain is active on this hand. */
    public static boolean extended(CanonTitanEntity titan, int side) {
        // A nonzero server-synced slot counts first; otherwise any local phase counts, including a
        // retract that is still playing.
        if (titan.psiChain(side) != 0) return true;
        Vis vis = VIS.get(titan.getId());
        return vis != null && vis.chains[side].phase != 0;
    }

    // ===================== fist + forehead positions (from the renderer) ==========

    public static void fist(CanonTitanEntity t, int side, Vec3 rel) {
        // Stamping fistFrame with the current render frame is what lets onRender treat these
        // offsets as fresh.
        Vis v = VIS.computeIfAbsent(t.getId(), i -> new Vis());
        v.fist[side] = rel;
        v.fistFrame = frame;
    }

    public static void forehead(CanonTitanEntity t, Vec3 rel) {
        // The forehead offset has no frame stamp of its own; onRender gates it on fist freshness
        // instead.
        VIS.computeIfAbsent(t.getId(), i -> new Vis()).head = rel;
    }

    // ===================== lifecycle ===================================================

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post e) {
        ClientLevel lvl = Minecraft.getInstance().level;
        // With no level, ids cannot be resolved, so all state is dropped.
        if (lvl == null) {
            VIS.clear();
            return;
        }
        long n = lvl.getGameTime();
        var it = VIS.entrySet().iterator();
        while (it.hasNext()) {
            var en = it.next();
            Entity ent = lvl.getEntity(en.getKey());
            // Entries whose entity despawned, died or is not a CanonTitanEntity are removed here.
            if (!(ent instanceof CanonTitanEntity t) || !ent.isAlive()) {
                it.remove();
                continue;
            }
            for (int side = 0; side < 2; side++) {
                ChainVis cv = en.getValue().chains[side];
                // The server's view of this hand. A value of 0 means the slot is empty, and a
                // value of 1 keeps a sweep from retracting.
                int server = t.psiChain(side);
                long since = n - cv.start;
                // A retract goes idle one tick after its animation ends. Example: ticks 4 starting
                // at 100 goes idle at tick 106, since 6 > 5.
                if (cv.phase == BACK && since > cv.ticks + 1) cv.phase = 0;
                if (cv.phase == EXT && cv.action == -1 && since > cv.ticks) {
                    // a flick has reached its point: retract it
                    cv.phase = BACK;
                    cv.start = n;
                    cv.ticks = 3;
                }
                // A sweep holds past its animation while the server slot reads 1, then retracts
                // over 5 ticks.
                if (cv.phase == SWEEP && since > cv.ticks + 2 && server != 1) {
                    cv.phase = BACK;
                    cv.start = n;
                    cv.ticks = 5;
                }
                // server cleared the slot: retract then end (safety net).
                if (server == 0 && cv.phase != 0 && cv.phase != BACK && since > 6) {
                    // The 6-tick condition lets a freshly received phase stay alive while the
                    // synced slot still reads 0.
                    cv.phase = BACK;
                    cv.start = n;
                    cv.ticks = 4;
                }
            }
        }
    }

    // ===================== render ======================================================

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // The frame counter advances even when nothing is drawn, so fist stamps from earlier
        // frames go stale.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        frame++;
        if (VIS.isEmpty()) return;
        ClientLevel lvl = Minecraft.getInstance().level;
        if (lvl == null) return;
        // Partial tick used to interpolate every entity position between game ticks.
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        long n = lvl.getGameTime();
        Vec3 cam = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buf = FxBufferSource.get();
        var ps = event.getPoseStack();
        ps.pushPose();
        PoseStack.Pose pose = ps.last();
        // Built once and reused for both getBuffer and the matching endBatch.
        RenderType chainType = RenderType.entityCutoutNoCull(TEXTURE);

        boolean drewChain = false;
        boolean drewGlow = false;
        for (var en : VIS.entrySet()) {
            Entity ent = lvl.getEntity(en.getKey());
            // Entries for other titan definitions stay in VIS but are not drawn.
            if (!(ent instanceof CanonTitanEntity t) || t.definition() != TitanDefinition.PSIKOFEN) continue;
            if (t.isInvisible()) continue;
            Vis vis = en.getValue();
            Vec3 body = new Vec3(Mth.lerp(pt, t.xo, t.getX()), Mth.lerp(pt, t.yo, t.getY()),
                    Mth.lerp(pt, t.zo, t.getZ()));
            // Fresh means the renderer reported the fists this frame or the previous one. A titan
            // not rendered recently shows neither chains nor forehead effects.
            boolean fistFresh = vis.fistFrame == frame - 1 || vis.fistFrame == frame;

            // ---- voxel chains + whips ----
            for (int side = 0; side < 2; side++) {
                ChainVis cv = vis.chains[side];
                if (cv.phase == 0 || !fistFresh || vis.fist[side] == null) continue;
                Vec3 a = body.add(vis.fist[side]);
                // Null means a retract has finished or the phase is unknown, and that hand draws
                // nothing.
                Vec3 tip = tip(lvl, t, cv, a, n, pt);
                if (tip == null) continue;
                // Saved so a later BACK phase starts its retract from where the chain was last
                // drawn.
                cv.lastTip = tip;
                // Chains pulling a target during a PSI_DRAG move, extending or sweeping hang
                // nearly straight, while a retract droops most.
                boolean taut = cv.phase == ATT && t.syncedMove().name().startsWith("PSI_DRAG")
                        || cv.phase == EXT || cv.phase == SWEEP;
                // sag is a fraction of the chain length. Example: a 10-block retracting chain
                // lowers its bezier control point by 1.8 blocks.
                double sag = cv.phase == BACK ? 0.18 : taut ? 0.02 : 0.07;
                // Both ends are made camera-relative to match the pose the vertices are emitted
                // with.
                drawChain(buf.getBuffer(chainType), pose, lvl, a.subtract(cam), tip.subtract(cam), sag, side);
                drewChain = true;
            }

            // ---- forehead: charge bloom + laser beam ----
            if (vis.head == null || !fistFresh) continue;
            // Camera-relative forehead point, shared by the charge bloom and the beam start.
            Vec3 rh = body.add(vis.head).subtract(cam);
            var glow = buf.getBuffer(FxGeometry.glow());
            // Charge: a growing core + contracting ring around the gem.
            if (vis.chargeEnd > n) {
                // ci runs from 0 to 1 over the charge window. Example: start 100, end 120, n 110
                // and pt 0.5 give 10.5/20 = 0.525, a core radius of about 0.21 and a ring radius
                // of about 0.26.
                float ci = Mth.clamp(((n - vis.chargeStart) + pt) / (float) Math.max(1, vis.chargeEnd - vis.chargeStart), 0, 1);
                FxGeometry.disc(glow, pose, rh, rh, 0.12 + 0.18 * ci,
                        FxGeometry.scaled(0xFFD0C0, 0.9f * ci),
                        FxGeometry.scaled(0xFF2A10, 0f), 0f, 2);
                FxGeometry.ring(glow, pose, rh, rh, 0.12 + 0.30 * (1 - ci), 0.04,
                        FxGeometry.scaled(0xFF4020, 0.8f * ci), 18);
                drewGlow = true;
            }
            // At n == laserEndTick only the partial-tick window is left, and by then fade is
            // already about 0.
            if (vis.laserEndTick > n || (vis.laserEndTick == n && pt < 1f)) {
                // Beam age in ticks including the partial tick; it also drives the negative
                // texture scroll offsets below.
                float e = (n - vis.laserStart) + pt;
                // fade goes from 1 at laserStart to 0 at laserEndTick. Example: a 10-tick beam at
                // age 5 gives 0.5, a fringe width of 0.23 and a core width of 0.08.
                float fade = Mth.clamp(1f - e / Math.max(1f, vis.laserEndTick - vis.laserStart), 0, 1);
                Vec3 le = vis.laserEnd.subtract(cam);
                // wide fringe plus a bright core, both scrolling along the beam.
                FxGeometry.line(glow, pose, rh, le, 0.06f + 0.34f * fade,
                        FxGeometry.scaled(0xFF2A10, 0.8f * fade), 6, -e * 0.4f);
                FxGeometry.line(glow, pose, rh, le, 0.03f + 0.10f * fade,
                        FxGeometry.scaled(0xFFE8D8, 1f * fade), 6, -e * 0.6f);
                // Orbs at the forehead and at the beam end, both shrinking with fade.
                FxGeometry.disc(glow, pose, rh, rh, 0.22 * fade,
                        FxGeometry.scaled(0xFFD0C0, 1f * fade),
                        FxGeometry.scaled(0xFF2A10, 0f), 0f, 2);
                FxGeometry.disc(glow, pose, le, le, 0.35 * fade,
                        FxGeometry.scaled(0xFFB0A0, 1f * fade),
                        FxGeometry.scaled(0xFF2A10, 0f), 0f, 2);
                drewGlow = true;
            }
        }
        // Flush only the batches that were drawn into.
        if (drewChain) buf.endBatch(chainType);
        if (drewGlow) buf.endBatch(FxGeometry.glow());
        // Restores the pose pushed before drawing.
        ps.popPose();
    }

    /** The animated tip for a chain (extension lerp, live target, snap retract, whip). */
    @Nullable
    private static Vec3 tip(ClientLevel lvl, CanonTitanEntity t, ChainVis cv, Vec3 a, long n, float pt) {
        // Ticks since the phase started, plus the partial tick.
        float age = (n - cv.start) + pt;
        Vec3 dest = cv.end;
        // A live living target overrides the stored end point, so extending and attached chains
        // follow it. SNARE aims low, at most 0.35 above the feet (0.27 for a 1.8-tall mob); the
        // other powers aim at mid-height.
        if ((cv.target >= 0 ? lvl.getEntity(cv.target) : null) instanceof LivingEntity le && le.isAlive()) {
            Vec3 lp = new Vec3(Mth.lerp(pt, le.xo, le.getX()), Mth.lerp(pt, le.yo, le.getY()),
                    Mth.lerp(pt, le.zo, le.getZ()));
            dest = lp.add(0, cv.action == PsikofenPowers.SNARE
                    ? Math.min(0.35, le.getBbHeight() * 0.15) : le.getBbHeight() * 0.5, 0);
        }
        return switch (cv.phase) {
            case EXT -> {
                // Out-quad easing example: ticks 4 and age 2 give p 0.5, which puts the tip 0.75
                // of the way out.
                float p = Mth.clamp(age / (float) cv.ticks, 0f, 1f);
                yield a.lerp(dest, 1 - (1 - p) * (1 - p)); // out-quad: fast snap out
            }
            // An attached chain sits on the destination with no animation.
            case ATT -> dest;
            case BACK -> {
                // Falls back to the fist when this chain was never drawn.
                Vec3 from = cv.lastTip != null ? cv.lastTip : a;
                float p = Mth.clamp(age / (float) cv.ticks, 0f, 1f);
                // Returning null at the end makes onRender skip the hand until the tick loop idles
                // the phase.
                if (p >= 1f) yield null;
                yield from.lerp(a, p * p); // in-quad: rubber-band snap
            }
            case SWEEP -> {
                // the whip arcs from -70 to +70 degrees around the body's facing,
                // reaching its full range after a couple of ticks.
                double range = cv.end.x;
                float p = Mth.clamp(age / (float) cv.ticks, 0f, 1f);
                // p 0 gives -70 degrees, p 0.5 straight ahead and p 1 gives +70.
                double ang = Math.toRadians(-70 + 140 * p);
                double yaw = Math.toRadians(Mth.rotLerp(pt, t.yBodyRotO, t.yBodyRot));
                // fwd is the horizontal facing for the body yaw, and side is perpendicular to it
                // in the horizontal plane.
                Vec3 fwd = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
                Vec3 side = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
                // Reach ramps with (age+1)/3 clamped to 0.3..1: one third of the range at age 0,
                // full range from age 2.
                Vec3 out = fwd.scale(Math.cos(ang)).add(side.scale(Math.sin(ang)))
                        .scale(range * Mth.clamp((age + 1f) / (float) 3, 0.3f, 1f));
                // The whip tip hangs 0.4 blocks below the fist.
                yield a.add(out).add(0, -0.4, 0);
            }
            default -> null;
        };
    }

    // ===================== voxel chain geometry ========================================

    /** A sagging bezier chain of oriented links ending in a sphere or diamond head. */
    private static void drawChain(VertexConsumer vc, PoseStack.Pose pose, ClientLevel lvl, Vec3 from, Vec3 to,
                                  double sag, int side) {
        // Link size follows the titan's render scale, with model units in sixteenths of it.
        double scale = TitanDefinition.PSIKOFEN.renderScale() / 16.0;
        Vec3 d = to.subtract(from);
        double len = d.length();
        // A near-zero length would leave no direction to orient the links, so nothing is drawn.
        if (len < 1e-3) return;
        // Quadratic bezier control point: the straight midpoint lowered by sag times length.
        Vec3 mid = from.add(d.scale(0.5)).add(0, -sag * len, 0);
        // Light is sampled at the chain midpoint, turned back into world space by adding the main
        // camera position.
        int light = LevelRenderer.getLightColor(lvl,
                BlockPos.containing(from.add(d.scale(0.5)).add(
                        Minecraft.getInstance().gameRenderer.getMainCamera().getPosition())));

        // Arc-length parametrized samples, so the links keep a constant gap along the curve.
        final int samples = 24;
        // cum[i] is the arc length from the fist to sample i; pts holds the sampled curve points.
        double[] cum = new double[samples + 1];
        Vec3[] pts = new Vec3[samples + 1];
        pts[0] = from;
        for (int i = 1; i <= samples; i++) {
            pts[i] = FxGeometry.bezier(from, mid, to, i / (double) samples);
            cum[i] = cum[i - 1] + pts[i].distanceTo(pts[i - 1]);
        }
        double total = cum[samples];
        // Example: with a scale of 1, links sit about 1.5 apart, so a 6-long curve gets
        // floor(3.98) = 3 links.
        double gap = 1.506f * scale; // spacing between link centres
        int links = (int) Math.floor(total / gap);
        int seg = 0;
        for (int i = 0; i < links; i++) {
            // Each link sits at the middle of its slot along the arc, so the first one is half a
            // gap from the fist.
            double target = (i + 0.5) * gap;
            while (seg < samples - 1 && cum[seg + 1] < target) seg++;
            // Interpolates inside the sample segment containing the target length; the span guard
            // avoids dividing by zero on coincident samples.
            double span = cum[seg + 1] - cum[seg];
            double f = (target - cum[seg]) / Math.max(1e-6, span);
            Vec3 c = pts[seg].lerp(pts[seg + 1], f);
            Vec3 dir = pts[seg + 1].subtract(pts[seg]).normalize();
            // Alternates the two link shapes along the chain.
            drawShape(vc, pose, (i % 2 == 0 ? PsikofenChainModel.LINK_A : PsikofenChainModel.LINK_B), c, dir, scale, light);
        }
        // the head: sphere on the first hand, diamond on the second, pointing outward along the chain
        Vec3 headDir = pts[samples].subtract(pts[samples - 1]).normalize();
        drawShape(vc, pose, side == 0 ? PsikofenChainModel.SPHERE : PsikofenChainModel.DIAMOND, to,
                headDir.scale(-1), scale, light);
    }

    /** Emit a baked quad list at position {@code c} oriented along {@code dir}. */
    private static void drawShape(VertexConsumer vc, PoseStack.Pose pose, float[][] quads, Vec3 c,
                                  Vec3 dir, double scale, int light) {
        Vec3 f = dir;
        // Builds an orthonormal frame with f as the forward axis. Near-vertical directions cross
        // with the x axis instead of up so the frame does not collapse.
        Vec3 r = Math.abs(f.y) < 0.95 ? f.cross(new Vec3(0, 1, 0)).normalize() : f.cross(new Vec3(1, 0, 0)).normalize();
        Vec3 u = r.cross(f).normalize();
        float tw = 1024f, th = 1024f; // texture coordinates are in 1024-pixel units
        for (float[] q : quads) {
            Vec3[] corner = new Vec3[4];
            for (int i = 0; i < 4; i++) {
                // q: four x,y,z corners (q[i*3..]), then u0, v0, u1, v1
                double lx = q[i * 3] * scale, ly = q[i * 3 + 1] * scale, lz = q[i * 3 + 2] * scale;
                // Model x maps to the right axis, model y to the chain direction and model z to
                // up.
                corner[i] = c.add(r.scale(lx)).add(f.scale(ly)).add(u.scale(lz));
            }
            // Face normal from the first three corners; degenerate quads get an upward normal.
            Vec3 n = corner[1].subtract(corner[0]).cross(corner[2].subtract(corner[0]));
            Vec3 nn = n.lengthSqr() < 1e-12 ? new Vec3(0, 1, 0) : n.normalize();
            float u0 = q[12] / tw, v0 = q[13] / th, u1 = q[14] / tw, v1 = q[15] / th;
            // Corner order sets texture orientation: the first two corners take v1 and the last
            // two take v0.
            vertex(vc, pose, corner[0], u0, v1, nn, light);
            vertex(vc, pose, corner[1], u1, v1, nn, light);
            vertex(vc, pose, corner[2], u1, v0, nn, light);
            vertex(vc, pose, corner[3], u0, v0, nn, light);
        }
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, Vec3 p, float u, float v, Vec3 n, int light) {
        // White vertex colour and no overlay, so only the texture and light set the look.
        vc.addVertex(pose, (float) p.x, (float) p.y, (float) p.z)
                .setColor(0xFFFFFFFF).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(pose, (float) n.x, (float) n.y, (float) n.z);
    }
}
