package com.jalmerel.joanina;

import net.minecraft.core.BlockPos;

/**
 * Dimensions and fixed positions of the Biblioteca Joanina template.
 *
 * <p>Y: the template's ground layer sits {@link #GROUND_LAYER} blocks above its base, so the
 * piece is anchored that many layers lower ({@link BibliotecaJoaninaPiece#originY}).
 */
public final class JoaninaLayout
{
    public static final int SIZE_X = 45;
    /**
     * The template is 45 wide in X, 40 high and 95 long in Z; the shelf scan and the blend
     * footprint use these sizes.
     */
    public static final int SIZE_Y = 40;
    public static final int SIZE_Z = 95;

    /** How far below the ground the template's base is placed. */
    public static final int GROUND_LAYER = 10;

    /** Template-relative position of the shelf that always gets a spell book. */
    public static final BlockPos SPELL_SHELF = new BlockPos(18, 9, 32);

    /** Chance for any shelf to get a spell book, on top of {@link #SPELL_SHELF}. */
    public static final float SPELL_BOOK_CHANCE = 0.04F;

    private JoaninaLayout()
    {
    }
}
