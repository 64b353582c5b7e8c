package com.jalmerel.atlantis;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** The Atlantean Cylinder, set on the pedestal to turn its glyph bands (see {@link PedestalBlock}). */
public final class AtlanteanCylinderItem extends Item {
    public AtlanteanCylinderItem(Properties properties) {
        super(properties);
    }

    /** A dropped cylinder never despawns, so the quest item cannot be lost. */
    @Override
    public int getEntityLifespan(ItemStack stack, Level level) {
        // An item entity's age is an int counter, so it can never reach this lifespan.
        return Integer.MAX_VALUE;
    }
}
