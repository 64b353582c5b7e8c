package com.jalmerel.artifact.heart;

import net.minecraft.world.item.ItemStack;

/**
 * An item that can power a {@link HeartRitual}.
 */
public interface RitualPowerSource {
    /** The ritual power held by {@code stack}. */
    int ritualPower(ItemStack stack);
}
