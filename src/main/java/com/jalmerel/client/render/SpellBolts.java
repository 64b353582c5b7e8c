package com.jalmerel.client.render;

import com.jalmerel.client.fx.FxGeometry;
import com.jalmerel.entity.SpellProjectileEntity;
import com.jalmerel.spell.SpellDefinition;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side drawing of each spell's bolt from its {@link SpellProjectileEntity} (spell, age,
 * icarus flag).
 */
final class SpellBolts {

    private SpellBolts() {}

    /** Draws the bolt for this projectile's spell. Returns true if handled (the caller skips its fallback). */
    static boolean draw(SpellProjectileEntity projectile, float partialTick, PoseStack pose,
                        MultiBufferSource buffers, Vec3 camera) {
        SpellDefinition spell = projectile.spell();
        boolean icarus = projectile.isIcarusBlindingBolt();
        // Every spell with a hand-drawn bolt.
        if (!icarus && spell != SpellDefinition.BOLTFLARE && spell != SpellDefinition.RAYPULSE
                && spell != SpellDefinition.AUGERFROST && spell != SpellDefinition.NULLCURSE
                && spell != SpellDefinition.DARKWAVE && spell != SpellDefinition.DARKVOID) return false;

        // The position is interpolated between the last and current tick positions, then made
        // relative to the camera.
        Vec3 pos = new Vec3(
                Mth.lerp(partialTick, projectile.xo, projectile.getX()),
                Mth.lerp(partialTick, projectile.yo, projectile.getY()),
                Mth.lerp(partialTick, projectile.zo, projectile.getZ()))
                .subtract(camera);
        Vec3 delta = projectile.getDeltaMovement();
        // A near-stationary projectile has no usable heading, so +Z is used to keep the basis in
        // across() defined.
        Vec3 dir = delta.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : delta.normalize();
        float t = projectile.tickCount + partialTick;

        pose.pushPose();
        // Translating by -pos moves the origin back to the camera, so the camera-relative points
        // passed to the shape helpers land in place.
        pose.translate(-pos.x, -pos.y, -pos.z);
        PoseStack.Pose last = pose.last();
        if (icarus) {
            lance(buffers, last, pos, dir, t, 0x39AFFF, 0xD7F5FF);
        } else {
            // Icarus takes priority: it is drawn as a blue lance whatever the spell is.
            switch (spell) {
                case BOLTFLARE -> fireBolt(buffers, last, pos, dir, t);
                case RAYPULSE -> lance(buffers, last, pos, dir, t, 0xFFB020, 0xFFF4C8);
                case AUGERFROST -> auger(buffers, last, pos, dir, t);
                case NULLCURSE -> curse(buffers, last, pos, dir, t);
                case DARKWAVE -> wave(buffers, last, pos, dir, t);
                case DARKVOID -> voidHole(buffers, last, pos, t);
                default -> { }
            }
        }
        // Push and pop must stay paired; every branch returns through here.
        pose.popPose();
        return true;
    }

    private static VertexConsumer glow(MultiBufferSource b) { return b.getBuffer(FxGeometry.glow()); }

    private static VertexConsumer swirl(MultiBufferSource b) { return b.getBuffer(FxGeometry.swirl()); }

    private static VertexConsumer dark(MultiBufferSource b) { return b.getBuffer(FxGeometry.dark()); }

    /** An orthonormal pair (a,b) spanning the plane perpendicular to {@code dir}. */
    private static Vec3[] across(Vec3 dir) {
        // For a near-vertical dir the cross product with +Y collapses, so +X is used instead. Dir
        // must be unit length for b to be perpendicular to both.
        Vec3 basis = dir.cross(new Vec3(0, 1, 0));
        if (basis.lengthSqr() < 1.0e-4) basis = new Vec3(1, 0, 0);
        Vec3 a = basis.normalize();
        Vec3 b = a.cross(dir).normalize();
        return new Vec3[]{a, b};
    }

    /**
     * A swaying ribbon trailing a bolt: a spine that runs back along the bolt's flight, narrowing
     * and bending side to side towards its tip. {@code hot} -> {@code cool} is the head-to-tip colour
     * drift; {@code sway} the lateral amplitude; {@code phase} offsets the sway so two strands don't
     * move in lockstep.
     */
    private static void tail(MultiBufferSource buffers, PoseStack.Pose last, Vec3 pos, Vec3 dir,
                             Vec3 side, float t, double length, float width, int hot, int cool,
                             float sway, float phase) {
        final int segs = 9;
        Vec3[] spine = new Vec3[segs];
        float[] widths = new float[segs];
        int[] colors = new int[segs];
        for (int i = 0; i < segs; i++) {
            // With 9 segments, u steps by 0.125 from the head (0) to the tip (1).
            double u = i / (double) (segs - 1);                    // 0 head -> 1 tip
            // The sway amplitude scales with u, so the head stays fixed and only the tip swings;
            // subtracting u * 5 makes the bend travel down the tail.
            double wave = Math.sin(t * 0.9 + phase - u * 5.0) * sway * u;
            spine[i] = pos.subtract(dir.scale(length * u)).add(side.scale(wave));
            // The width narrows to 8% at the tip: a 0.5 width ends at 0.04.
            widths[i] = (float) (width * (1.0 - u * 0.92));
            // Alpha fades from full at the head to zero at the tip.
            colors[i] = FxGeometry.lerpColor(FxGeometry.scaled(hot, 1.0F), FxGeometry.scaled(cool, 0.0F), (float) u);
        }
        FxGeometry.ribbon(glow(buffers), last, spine, widths, colors, -t * 0.12F);
    }

    /** Fire bolt: a flickering orange fireball with two trailing tails. */
    private static void fireBolt(MultiBufferSource buffers, PoseStack.Pose last, Vec3 pos, Vec3 dir, float t) {
        Vec3[] ab = across(dir);
        float flicker = 0.88f + 0.12f * Mth.sin(t * 1.3f);
        // Swirling head, fading out towards its rim.
        FxGeometry.disc(swirl(buffers), last, pos, pos, 0.5 * flicker,
                FxGeometry.scaled(0xFF8A2A, 0.85f), FxGeometry.scaled(0xFF3A00, 0.0f), t * 0.4f, 2);
        tail(buffers, last, pos, dir, ab[0], t, 1.7, 0.5f, 0xFFB347, 0xFF2A00, 0.16f, 0f);
        tail(buffers, last, pos, dir, ab[1], t, 1.2, 0.34f, 0xFFE08A, 0xFF5A1A, 0.12f, 2.1f);
        // Hot yellow core.
        FxGeometry.disc(glow(buffers), last, pos, pos, 0.26 * flicker,
                FxGeometry.scaled(0xFFF6D8, 1.0f), FxGeometry.scaled(0xFF8A2A, 0.0f), 0f, 2);
    }

    /** A bright lance with rings travelling back along it, in the given outer and inner colours. */
    private static void lance(MultiBufferSource buffers, PoseStack.Pose last, Vec3 pos, Vec3 dir, float t, int outer, int inner) {
        Vec3 tip = pos.add(dir.scale(0.35));
        Vec3 tail = pos.subtract(dir.scale(1.5));
        FxGeometry.line(glow(buffers), last, tail, tip, 0.42f, FxGeometry.scaled(outer, 0.55f), 4, -t * 0.2f);
        FxGeometry.line(glow(buffers), last, tail.add(dir.scale(0.5)), tip, 0.14f, FxGeometry.scaled(inner, 1.0f), 4, -t * 0.3f);
        for (int i = 0; i < 3; i++) {
            // The three rings are a third of a cycle apart and wrap from 0 to 1; each grows from
            // radius 0.10 to 0.26 and fades as it slides 1.3 back.
            double p = (t * 0.12 + i / 3.0) % 1.0;
            Vec3 at = pos.subtract(dir.scale(p * 1.3));
            FxGeometry.ring(glow(buffers), last, at, dir, 0.10 + 0.16 * p, 0.04, FxGeometry.scaled(outer, 0.9f * (float) (1.0 - p)), 18);
        }
        FxGeometry.disc(glow(buffers), last, tip, pos, 0.24, FxGeometry.scaled(inner, 1.0f), FxGeometry.scaled(outer, 0.0f), 0f, 2);
    }

    /** Frost drill: a spinning ice corkscrew - three crystal shards whirling around a blue core. */
    private static void auger(MultiBufferSource buffers, PoseStack.Pose last, Vec3 pos, Vec3 dir, float t) {
        Vec3[] ab = across(dir);
        FxGeometry.disc(glow(buffers), last, pos, pos, 0.34, FxGeometry.scaled(0x74C8FF, 0.45f), FxGeometry.scaled(0x74C8FF, 0.0f), 0f, 2);
        for (int i = 0; i < 3; i++) {
            // The three shards sit 120 degrees apart around the flight axis and rotate together.
            double angle = t * 0.55 + i * Math.PI * 2.0 / 3.0;
            Vec3 spread = ab[0].scale(Math.cos(angle) * 0.14).add(ab[1].scale(Math.sin(angle) * 0.14));
            // The back ends spread wider (1.3x) than the tips (0.25x), so the shards converge
            // forward like a drill.
            Vec3 back = pos.subtract(dir.scale(0.55)).add(spread.scale(1.3));
            Vec3 head = pos.add(dir.scale(0.40)).add(spread.scale(0.25));
            FxGeometry.shard(glow(buffers), last, back, head, 0.07, FxGeometry.scaled(0xBFEFFF, 0.85f), FxGeometry.FULL_BRIGHT);
        }
        FxGeometry.shard(glow(buffers), last, pos.subtract(dir.scale(0.25)), pos.add(dir.scale(0.65)), 0.09, FxGeometry.scaled(0xF2FBFF, 1.0f), FxGeometry.FULL_BRIGHT);
        tail(buffers, last, pos, dir, ab[0], t, 1.1, 0.30f, 0xA8E2FF, 0x2A7FD0, 0.05f, 0f);
    }

    /** Nullcurse: a dark orb with a red tail, a pulsing red ring and three orbiting sparks. */
    private static void curse(MultiBufferSource buffers, PoseStack.Pose last, Vec3 pos, Vec3 dir, float t) {
        Vec3[] ab = across(dir);
        tail(buffers, last, pos, dir, ab[1], t, 1.2, 0.36f, 0xB0201A, 0x300000, 0.08f, 0f);
        // Swirl halo, transparent at the centre and strongest at the rim, around a dark core.
        FxGeometry.disc(swirl(buffers), last, pos, pos, 0.55, FxGeometry.scaled(0xE0302A, 0.0f),
                FxGeometry.scaled(0xE0302A, 0.75f), -t * 0.35f, 3);
        // pos.normalize() points from the camera to the bolt, so this offset pulls the dark core
        // 0.02 toward the viewer and in front of the halo.
        FxGeometry.disc(dark(buffers), last, pos.subtract(pos.normalize().scale(0.02)), pos, 0.27,
                FxGeometry.argb(240, 0x0C0204), FxGeometry.argb(200, 0x1A0406), t * 0.2f, 2);
        float heartbeat = 0.8f + 0.2f * Mth.sin(t * 3.1f);
        FxGeometry.ring(glow(buffers), last, pos, pos, 0.27, 0.05, FxGeometry.scaled(0xFF4A30, heartbeat), 24);
        for (int i = 0; i < 3; i++) {
            // 2.094 is about 2π/3, spacing the sparks a third of a turn apart.
            double angle = t * 0.4 + i * 2.094;
            // The orbit plane faces the camera. The axes are built from the view normal, not the
            // flight direction.
            Vec3 normal = pos.normalize();
            Vec3 axA = normal.cross(ab[1]).normalize();
            Vec3 axB = normal.cross(axA).normalize();
            Vec3 at = pos.add(axA.scale(Math.cos(angle) * 0.40)).add(axB.scale(Math.sin(angle) * 0.40));
            FxGeometry.disc(glow(buffers), last, at, pos, 0.06, FxGeometry.scaled(0xFF8A70, 1.0f), FxGeometry.scaled(0xE0302A, 0.0f), 0f, 1);
        }
    }

    /**
     * Darkwave: a curved crest of dark fog whose ends sag back along the flight, with a glowing
     * violet seam along it and a trail drawn back from each end.
     */
    private static void wave(MultiBufferSource buffers, PoseStack.Pose last, Vec3 pos, Vec3 dir, float t) {
        Vec3[] ab = across(dir);
        Vec3 along = ab[0];          // direction along the crest
        Vec3 up = ab[1];             // crest height
        // The crest spine: u runs -1..1 across the wave; the ends sag back along dir.
        final int segs = 14;
        double span = 0.85;
        Vec3[] outer = new Vec3[segs + 1];
        double[] outerH = new double[segs + 1];
        for (int i = 0; i <= segs; i++) {
            // With 14 segments, 15 points run u = -1..1 in steps of about 0.143. Both outer arrays
            // hold segs + 1 entries because each quad uses i and i + 1.
            double u = -1.0 + 2.0 * i / segs;
            double roll = Math.sin(t * 0.7 + u * 3.0) * 0.04;
            // The ends (u = ±1) sit 0.55 back along dir, so the crest is a parabola bowed forward.
            outer[i] = pos.add(along.scale(u * span))
                    .subtract(dir.scale(0.55 * u * u))
                    .add(up.scale(roll));
            // Half-height is 0.62 at the centre and shrinks to 0.124 at both ends.
            outerH[i] = 0.62 * (1.0 - u * u * 0.8);
        }

        VertexConsumer vc = dark(buffers);
        // Crest sheet: the dark fog body, narrowing toward both tips; the U coordinate scrolls over time.
        for (int i = 0; i < segs; i++) {
            float a = (float) i / segs;
            float b = (float) (i + 1) / segs;
            FxGeometry.quad(vc, last,
                    outer[i].add(up.scale(outerH[i])), outer[i + 1].add(up.scale(outerH[i + 1])),
                    outer[i + 1].subtract(up.scale(outerH[i + 1])), outer[i].subtract(up.scale(outerH[i])),
                    FxGeometry.argb(215, 0x0A0612), a + t * 0.05f, b + t * 0.05f, 0.0f, 1.0f, FxGeometry.FULL_BRIGHT);
            // A larger, fainter sheet behind the crest gives it depth.
            Vec3 near = outer[i].subtract(dir.scale(0.30));
            Vec3 far = outer[i + 1].subtract(dir.scale(0.30));
            FxGeometry.quad(vc, last,
                    near.add(up.scale(outerH[i] * 1.25)), far.add(up.scale(outerH[i + 1] * 1.25)),
                    far.subtract(up.scale(outerH[i + 1] * 1.25)), near.subtract(up.scale(outerH[i] * 1.25)),
                    FxGeometry.argb(110, 0x120A20), a - t * 0.04f, b - t * 0.04f, 0.0f, 1.0f, FxGeometry.FULL_BRIGHT);
        }

        // Pulsing violet glow riding just ahead of the crest.
        VertexConsumer gw = glow(buffers);
        float pulse = 0.85f + 0.15f * Mth.sin(t * 1.7f);
        for (int i = 0; i < segs; i++) {
            // Nudged 0.06 forward so the glow sits just ahead of the dark sheet.
            Vec3 ridge = outer[i].add(dir.scale(0.06));
            Vec3 ridgeNext = outer[i + 1].add(dir.scale(0.06));
            double h = outerH[i] * 1.08, hNext = outerH[i + 1] * 1.08;
            FxGeometry.quad(gw, last,
                    ridge.add(up.scale(h)), ridgeNext.add(up.scale(hNext)),
                    ridgeNext.subtract(up.scale(hNext)), ridge.subtract(up.scale(h)),
                    FxGeometry.scaled(0x6A2CFF, 0.55f * pulse), (float) i / segs, (float) (i + 1) / segs, 0.0f, 1.0f, FxGeometry.FULL_BRIGHT);
            // Hot core line at the crest's center.
            FxGeometry.quad(gw, last,
                    ridge.add(up.scale(outerH[i] * 0.20)), ridgeNext.add(up.scale(outerH[i + 1] * 0.20)),
                    ridgeNext.subtract(up.scale(outerH[i + 1] * 0.20)), ridge.subtract(up.scale(outerH[i] * 0.20)),
                    FxGeometry.scaled(0xD8C8FF, 0.75f * pulse), (float) i / segs, (float) (i + 1) / segs, 0.45f, 0.55f, FxGeometry.FULL_BRIGHT);
        }
        // Trails drawn back from both ends of the crest, spreading slightly outward.
        for (int side = -1; side <= 1; side += 2) {
            // side = -1 picks the first spine point and +1 the last; the trails lean outward by
            // 0.2 on their own side.
            Vec3 end = outer[side < 0 ? 0 : segs];
            Vec3 curl = end.subtract(dir.scale(1.2)).add(along.scale(side * 0.20));
            FxGeometry.line(gw, last, end, curl, 0.18f, FxGeometry.scaled(0x4A2A90, 0.40f), 3, -t * 0.10f);
        }
    }

    /**
     * Darkvoid: a dark hole facing the camera, inside a swirling violet halo, with four glowing
     * arms spiralling into it and a pulsing pale-violet ring at its edge.
     */
    private static void voidHole(MultiBufferSource buffers, PoseStack.Pose last, Vec3 pos, float t) {
        Vec3 normal = pos.normalize();
        // This basis is perpendicular to the view direction, so the vortex always faces the
        // camera. A view straight up or down falls back to +X.
        Vec3 tan = normal.cross(new Vec3(0, 1, 0));
        if (tan.lengthSqr() < 1.0e-4) tan = new Vec3(1, 0, 0);
        Vec3 ta = tan.normalize();
        Vec3 tb = normal.cross(ta).normalize();
        // Swirling halo, transparent at the centre and strongest at the rim. Drawn first so the
        // hole sits on it.
        FxGeometry.disc(swirl(buffers), last, pos, pos, 0.80, FxGeometry.scaled(0x9B30FF, 0.0f), FxGeometry.scaled(0x9B30FF, 0.85f), -t * 0.35f, 4);

        // Vortex arms: streaming inward into the hole in front.
        for (int a = 0; a < 4; a++) {
            final int segs = 10;
            Vec3[] strand = new Vec3[segs];
            float[] lw = new float[segs];
            int[] lc = new int[segs];
            double base = t * 0.30 + a * Math.PI / 2.0;
            for (int i = 0; i < segs; i++) {
                double u = i / (double) (segs - 1);                  // 0 far -> 1 toward the hole
                double spin = base + u * 2.4;
                // Each arm's radius shrinks from 1.05 to 0.35 while it turns 2.4 radians, which
                // ends just inside the hole's 0.36 radius.
                double rad = 1.05 - 0.70 * u;                        // spirals inward as it streams
                // Pulled 0.01 toward the camera so the arms draw over the halo.
                Vec3 pt = pos.add(ta.scale(Math.cos(spin) * rad)).add(tb.scale(Math.sin(spin) * rad)).subtract(normal.scale(0.01));
                strand[i] = pt;
                lw[i] = (float) (0.03 + 0.06 * u);
                lc[i] = FxGeometry.scaled(0xC890FF, (float) u * 0.9f);   // faint far -> bright near
            }
            FxGeometry.ribbon(glow(buffers), last, strand, lw, lc, t * 0.10f);
        }
        // The hole: a dark disc over the arms' inner ends, then a pulsing pale-violet ring around it.
        FxGeometry.disc(dark(buffers), last, pos.subtract(normal.scale(0.03)), pos, 0.36,
                FxGeometry.argb(255, 0x000000), FxGeometry.argb(235, 0x05000A), t * 0.10f, 2);
        float pulse = 0.85f + 0.15f * Mth.sin(t * 0.9f);
        FxGeometry.ring(glow(buffers), last, pos.subtract(normal.scale(0.035)), pos, 0.36, 0.05, FxGeometry.scaled(0xE6C8FF, pulse), 28);
    }
}
