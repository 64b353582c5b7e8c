/*
 * Static helpers that turn shape parameters (centres, axes, radii, a packed 0xRRGGBB colour and a
 * 0..1 alpha) into position-and-colour vertices on a caller-supplied VertexConsumer. Each shape
 * builds a local basis with perpendicular, works out quad corners and passes them to
 * emitDoubleSidedQuad, which writes four triangles per quad so the shape shows from both sides.
 * The consumer must therefore accept a plain triangle list of position and colour vertices. Alpha
 * is clamped to 0..1 and scaled to 0..255 everywhere, and colour channels are unpacked by
 * shifting.
 */
package com.jalmerel.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Low-level client-side drawing helpers for layered ring/aura effects:
 * solid blocky pulse rings, hollow prism beams, forward speed lines and synaptic sparks.
 */
public final class SpellVfxPrimitives {

    private SpellVfxPrimitives() {
    }

    /**
     * Emits a hollow ring rasterized as blocky voxels/pixels.
     * Value of {@code pixelSize} defines the footprint size of each pixel block.
     */
    public static void drawVoxelRing(VertexConsumer consumer, Matrix4f pose, Vec3 center, Vec3 axis, float radius, float width, float pixelSize, int color, float alpha) {
        // Skips nearly invisible or degenerate rings; the pixelSize check also keeps the divisions
        // below away from zero.
        if (alpha <= 0.001F || radius <= 0.01F || pixelSize <= 0.001F) {
            return;
        }

        // n, u and v form an orthonormal frame, and the ring lies in the u–v plane.
        Vec3 n = axis.normalize();
        Vec3 u = perpendicular(n);
        Vec3 v = n.cross(u).normalize();

        // Radii are measured in pixel units: radius 1, width 0.5 and pixelSize 0.25 give outerPx 5
        // and innerPx 3, so maxPx is 5.
        float outerPx = (radius + width * 0.5F) / pixelSize;
        float innerPx = Math.max(0.0F, (radius - width * 0.5F) / pixelSize);

        int maxPx = (int) Math.ceil(outerPx);

        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        int a = (int) (Mth.clamp(alpha, 0.0F, 1.0F) * 255.0F);

        // Only the first quadrant of the grid is scanned, and each hit is mirrored into the other
        // three. The px != 0 and py != 0 checks stop cells on an axis from being emitted twice.
        for (int px = 0; px <= maxPx; px++) {
            for (int py = 0; py <= maxPx; py++) {
                float dist = (float) Math.sqrt(px * px + py * py);
                // The 0.25 slack widens the band so edge cells still count: (5,1) has dist ≈ 5.10,
                // which is ≤ 5.25, so it is drawn.
                if (dist <= outerPx + 0.25F && dist >= innerPx - 0.25F) {
                    emitVoxelPixel(consumer, pose, center, u, v, px, py, pixelSize, r, g, b, a);
                    if (px != 0) {
                        emitVoxelPixel(consumer, pose, center, u, v, -px, py, pixelSize, r, g, b, a);
                    }
                    if (py != 0) {
                        emitVoxelPixel(consumer, pose, center, u, v, px, -py, pixelSize, r, g, b, a);
                    }
                    if (px != 0 && py != 0) {
                        emitVoxelPixel(consumer, pose, center, u, v, -px, -py, pixelSize, r, g, b, a);
                    }
                }
            }
        }
    }

    private static void emitVoxelPixel(
            VertexConsumer consumer, Matrix4f pose, Vec3 center, Vec3 u, Vec3 v, int px, int py, float pixelSize, int r, int g, int b, int a
    ) {
        float ox = px * pixelSize;
        float oy = py * pixelSize;
        // Half-size 0.48 makes each block 96% of pixelSize, which leaves a thin gap between
        // neighbouring blocks.
        float hs = pixelSize * 0.48F;

        Vec3 p1 = center.add(u.scale(ox - hs)).add(v.scale(oy - hs));
        Vec3 p2 = center.add(u.scale(ox + hs)).add(v.scale(oy - hs));
        Vec3 p3 = center.add(u.scale(ox + hs)).add(v.scale(oy + hs));
        Vec3 p4 = center.add(u.scale(ox - hs)).add(v.scale(oy + hs));

        emitDoubleSidedQuad(consumer, pose, p1, p2, p3, p4, r, g, b, a, a, a, a);
    }

    /**
     * Draws a prism beam:
     * outer square tube shell and an inner pure white core.
     *
     * @param shellRadius radius of the translucent outer tube
     * @param shellColor  RGB hue of outer shell
     * @param shellAlpha  transparency scale of the beam
     * @param pulse       factor raising the shell's opacity
     */
    public static void drawPrismBeam(VertexConsumer consumer, Matrix4f pose, Vec3 start, Vec3 end, float shellRadius, int shellColor, float shellAlpha, float pulse) {
        Vec3 axis = end.subtract(start);
        // A near-zero start-to-end vector has no direction to build a cross-section from, so
        // nothing is drawn.
        if (axis.lengthSqr() < 1.0E-6D) return;
        Vec3 n = axis.normalize();

        Vec3 shellU = perpendicular(n).scale(shellRadius);
        // shellV is perpendicular to both n and shellU and is rescaled, so the cross-section is a
        // square with half-width shellRadius.
        Vec3 shellV = n.cross(shellU.normalize()).normalize().scale(shellRadius);

        // The core is 45% of the shell's size and is emitted before the shell. Its alpha ignores
        // pulse, while the shell's alpha goes from 0.45 to 0.6 of shellAlpha as pulse goes from 0
        // to 1.
        float coreRadius = shellRadius * 0.45F;
        Vec3 coreU = perpendicular(n).scale(coreRadius);
        Vec3 coreV = n.cross(coreU.normalize()).normalize().scale(coreRadius);

        // 1. Core Slice: Pure White Beam
        drawTubeQuads(consumer, pose, start, end, coreU, coreV, 0xFFFFFF, shellAlpha * 0.95F);

        // 2. Main Prism Shell: Solid/Glowing Color Shell
        drawTubeQuads(consumer, pose, start, end, shellU, shellV, shellColor, shellAlpha * (0.45F + 0.15F * pulse));
    }

    /**
     * Only the four long side faces of the square tube are emitted; the ends stay open. Opacity
     * falls from alpha at the start to 85% of it at the end.
     */
    private static void drawTubeQuads(VertexConsumer consumer, Matrix4f pose, Vec3 start, Vec3 end, Vec3 u, Vec3 v, int color, float alpha) {
        Vec3[] startVertices = new Vec3[]{
                start.add(u).add(v),
                start.subtract(u).add(v),
                start.subtract(u).subtract(v),
                start.add(u).subtract(v)
        };
        Vec3[] endVertices = new Vec3[]{
                end.add(u).add(v),
                end.subtract(u).add(v),
                end.subtract(u).subtract(v),
                end.add(u).subtract(v)
        };

        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        int startA = (int) (Mth.clamp(alpha, 0.0F, 1.0F) * 255.0F);
        int endA = (int) (Mth.clamp(alpha * 0.85F, 0.0F, 1.0F) * 255.0F);

        for (int side = 0; side < 4; side++) {
            // & 3 wraps side 3 back to corner 0, which closes the fourth face.
            int next = (side + 1) & 3;
            emitDoubleSidedQuad(consumer, pose, startVertices[side], endVertices[side], endVertices[next],
                    startVertices[next], r, g, b, startA, endA, endA, startA);
        }
    }

    /**
     * Draws a flat streak that fades out towards its tip, simulating high-velocity speed lines.
     */
    public static void drawSpeedLine(VertexConsumer consumer, Matrix4f pose, Vec3 origin, Vec3 dir, float length, float width, int color, float a) {
        // The streak is a single quad in the plane of dir and perpendicular(dir), with total width
        // width and length length.
        Vec3 n = dir.normalize();
        Vec3 perp = perpendicular(n).scale(width * 0.5F);

        Vec3 pBase = origin;
        Vec3 pTip = origin.add(n.scale(length));

        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        int alpha = (int) (Mth.clamp(a, 0.0F, 1.0F) * 255.0F);

        // Base is opaque, tip fades to fully transparent
        emitDoubleSidedQuad(consumer, pose,
                pBase.add(perp), pBase.subtract(perp), pTip.subtract(perp), pTip.add(perp),
                r, g, b, alpha, alpha, 0, 0);
    }

    /**
     * Draws a thin rotated cross representing a synaptic collision spark.
     */
    public static void drawSynapticSpark(VertexConsumer consumer, Matrix4f pose, Vec3 pos, float size, float angle, int color, float a) {
        // Both axes lie in the world XY plane, rotated by angle in radians about Z, so the cross
        // always faces along Z whatever the view.
        Vec3 xAxis = new Vec3(Math.cos(angle), Math.sin(angle), 0);
        Vec3 yAxis = new Vec3(-Math.sin(angle), Math.cos(angle), 0);

        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        int alpha = (int) (Mth.clamp(a, 0.0F, 1.0F) * 255.0F);

        float half = size * 0.5F;
        // Each bar is size long and 2 × 0.08 = 16% of size thick.
        float thin = size * 0.08F;

        // Bar along the rotated x axis
        emitDoubleSidedQuad(consumer, pose,
                pos.add(xAxis.scale(half)).add(yAxis.scale(thin)),
                pos.subtract(xAxis.scale(half)).add(yAxis.scale(thin)),
                pos.subtract(xAxis.scale(half)).subtract(yAxis.scale(thin)),
                pos.add(xAxis.scale(half)).subtract(yAxis.scale(thin)),
                r, g, b, alpha, alpha, alpha, alpha
        );

        // Bar along the rotated y axis
        emitDoubleSidedQuad(consumer, pose,
                pos.add(yAxis.scale(half)).add(xAxis.scale(thin)),
                pos.subtract(yAxis.scale(half)).add(xAxis.scale(thin)),
                pos.subtract(yAxis.scale(half)).subtract(xAxis.scale(thin)),
                pos.add(yAxis.scale(half)).subtract(xAxis.scale(thin)),
                r, g, b, alpha, alpha, alpha, alpha
        );
    }

    /**
     * Writes the triangles (p1,p2,p3) and (p1,p3,p4), then the same two with reversed winding,
     * which makes 12 vertices. Each corner keeps its own alpha, so the fades come from
     * interpolation across the triangles.
     */
    public static void emitDoubleSidedQuad(
            VertexConsumer consumer, Matrix4f pose, Vec3 p1, Vec3 p2, Vec3 p3, Vec3 p4, int r, int g, int b, int a1, int a2, int a3, int a4
    ) {
        vertex(consumer, pose, p1, r, g, b, a1);
        vertex(consumer, pose, p2, r, g, b, a2);
        vertex(consumer, pose, p3, r, g, b, a3);

        vertex(consumer, pose, p1, r, g, b, a1);
        vertex(consumer, pose, p3, r, g, b, a3);
        vertex(consumer, pose, p4, r, g, b, a4);

        vertex(consumer, pose, p3, r, g, b, a3);
        vertex(consumer, pose, p2, r, g, b, a2);
        vertex(consumer, pose, p1, r, g, b, a1);

        vertex(consumer, pose, p4, r, g, b, a4);
        vertex(consumer, pose, p3, r, g, b, a3);
        vertex(consumer, pose, p1, r, g, b, a1);
    }

    private static void vertex(VertexConsumer consumer, Matrix4f pose, Vec3 pos, int r, int g, int b, int a) {
        consumer.addVertex(pose, (float) pos.x, (float) pos.y, (float) pos.z).setColor(r, g, b, a);
    }

    public static Vec3 perpendicular(Vec3 n) {
        // Crossing with a helper nearly parallel to n would give an almost zero vector. So when n
        // is close to ±Y, the X axis is used instead of Y, and the result is a unit vector.
        Vec3 helper = Math.abs(n.y) > 0.99D ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        return n.cross(helper).normalize();
    }
}
