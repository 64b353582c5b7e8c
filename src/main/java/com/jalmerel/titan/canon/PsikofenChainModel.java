package com.jalmerel.titan.canon;

/**
 * Psikofen's chain pieces as quad lists for {@code PsikofenClient}: each quad is four corners
 * {x, y, z} in chain units (x sideways, y along the chain, z up), then the texture rectangle
 * {u0, v0, u1, v1} in 1024-pixel units. Links are about 1.5 units long, the chain's link spacing.
 * The shapes are plain placeholders: two flat plates crossing each other, a cube and an octahedron.
 */
public final class PsikofenChainModel {

    private PsikofenChainModel() {}

    /** A link lying flat across the chain. */
    public static final float[][] LINK_A = box(0.5f, 0.75f, 0.1f, 0, 0, 64, 96);
    /** A link standing up, turned a quarter from {@link #LINK_A}. */
    public static final float[][] LINK_B = box(0.1f, 0.75f, 0.5f, 64, 0, 128, 96);
    /** The first hand's chain head. */
    public static final float[][] SPHERE = box(0.6f, 0.6f, 0.6f, 128, 0, 224, 96);
    /** The second hand's chain head. */
    public static final float[][] DIAMOND = octahedron(0.6f, 1.0f, 224, 0, 320, 96);

    /**
     * Flattens to 16 floats: the four corners' 12 coordinates in order, then u0, v0, u1, v1.
     */
    private static float[] quad(float[] a, float[] b, float[] c, float[] d, float u0, float v0, float u1, float v1) {
        return new float[]{a[0], a[1], a[2], b[0], b[1], b[2], c[0], c[1], c[2], d[0], d[1], d[2], u0, v0, u1, v1};
    }

    /**
     * x, y, z are half extents. Bit 0 of i picks the sign of x, bit 1 of y and bit 2 of z, so p[5]
     * (binary 101) is {x, -y, z}. LINK_A's y of 0.75 spans 1.5 units, one link spacing.
     */
    private static float[][] box(float x, float y, float z, float u0, float v0, float u1, float v1) {
        float[][] p = new float[8][];
        for (int i = 0; i < 8; i++) {
            p[i] = new float[]{(i & 1) == 0 ? -x : x, (i & 2) == 0 ? -y : y, (i & 4) == 0 ? -z : z};
        }
        // Faces in order: -z, +z, -y, +y, -x, +x. Opposite faces run their corners in mirrored
        // order. All six share the one texture rectangle.
        return new float[][]{
                quad(p[0], p[1], p[3], p[2], u0, v0, u1, v1), quad(p[4], p[6], p[7], p[5], u0, v0, u1, v1),
                quad(p[0], p[4], p[5], p[1], u0, v0, u1, v1), quad(p[2], p[3], p[7], p[6], u0, v0, u1, v1),
                quad(p[0], p[2], p[6], p[4], u0, v0, u1, v1), quad(p[1], p[5], p[7], p[3], u0, v0, u1, v1)};
    }

    /** Eight triangles, each a quad whose last corner repeats the third. */
    private static float[][] octahedron(float r, float tip, float u0, float v0, float u1, float v1) {
        float[] top = {0, tip, 0}, bottom = {0, -tip, 0};
        // The ring lies in the x/z plane, with tips on y. So DIAMOND (r 0.6, tip 1.0) is taller
        // along the chain than it is wide.
        float[][] ring = {{r, 0, 0}, {0, 0, r}, {-r, 0, 0}, {0, 0, -r}};
        float[][] quads = new float[8][];
        for (int i = 0; i < 4; i++) {
            // The modulo pairs ring 3 with ring 0, closing the ring.
            float[] a = ring[i], b = ring[(i + 1) % 4];
            quads[i] = quad(a, b, top, top, u0, v0, u1, v1);
            // The lower triangle takes the pair reversed, mirroring the upper triangle's corner
            // order.
            quads[i + 4] = quad(b, a, bottom, bottom, u0, v0, u1, v1);
        }
        return quads;
    }
}
