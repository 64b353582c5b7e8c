package com.jalmerel.amazon;

import net.minecraft.core.BlockPos;

/**
 * Points of the Amazon village template, relative to its origin. The template is placed without
 * rotation or mirror, so these offsets are added to the origin as they are.
 */
public final class AmazonLayout {
    /**
     * Constants only. All three points share x 32 and ground level; the gate is 30 blocks north of
     * the arena centre and the altar 8 blocks south.
     */
    private AmazonLayout() {}

    /**
     * The trial arena's centre. Template y 4 is ground level (the origin sits four blocks under the
     * surface, see {@link AmazonVillageTemplatePiece#originY}).
     */
    public static final BlockPos ARENA = new BlockPos(32, 4, 32);
    /** The village gate, where an assault arrives. */
    public static final BlockPos GATE = new BlockPos(32, 4, 2);
    /** The arena's altar, where the ring is placed. */
    public static final BlockPos ALTAR = new BlockPos(32, 4, 40);
}
