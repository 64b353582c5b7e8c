/*
 * Builds an Armorforge shield out of textured quads in item-pixel space, scaling every position by
 * 1/16 only when a vertex is emitted. renderFull draws a two-sided metal panel fanned from the
 * centre, rim walls, a box grip, and then emissive layers: a frame band, a centre diamond, four
 * runes and, while forgeFlash is above zero, an expanding ring. renderOverlayOnVanilla draws only
 * the emissive band, diamond and ring, for use over another shield's face. Every shape goes
 * through quad and vertex, with tri as a quad that repeats its last corner. Texture coordinates
 * come from each vertex's x and y, mapped into a per-part horizontal strip of the texture; the
 * class holds only constants.
 */
package com.jalmerel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Procedural builder for the Armorforge shield, in item-model pixel space.
 *
 * Coordinates are item pixels (scaled by {@link #PX} when emitted); the front panel
 * lies at z = -2 and the back at z = -1.2.
 */
public final class ArmorforgeShieldModel {
    private ArmorforgeShieldModel() {}

    public static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("huntik", "textures/spell/armorforge_shield.png");

    /**
     * Converts item pixels to model units; quad coordinates stay in pixels until vertex multiplies
     * them by this.
     */
    private static final float PX = 1.0f / 16.0f;
    /**
     * Passed as the light value for emissive parts, so they ignore the caller's packedLight.
     */
    private static final int FULL_BRIGHT = 15728880;

    // Shield silhouette in item-pixel space.
    private static final float[][] OUTLINE = {
            { -5.0f, -10.5f }, { 5.0f, -10.5f }, { 6.5f, -8.0f }, { 6.2f, -1.0f },
            { 3.8f, 5.5f }, { 0.0f, 10.0f },
            { -3.8f, 5.5f }, { -6.2f, -1.0f }, { -6.5f, -8.0f }
    };
    /**
     * Centre used as the apex of the panel fan, the inward direction for band insets, and the
     * middle of the ring.
     */
    private static final float CX = 0.0f, CY = -1.5f;

    // Shield surface planes.
    private static final float Z_FRONT = -2.0f;
    /**
     * Front faces have normal z = -1, so more negative z lies further out in front; the back plane
     * is 0.8 pixels behind the face.
     */
    private static final float Z_BACK = -1.2f;
    // Inlays sit in front of the face so they read as engraved into the metal.
    private static final float Z_FRAME = Z_FRONT - 0.35f;
    /**
     * The core plate sits furthest out; the ring is drawn 0.2 behind it, between the plate and the
     * frame.
     */
    private static final float Z_CORE = Z_FRONT - 0.6f;
    private static final float Z_RUNE = Z_FRONT - 0.06f;

    // Horizontal texture ranges for each part of the shield.
    private static final float PANEL_U0 = 0.0f, PANEL_U1 = 0.5f;
    /**
     * Each part reads its own strip of the texture: uOf maps x into the strip and vOf maps y over
     * the full height.
     */
    private static final float FRAME_U0 = 0.5f, FRAME_U1 = 0.75f;
    private static final float CORE_U0 = 0.75f, CORE_U1 = 1.0f;

    public static void renderFull(PoseStack pose, MultiBufferSource buffers, int light,
                                  float time, float activation, float forgeFlash) {
        PoseStack.Pose last = pose.last();

        // Metal panel; front and back so it is opaque from both sides.
        VertexConsumer panel = buffers.getBuffer(RenderType.entityTranslucentCull(TEXTURE));
        int metal = 0xE1FFD45A;

        // Each outline edge forms a triangle with the centre. The back copy lists b before a,
        // reversing the winding so that culling shows each side only from its own side.
        for (int i = 0; i < OUTLINE.length; i++) {
            float[] a = OUTLINE[i];
            float[] b = OUTLINE[(i + 1) % OUTLINE.length];
            tri(panel, last, CX, CY, Z_FRONT, a[0], a[1], Z_FRONT, b[0], b[1], Z_FRONT, metal, light,
                    0f, 0f, -1f, PANEL_U0, PANEL_U1);
            tri(panel, last, CX, CY, Z_BACK, b[0], b[1], Z_BACK, a[0], a[1], Z_BACK, 0xFFB0862A, light,
                    0f, 0f, 1f, PANEL_U0, PANEL_U1);
            // Side walls showing the shield's thickness at the rim.
            float ex = b[1] - a[1], ey = -(b[0] - a[0]);
            // (ex, ey) is the edge direction turned 90 degrees. For the top edge (-5,-10.5) to
            // (5,-10.5) it is (0,-10), which normalises to (0,-1), pointing outward. Two equal
            // consecutive points would make el zero and the normal NaN.
            float el = Mth.sqrt(ex * ex + ey * ey);
            quad(panel, last, a[0], a[1], Z_FRONT, b[0], b[1], Z_FRONT, b[0], b[1], Z_BACK, a[0], a[1], Z_BACK,
                    0xFFC89A30, light, ex / el, ey / el, 0f, PANEL_U0, PANEL_U1);
        }

        // The grip on the back of the shield.
        handle(panel, last, light);

        // Emissive frame, centre plate, runes and a ring burst when the forge flashes.
        VertexConsumer glow = buffers.getBuffer(RenderType.entityTranslucentEmissive(TEXTURE));
        // Pulse stays between 0.7 and 1.0. With pulse 0.7, activation 0 and no flash, glowing is
        // 0.525, giving a frame alpha of 123. With pulse 1 and activation 1 it reaches 1.1 and is
        // clamped to 1.
        float pulse = 0.85f + 0.15f * Mth.sin(time * 0.25f);
        float glowing = Mth.clamp(pulse * (0.75f + 0.35f * activation) + forgeFlash * 0.6f, 0f, 1f);
        int arc = argb((int) (235 * glowing), 0xFF, 0xEC, 0x8C);
        frame(glow, last, arc, 1.05f, Z_FRAME);

        // The core gets a 0.1 boost over glowing, so it stays a little brighter than the frame.
        int core = argb((int) (255 * Mth.clamp(glowing + 0.1f, 0f, 1f)), 0xFF, 0xFA, 0xD2);
        // Radius runs from 2.2 up to 3.4 at full activation and flash. The diamond is 1.3 times
        // taller than wide, matching the ring's vertical stretch.
        float radius = 2.2f + 0.4f * activation + 0.8f * forgeFlash;
        quad(glow, last,
                CX, CY - radius * 1.3f, Z_CORE, CX + radius, CY, Z_CORE,
                CX, CY + radius * 1.3f, Z_CORE, CX - radius, CY, Z_CORE,
                core, FULL_BRIGHT, 0f, 0f, -1f, CORE_U0, CORE_U1);

        // Rune marks on the face.
        int rune = argb((int) (150 * glowing), 0xFF, 0xD6, 0x5A);
        // Two runes slant upward from just above the centre and two slant downward from below it,
        // mirrored about x = 0.
        rune(glow, last, 0.0f, CY - 2.8f, -4.6f, CY - 6.9f, rune);
        rune(glow, last, 0.0f, CY - 2.8f, 4.6f, CY - 6.9f, rune);
        rune(glow, last, -1.6f, CY + 2.2f, -3.0f, CY + 6.1f, rune);
        rune(glow, last, 1.6f, CY + 2.2f, 3.0f, CY + 6.1f, rune);

        if (forgeFlash > 0f) {
            // The ring grows as the flash fades. At forgeFlash 1 its inner radius is 1.5, and at
            // 0.1 it is 1.5 + 0.9 * 9 = 9.6. Its alpha falls with the flash.
            ring(glow, last, 1.5f + (1.0f - forgeFlash) * 9.0f,
                    argb((int) (220 * forgeFlash), 0xFF, 0xFF, 0xDC));
        }
    }

    /**
     * The overlay drawn over another held shield (see {@link ArmorforgeShieldLayer}) —
     * it draws no shield model of its own, only a glowing border, a centre plate and
     * the flash ring, sitting just in front of the face plane so it does not z-fight.
     */
    public static void renderOverlayOnVanilla(PoseStack pose, MultiBufferSource buffers,
                                              float time, float activation, float forgeFlash) {
        PoseStack.Pose last = pose.last();
        VertexConsumer glow = buffers.getBuffer(RenderType.entityTranslucentEmissive(TEXTURE));

        // Pulse ranges over 0.6 to 1.0, a wider swing than in renderFull.
        float pulse = 0.8f + 0.2f * Mth.sin(time * 0.25f);
        float glowing = Mth.clamp(pulse * (0.7f + 0.4f * activation) + forgeFlash * 0.6f, 0f, 1f);

        // A glowing band around a rectangle covering the shield's face.
        int film = argb((int) (220 * glowing), 0xFF, 0xE2, 0x6E);
        // A 13.2 by 23.2 pixel rectangle for the band, in place of the Armorforge silhouette.
        float[][] face = {
                { -6.6f, -11.6f }, { 6.6f, -11.6f }, { 6.6f, 11.6f }, { -6.6f, 11.6f }
        };
        // The band is set 0.25 pixels out from the face plane, the distance that keeps it off the
        // shield surface.
        band(glow, last, face, 1.0f, Z_FRONT - 0.25f, film);

        int core = argb((int) (170 * glowing), 0xFF, 0xF5, 0xBE);
        float radius = 1.8f + 0.6f * forgeFlash;
        // This diamond is centred at y = 0, while the ring below still centres on CY.
        quad(glow, last,
                CX, -radius * 1.3f, Z_FRONT - 0.3f, CX + radius, 0.0f, Z_FRONT - 0.3f,
                CX, radius * 1.3f, Z_FRONT - 0.3f, CX - radius, 0.0f, Z_FRONT - 0.3f,
                core, FULL_BRIGHT, 0f, 0f, -1f, CORE_U0, CORE_U1);

        if (forgeFlash > 0f) {
            ring(glow, last, 1.5f + (1.0f - forgeFlash) * 9.0f,
                    argb((int) (200 * forgeFlash), 0xFF, 0xFF, 0xDC));
        }
    }

    /** The shield's outline band at z. */
    private static void frame(VertexConsumer buf, PoseStack.Pose m, int color, float width, float z) {
        band(buf, m, OUTLINE, width, z, color);
    }

    private static void band(VertexConsumer buf, PoseStack.Pose m, float[][] outline, float width, float z,
                             int color) {
        // Each inner vertex is pulled toward (CX, CY) by width * 1.3. For the corner (-5,-10.5) at
        // width 1.05, the unit direction (0.485, 0.874) moves it by about (0.66, 1.19). A vertex
        // exactly at the centre would divide by zero.
        int n = outline.length;
        float[][] inner = new float[n][2];
        for (int i = 0; i < n; i++) {
            float[] o = outline[i];
            float dx = CX - o[0], dy = CY - o[1];
            float len = Mth.sqrt(dx * dx + dy * dy);
            inner[i][0] = o[0] + dx / len * width * 1.3f;
            inner[i][1] = o[1] + dy / len * width * 1.3f;
        }
        // One quad per edge, joining outer i, outer j, inner j and inner i, closes the loop
        // through j = (i + 1) % n.
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            quad(buf, m, outline[i][0], outline[i][1], z, outline[j][0], outline[j][1], z,
                    inner[j][0], inner[j][1], z, inner[i][0], inner[i][1], z, color, FULL_BRIGHT,
                    0f, 0f, -1f, FRAME_U0, FRAME_U1);
        }
    }

    /** A short thick bar — the shield's rune marks, set just off the face. */
    private static void rune(VertexConsumer buf, PoseStack.Pose m, float x0, float y0, float x1, float y1,
                             int color) {
        float dx = x1 - x0, dy = y1 - y0;
        float len = Mth.sqrt(dx * dx + dy * dy);
        // A perpendicular offset of 0.35 on each side gives a bar 0.7 pixels wide. Identical end
        // points would make len zero.
        float px = -dy / len * 0.35f, py = dx / len * 0.35f;
        quad(buf, m,
                x0 + px, y0 + py, Z_RUNE, x1 + px, y1 + py, Z_RUNE,
                x1 - px, y1 - py, Z_RUNE, x0 - px, y0 - py, Z_RUNE,
                color, FULL_BRIGHT, 0f, 0f, -1f, FRAME_U0, FRAME_U1);
    }

    private static void ring(VertexConsumer buf, PoseStack.Pose m, float r, int color) {
        // Sixteen segments approximate the circle. y is scaled by 1.3 to match the diamond, and
        // the band is 0.7 pixels thick.
        int segments = 16;
        for (int i = 0; i < segments; i++) {
            float a0 = i * (float) (Math.PI * 2) / segments;
            float a1 = (i + 1) * (float) (Math.PI * 2) / segments;
            float inner = r, outer = r + 0.7f;
            quad(buf, m,
                    CX + Mth.cos(a0) * inner, CY + Mth.sin(a0) * inner * 1.3f, Z_CORE + 0.2f,
                    CX + Mth.cos(a1) * inner, CY + Mth.sin(a1) * inner * 1.3f, Z_CORE + 0.2f,
                    CX + Mth.cos(a1) * outer, CY + Mth.sin(a1) * outer * 1.3f, Z_CORE + 0.2f,
                    CX + Mth.cos(a0) * outer, CY + Mth.sin(a0) * outer * 1.3f, Z_CORE + 0.2f,
                    color, FULL_BRIGHT, 0f, 0f, -1f, CORE_U0, CORE_U1);
        }
    }

    /** A box-shaped grip behind the back panel; its face against the panel is not drawn. */
    private static void handle(VertexConsumer buf, PoseStack.Pose m, int bright) {
        int leather = 0xFF7A5418;
        float hx = 1.0f;
        float hy = 3.0f;
        // The grip reaches 6.2 pixels behind the back plane. Its z0 face lies against the panel
        // and is skipped.
        float z0 = Z_BACK, z1 = Z_BACK + 6.2f;

        // Five faces in order: the rear face, then left, right, bottom and top.
        quad(buf, m, -hx, -hy, z1, hx, -hy, z1, hx, hy, z1, -hx, hy, z1, leather, bright, 0f, 0f, 1f, PANEL_U0, PANEL_U1);
        quad(buf, m, -hx, -hy, z0, -hx, -hy, z1, -hx, hy, z1, -hx, hy, z0, leather, bright, -1f, 0f, 0f, PANEL_U0, PANEL_U1);
        quad(buf, m, hx, -hy, z1, hx, -hy, z0, hx, hy, z0, hx, hy, z1, leather, bright, 1f, 0f, 0f, PANEL_U0, PANEL_U1);
        quad(buf, m, -hx, -hy, z0, hx, -hy, z0, hx, -hy, z1, -hx, -hy, z1, leather, bright, 0f, -1f, 0f, PANEL_U0, PANEL_U1);
        quad(buf, m, -hx, hy, z1, hx, hy, z1, hx, hy, z0, -hx, hy, z0, leather, bright, 0f, 1f, 0f, PANEL_U0, PANEL_U1);
    }

    private static int argb(int a, int r, int g, int b) {
        // Only alpha is clamped; r, g and b must already be within 0 to 255 or they spill into
        // neighbouring channels.
        return (Mth.clamp(a, 0, 255) << 24) | (r << 16) | (g << 8) | b;
    }

    private static void tri(VertexConsumer buf, PoseStack.Pose m, float xa, float ya, float za,
                            float xb, float yb, float zb, float xc, float yc, float zc, int color,
                            int bright, float nx, float ny, float nz, float u0, float u1) {
        // Repeating c as the fourth corner makes a degenerate quad, so triangles share the quad
        // path.
        quad(buf, m, xa, ya, za, xb, yb, zb, xc, yc, zc, xc, yc, zc, color, bright, nx, ny, nz, u0, u1);
    }

    private static void quad(VertexConsumer buf, PoseStack.Pose m, float xa, float ya, float za,
                             float xb, float yb, float zb, float xc, float yc, float zc, float xd,
                             float yd, float zd, int color, int bright, float nx, float ny, float nz,
                             float u0, float u1) {
        vertex(buf, m, xa, ya, za, color, bright, nx, ny, nz, uOf(xa, u0, u1), vOf(ya));
        vertex(buf, m, xb, yb, zb, color, bright, nx, ny, nz, uOf(xb, u0, u1), vOf(yb));
        vertex(buf, m, xc, yc, zc, color, bright, nx, ny, nz, uOf(xc, u0, u1), vOf(yc));
        vertex(buf, m, xd, yd, zd, color, bright, nx, ny, nz, uOf(xd, u0, u1), vOf(yd));
    }

    private static float uOf(float x, float u0, float u1) {
        // Maps x over -7 to 7 onto the strip u0 to u1. For example, x = 0 in the panel strip gives
        // 0.25. Positions outside that range are clamped to the strip's edge.
        return u0 + (u1 - u0) * Mth.clamp((x + 7.0f) / 14.0f, 0f, 1f);
    }

    private static float vOf(float y) {
        // Maps y over -12 to 12 onto 0 to 1, so CY = -1.5 gives 0.4375.
        return Mth.clamp((y + 12.0f) / 24.0f, 0f, 1f);
    }

    private static void vertex(VertexConsumer buf, PoseStack.Pose m, float x, float y, float z,
                               int color, int bright, float nx, float ny, float nz, float u, float v) {
        // Positions are scaled by PX here, and the pose is applied both to the position and to the
        // normal.
        buf.addVertex(m, x * PX, y * PX, z * PX)
                .setColor(color)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(bright)
                .setNormal(m, nx, ny, nz);
    }
}
