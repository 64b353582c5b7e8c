package com.jalmerel.atlantis;

import net.minecraft.world.level.block.TransparentBlock;

/** The see-through veil of the city: the dome over Atlantis and the light curtains inside it. */
public final class VeilBlock extends TransparentBlock {
    /**
     * Adjacent veil blocks hide their shared faces, as glass does.
     */
    public VeilBlock(Properties properties) {
        super(properties);
    }
}
