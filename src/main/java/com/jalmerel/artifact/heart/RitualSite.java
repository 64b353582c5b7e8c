package com.jalmerel.artifact.heart;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

/**
 * What a ritual needs from whatever hosts it. {@link HeartRitual} runs the
 * clock, the instability, and the failure; the host decides what success means
 * and takes the power source back.
 */
public interface RitualSite {
    /** The dimension the ritual runs in — it must be server-side. */
    ServerLevel ritualLevel();

    /** The ritual's block; particles flow from it toward the channeler. */
    BlockPos ritualPos();

    /** Hands the power source back when the ritual ends. */
    void returnPowerSource(ItemStack powerSource);

    /** Runs at completion, synchronously, before the power source is returned. */
    void onRitualSucceeded(HeartRitual.Session session);

    /**
     * Runs when the ritual fails, before the session's power source returns, after
     * {@link HeartRitual}'s own consequences (particles, backlash or tag).
     * Default: nothing.
     */
    default void onRitualFailed(HeartRitual.Session session) {}
}
