package com.jalmerel.titan;

import com.jalmerel.entity.TitanEntity;

import net.minecraft.util.Mth;

/**
 * Stride lengths used to match a Titan's walk animation to its ground speed.
 */
public final class TitanStride {
    private TitanStride() {}

    /** Stride length in blocks; 0 = no stride set. */
    public static double strideBlocks(TitanDefinition titan) {
        return switch (titan) {
            case PENDRAGON -> 3.5;
            case YMIR -> 3.0;
            case ARAKNOS -> 3.0;
            case BEHEMOTH -> 4.0;
            case BRAHE -> 2.5;
            case ADAMASTOR -> 3.5;
            default -> 0.0;
        };
    }

    /**
     * Walk animation rate from ground speed and stride length, clamped to 0.2..3.0;
     * 1.0 for Titans without a stride.
     */
    public static double walkRate(TitanEntity titan, double limbSwing) {
        double strideBlocks = strideBlocks(titan.definition());
        if (strideBlocks <= 0) return 1.0;
        // Ground speed times 20 turns a per-tick rate into a per-second one.
        double speed = titan.clientGroundSpeed() * 20.0;
        // One walk cycle covers two strides; 6 blocks a second on a 3-block stride gives 1.0.
        return Mth.clamp(speed / (2.0 * strideBlocks), 0.2, 3.0);
    }
}
