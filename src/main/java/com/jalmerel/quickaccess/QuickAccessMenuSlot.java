package com.jalmerel.quickaccess;

import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * One Quick Access slot in the menu. Narrows placement to the slot's role and caps it at a single item.
 */
public class QuickAccessMenuSlot extends Slot {

    private final int quickIndex;

    public QuickAccessMenuSlot(QuickAccessContainer container, int quickIndex, int x, int y) {
        super(container, quickIndex, x, y);
        this.quickIndex = quickIndex;
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        // Same role rule as the container, so the menu cannot place what setItem would reject.
        return QuickAccessSlot.accepts(quickIndex, stack);
    }

    @Override
    public int getMaxStackSize() {
        return 1;
    }
}
