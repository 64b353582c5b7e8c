package com.jalmerel.batalha;

import net.minecraft.core.BlockPos;

/**
 * Template dimensions and regions of the Batalha monastery, relative to its template origin.
 */
public final class BatalhaLayout {
    private BatalhaLayout() {}

    /**
     * Offsets in the other constants stay within 0..SIZE-1 on each axis, so a smaller size would
     * push the crypt or mosaic outside the stamped template.
     */
    public static final int SIZE_X = 84;
    public static final int SIZE_Y = 58;
    public static final int SIZE_Z = 130;

    /**
     * Template y 12 lands on the surface, so template y 0 is 12 blocks below ground.
     */
    public static final int GROUND_LAYER = 12;   // template layer that sits at ground level

    /** Horizontal bounds of the chapel. */
    public static final int CHAPEL_X0 = 4, CHAPEL_X1 = 26;
    public static final int CHAPEL_Z0 = 12, CHAPEL_Z1 = 34;

    /** Bounds of the crypt; Y is relative to the ground layer. */
    public static final int CRYPT_X0 = 6, CRYPT_X1 = 18;
    public static final int CRYPT_Z0 = 14, CRYPT_Z1 = 32;
    /**
     * Crypt Y values are added to GROUND_LAYER, so the crypt spans template y 5..10, all
     * underground.
     */
    public static final int CRYPT_Y0 = -7, CRYPT_Y1 = -2;

    /** The Mosaic's seal block, relative to the template origin. */
    public static final BlockPos MOSAIC_CENTRE = new BlockPos(5, 8, 23);
}
