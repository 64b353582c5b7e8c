package com.jalmerel.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** The Amulet of Will, the reward of Atlantis. */
public final class AmuletOfWillItem extends Item {
    public AmuletOfWillItem(Item.Properties properties) {
        super(properties);
    }

    /**
     * Always drawn with the enchantment glint, whatever the stack holds.
     */
    @Override
    public boolean isFoil(ItemStack stack) {
        return true;
    }

    @Override
    public int getEntityLifespan(ItemStack stack, Level level) {
        // A dropped artifact never despawns on age.
        return Integer.MAX_VALUE;
    }
}
