/*
 * Builds and caches the additive spell render types, finds the world points that effects attach
 * to, and writes textured quads for ribbons, beams, rings, discs and shards into a VertexConsumer.
 * The shape builders feed `v`, either directly or through `quad`, so every vertex gets the same
 * overlay and upward normal, and most shapes are full-bright. `hand`, `center` and `streamEnd`
 * interpolate entity positions with the partial tick, so they return positions that line up with
 * the entity as drawn on that frame. The colour helpers work on packed ARGB ints with 8 bits per
 * channel.
 */
package com.jalmerel.client.fx;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Immediate-mode textured-quad geometry helpers for spell effects, plus the
 * shared RenderTypes: additive glow and swirl, and a translucent emissive
 * dark variant.
 */
public final class FxGeometry {

    public static final ResourceLocation GLOW = ResourceLocation.fromNamespaceAndPath("huntik", "textures/spell/fx_glow.png");
    public static final ResourceLocation SWIRL = ResourceLocation.fromNamespaceAndPath("huntik", "textures/spell/fx_swirl.png");
    /**
     * Packed light with block and sky light both at 240, the highest level, so effects ignore
     * world lighting.
     */
    public static final int FULL_BRIGHT = 0xF000F0;

    private FxGeometry() {
    }

    private static RenderType additive(String name, ResourceLocation texture) {
        // The buffer size is 4096 with no crumbling and no sorting. COLOR_WRITE leaves the depth
        // buffer untouched, so glowing quads do not hide each other. Additive blending adds colour
        // to the scene, so black parts of a texture add nothing.
        return RenderType.create(name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 4096, false, false,
                RenderType.CompositeState.builder()
                        .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(texture, false, false))
                        .setTransparencyState(RenderStateShard.ADDITIVE_TRANSPARENCY)
                        .setCullState(RenderStateShard.NO_CULL)
                        .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                        .setOverlayState(RenderStateShard.OVERLAY)
                        .createCompositeState(false));
    }

    /**
     * Both caches stay null until the matching accessor is first called; after that every call
     * returns the same instance.
     */
    private static RenderType additiveGlow;
    private static RenderType additiveSwirl;

    /** Additive glow render type, created on first use. */
    public static RenderType glow() {
        if (additiveGlow == null) {
            additiveGlow = additive("huntik_fx_glow", GLOW);
        }
        return additiveGlow;
    }

    /** Additive swirl render type, created on first use. */
    public static RenderType swirl() {
        if (additiveSwirl == null) {
            additiveSwirl = additive("huntik_fx_swirl", SWIRL);
        }
        return additiveSwirl;
    }

    /** Translucent emissive swirl texture for dark effects. */
    public static RenderType dark() {
        // Uses translucent blending instead of additive, so dark colours can dim what is behind
        // them. Additive blending can only brighten.
        return RenderType.entityTranslucentEmissive(SWIRL);
    }

    // ---- world-anchor resolution ----

    public static Vec3 hand(LivingEntity caster, float pt) {
        // Body yaw is used, not head yaw, so the hand follows the torso while the caster looks
        // around.
        double yaw = Math.toRadians(Mth.rotLerp(pt, caster.yBodyRotO, caster.yBodyRot));
        double side = caster.getMainArm() == HumanoidArm.RIGHT ? 1 : -1;
        double x = Mth.lerp(pt, caster.xo, caster.getX());
        double y = Mth.lerp(pt, caster.yo, caster.getY());
        double z = Mth.lerp(pt, caster.zo, caster.getZ());
        double s = Math.sin(yaw), c = Math.cos(yaw);
        // Offsets are scaled to the entity's height relative to 1.8, so smaller or larger casters
        // get proportionally placed hands.
        double scale = caster.getBbHeight() / 1.8;
        double fwd = 0.45 * scale;
        // At yaw 0 (s=0, c=1) with height 1.8 and a right main arm, the point is 0.36 to the side
        // on x, 0.45 forward on +z, and 0.35 below the eyes. Yaw rotates those offsets around the
        // vertical axis.
        return new Vec3(x - c * 0.36 * side * scale - s * fwd, y + caster.getEyeHeight() - 0.35 * scale,
                z - s * 0.36 * side * scale + c * fwd);
    }

    public static Vec3 center(Entity entity, float pt) {
        // Returns the middle of the bounding box height above the interpolated feet position.
        return new Vec3(Mth.lerp(pt, entity.xo, entity.getX()),
                Mth.lerp(pt, entity.yo, entity.getY()) + entity.getBbHeight() * 0.5,
                Mth.lerp(pt, entity.zo, entity.getZ()));
    }

    /** Stream/ray endpoint: homed entity, else view-aimed point, else the stored world point. */
    public static Vec3 streamEnd(SpellFxClient.Fx fx, LivingEntity caster, float pt) {
        if (fx.target != null) {
            return center(fx.target, pt);
        }
        // A stored point with only a positive x component is read as an aim distance rather than a
        // world position; any other value of dir is returned as the endpoint unchanged.
        double aim = fx.dir.x > 0 && fx.dir.y == 0 && fx.dir.z == 0 ? fx.dir.x : -1;
        // For example, dir=(12,0,0) gives aim 12, so the beam reaches 12 blocks along the view. A
        // dir such as (5,64,3) is returned as-is as a world position.
        if (aim < 0) {
            return fx.dir;
        }
        Vec3 eye = new Vec3(Mth.lerp(pt, caster.xo, caster.getX()),
                Mth.lerp(pt, caster.yo, caster.getY()) + caster.getEyeHeight(),
                Mth.lerp(pt, caster.zo, caster.getZ()));
        Vec3 dir = caster.getViewVector(pt);
        Vec3 end = eye.add(dir.scale(aim));
        // The clip tests block colliders only and ignores fluids. The beam stops at the first
        // solid block; on a miss it uses the full aim-length point.
        BlockHitResult hit = caster.level().clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        return hit.getType() == HitResult.Type.MISS ? end : hit.getLocation();
    }

    // ---- color & vertex helpers ----

    public static int argb(int alpha, int rgb) {
        // The alpha is clamped to 0..255 before shifting, so out-of-range input cannot spill into
        // the colour bits. The top byte of rgb is discarded.
        return (Mth.clamp(alpha, 0, 255) << 24) | (rgb & 0xFFFFFF);
    }

    public static int scaled(int argb, float factor) {
        // Each channel is multiplied and clamped separately. For example, 0x80 * 1.5 = 192, and
        // 0xC0 * 2 is clamped to 255.
        int r = Mth.clamp((int) (((argb >> 16) & 0xFF) * factor), 0, 255);
        int g = Mth.clamp((int) (((argb >> 8) & 0xFF) * factor), 0, 255);
        int b = Mth.clamp((int) ((argb & 0xFF) * factor), 0, 255);
        // The input alpha is dropped and the result is always fully opaque.
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    public static void v(VertexConsumer vc, PoseStack.Pose pose, double x, double y, double z, float u, float v, int color, int light) {
        // The normal is always straight up, transformed by the pose, and there is no overlay tint.
        vc.addVertex(pose, (float) x, (float) y, (float) z).setColor(color).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, 0, 1, 0);
    }

    /** A quad through four world points, in a,b,c,d order. */
    public static void quad(VertexConsumer vc, PoseStack.Pose pose, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                            int color, float u0, float u1, float v0, float v1, int light) {
        // The texture corners go (u0,v0), (u1,v0), (u1,v1), (u0,v1), so a and c sit at opposite
        // corners of the texture.
        v(vc, pose, a.x, a.y, a.z, u0, v0, color, light);
        v(vc, pose, b.x, b.y, b.z, u1, v0, color, light);
        v(vc, pose, c.x, c.y, c.z, u1, v1, color, light);
        v(vc, pose, d.x, d.y, d.z, u0, v1, color, light);
    }

    /** Ribbon through a polyline; per-point width/color; u runs ~0..1 offset by uBase. */
    public static void ribbon(VertexConsumer vc, PoseStack.Pose pose, Vec3[] points, float[] widths, int[] colors, float uBase) {
        int n = points.length;
        for (int i = 0; i < n - 1; i++) {
            Vec3 a = points[i];
            Vec3 b = points[i + 1];
            Vec3 dir = b.subtract(a);
            Vec3 na = a.normalize();
            Vec3 nb = b.normalize();
            // Crossing the segment with the direction from the origin to each point makes the
            // width vector perpendicular to both. When points are given relative to the camera,
            // this turns the ribbon to face the viewer.
            Vec3 rightA = dir.cross(na);
            Vec3 rightB = dir.cross(nb);
            // Skips a segment whose direction is parallel to the view direction or has zero
            // length, because the width vector has no defined direction there.
            if (rightA.lengthSqr() < 1.0e-8 || rightB.lengthSqr() < 1.0e-8) {
                continue;
            }
            // The width is split evenly on both sides of the centre line, and each end uses its
            // own point's width.
            rightA = rightA.normalize().scale(widths[i] * 0.5);
            rightB = rightB.normalize().scale(widths[i + 1] * 0.5);
            // With n points u spans uBase to uBase + 1, so varying uBase per frame scrolls the
            // texture along the ribbon.
            float u0 = uBase + i / (float) (n - 1);
            float u1 = uBase + (i + 1) / (float) (n - 1);
            // Each segment's outer edges are built from its own endpoints, so neighbouring
            // segments share edge positions and the ribbon stays continuous.
            v(vc, pose, a.x + rightA.x, a.y + rightA.y, a.z + rightA.z, u0, 0, colors[i], FULL_BRIGHT);
            v(vc, pose, b.x + rightB.x, b.y + rightB.y, b.z + rightB.z, u1, 0, colors[i + 1], FULL_BRIGHT);
            v(vc, pose, b.x - rightB.x, b.y - rightB.y, b.z - rightB.z, u1, 1, colors[i + 1], FULL_BRIGHT);
            v(vc, pose, a.x - rightA.x, a.y - rightA.y, a.z - rightA.z, u0, 1, colors[i], FULL_BRIGHT);
        }
    }

    /** Straight flowing beam from a to b as a subdivided ribbon. */
    public static void line(VertexConsumer vc, PoseStack.Pose pose, Vec3 a, Vec3 b, float width, int color, int segments, float uBase) {
        // Builds segments+1 evenly spaced points with the same width and colour, so more segments
        // give finer texture scrolling along the beam.
        Vec3[] points = new Vec3[segments + 1];
        float[] widths = new float[segments + 1];
        int[] colors = new int[segments + 1];
        for (int i = 0; i <= segments; i++) {
            points[i] = a.lerp(b, i / (double) segments);
            widths[i] = width;
            colors[i] = color;
        }
        ribbon(vc, pose, points, widths, colors, uBase);
    }

    /** Flat ring around "normal" at center; u runs around, v radius. */
    public static void ring(VertexConsumer vc, PoseStack.Pose pose, Vec3 center, Vec3 normal,
                            double radius, double width, int color, int segs) {
        Vec3 axis = normal.normalize();
        // Crossing with world up fails when the axis is nearly vertical, so past |y| 0.9 the x
        // axis is used instead. u and v are then unit vectors spanning the ring's plane.
        Vec3 u = Math.abs(axis.y) < 0.9 ? axis.cross(new Vec3(0, 1, 0)).normalize() : axis.cross(new Vec3(1, 0, 0)).normalize();
        Vec3 v = axis.cross(u).normalize();
        for (int i = 0; i < segs; i++) {
            double a0 = Math.PI * 2 * i / segs;
            double a1 = Math.PI * 2 * (i + 1) / segs;
            Vec3 o0 = u.scale(Math.cos(a0)).add(v.scale(Math.sin(a0)));
            Vec3 o1 = u.scale(Math.cos(a1)).add(v.scale(Math.sin(a1)));
            Vec3 p0 = center.add(o0.scale(radius));
            Vec3 p1 = center.add(o1.scale(radius));
            // Each segment runs from radius outward to radius+width, and u steps i/segs around the
            // circle.
            Vec3 p2 = center.add(o1.scale(radius + width));
            Vec3 p3 = center.add(o0.scale(radius + width));
            quad(vc, pose, p0, p1, p2, p3, color, i / (float) segs, (i + 1) / (float) segs, 0, 1, FULL_BRIGHT);
        }
    }

    /** Flat disc; center color -> edge color. */
    public static void disc(VertexConsumer vc, PoseStack.Pose pose, Vec3 center, Vec3 normal,
                            double radius, int centerColor, int edgeColor, float rotation, int rings) {
        Vec3 axis = normal.normalize();
        Vec3 u = Math.abs(axis.y) < 0.9 ? axis.cross(new Vec3(0, 1, 0)).normalize() : axis.cross(new Vec3(1, 0, 0)).normalize();
        Vec3 v = axis.cross(u).normalize();
        // Each ring band uses a fixed 24 angular segments.
        int segs = 24;
        for (int r = 0; r < rings; r++) {
            double r0 = radius * r / rings;
            double r1 = radius * (r + 1) / rings;
            // Band colours interpolate by fraction of radius. With rings=2, the inner band fades
            // from centerColor to the midpoint colour and the outer band from there to edgeColor.
            int c0 = lerpColor(centerColor, edgeColor, r / (float) rings);
            int c1 = lerpColor(centerColor, edgeColor, (r + 1) / (float) rings);
            for (int i = 0; i < segs; i++) {
                double a0 = Math.PI * 2 * i / segs;
                double a1 = Math.PI * 2 * (i + 1) / segs;
                Vec3 o0 = u.scale(Math.cos(a0)).add(v.scale(Math.sin(a0)));
                Vec3 o1 = u.scale(Math.cos(a1)).add(v.scale(Math.sin(a1)));
                // UVs offset by the rotation make the texture spin.
                float ua0 = 0.5f + (float) (Math.cos(a0 + rotation) * 0.5 * r / rings);
                float va0 = 0.5f + (float) (Math.sin(a0 + rotation) * 0.5 * r / rings);
                float ua1 = 0.5f + (float) (Math.cos(a1 + rotation) * 0.5 * r / rings);
                float va1 = 0.5f + (float) (Math.sin(a1 + rotation) * 0.5 * r / rings);
                float ub0 = 0.5f + (float) (Math.cos(a1 + rotation) * 0.5 * (r + 1) / rings);
                float vb0 = 0.5f + (float) (Math.sin(a1 + rotation) * 0.5 * (r + 1) / rings);
                float ub1 = 0.5f + (float) (Math.cos(a0 + rotation) * 0.5 * (r + 1) / rings);
                float vb1 = 0.5f + (float) (Math.sin(a0 + rotation) * 0.5 * (r + 1) / rings);
                // In band 0, r0 is zero, so p0 and p1 both sit at the centre and the quad becomes
                // a triangle.
                Vec3 p0 = center.add(o0.scale(r0));
                Vec3 p1 = center.add(o1.scale(r0));
                Vec3 p2 = center.add(o1.scale(r1));
                Vec3 p3 = center.add(o0.scale(r1));
                v(vc, pose, p0.x, p0.y, p0.z, ua0, va0, c0, FULL_BRIGHT);
                v(vc, pose, p1.x, p1.y, p1.z, ua1, va1, c0, FULL_BRIGHT);
                v(vc, pose, p2.x, p2.y, p2.z, ub0, vb0, c1, FULL_BRIGHT);
                v(vc, pose, p3.x, p3.y, p3.z, ub1, vb1, c1, FULL_BRIGHT);
            }
        }
    }

    public static int lerpColor(int from, int to, float t) {
        // The alpha is read with an unsigned shift so alphas of 128 and above stay positive. The
        // other channels are masked. Each channel is truncated toward zero after interpolation.
        int a = (int) Mth.lerp(t, from >>> 24, to >>> 24);
        int r = (int) Mth.lerp(t, (from >> 16) & 0xFF, (to >> 16) & 0xFF);
        int g = (int) Mth.lerp(t, (from >> 8) & 0xFF, (to >> 8) & 0xFF);
        int b = (int) Mth.lerp(t, from & 0xFF, to & 0xFF);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /** Quadratic bezier point. */
    public static Vec3 bezier(Vec3 a, Vec3 control, Vec3 b, double t) {
        double it = 1 - t;
        // At t=0.5 the point is 0.25a + 0.5control + 0.25b. The curve passes through a and b but
        // generally not through control.
        return a.scale(it * it).add(control.scale(2 * it * t)).add(b.scale(t * t));
    }

    /** 4-sided pointed shard from base toward tip; hw is the base half-width. */
    public static void shard(VertexConsumer vc, PoseStack.Pose pose, Vec3 base, Vec3 tip, double hw, int color, int light) {
        Vec3 dir = tip.subtract(base).normalize();
        Vec3 u = Math.abs(dir.y) < 0.9 ? dir.cross(new Vec3(0, 1, 0)).normalize() : dir.cross(new Vec3(1, 0, 0)).normalize();
        Vec3 v = dir.cross(u).normalize();
        // The four base corners lie at ±hw along the two perpendicular axes, forming a diamond
        // around the base.
        Vec3[] corners = {base.add(u.scale(hw)), base.add(v.scale(hw)), base.add(u.scale(-hw)), base.add(v.scale(-hw))};
        for (int i = 0; i < 4; i++) {
            Vec3 a = corners[i];
            // The mask wraps the last corner back to the first, so the fourth face closes the
            // shard.
            Vec3 b = corners[(i + 1) & 3];
            v(vc, pose, a.x, a.y, a.z, 0, 1, color, light);
            v(vc, pose, b.x, b.y, b.z, 1, 1, color, light);
            v(vc, pose, tip.x, tip.y, tip.z, 0.5f, 0, color, light);
            // The tip is emitted twice, so each quad collapses to a triangle from one base edge to
            // the tip.
            v(vc, pose, tip.x, tip.y, tip.z, 0.5f, 0, color, light);
        }
    }
}
