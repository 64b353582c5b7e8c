/*
 * Defines the seven Quick Access slots in a fixed order whose ordinals are the slot indices used
 * by the container and the service. It also decides which items each slot takes and which items
 * survive death.
 */
package com.jalmerel.quickaccess;

import com.jalmerel.item.HolotomeBlockItem;
import com.jalmerel.item.HolotomeItem;
import com.jalmerel.item.SpellItem;
import com.jalmerel.item.TitanAmuletItem;
import com.jalmerel.item.WillbladeItem;

import net.minecraft.world.item.ItemStack;

/** Quick Access slots in order: Amulet, Willblade, Holotome, then four spells. */
public enum QuickAccessSlot {
    AMULET,
    WILLBLADE,
    HOLOTOME,
    SPELL_1,
    SPELL_2,
    SPELL_3,
    SPELL_4;

    public static final int COUNT = values().length;

    public boolean accepts(ItemStack stack) {
        if (stack.isEmpty()) {
            // An empty stack always fits, so any slot can be cleared.
            return true;
        }
        return switch (this) {
            case AMULET -> stack.getItem() instanceof TitanAmuletItem;
            case WILLBLADE -> stack.getItem() instanceof WillbladeItem;
            case HOLOTOME -> isHolotome(stack);
            // default covers the four spell slots.
            default -> stack.getItem() instanceof SpellItem;
        };
    }

    public static boolean isHolotome(ItemStack stack) {
        return stack.getItem() instanceof HolotomeBlockItem || stack.getItem() instanceof HolotomeItem;
    }

    public static boolean keptOnDeath(ItemStack stack) {
        return stack.getItem() instanceof SpellItem || stack.getItem() instanceof WillbladeItem || isHolotome(stack);
    }

    public static boolean accepts(int slot, ItemStack stack) {
        // Bounds are checked first, so an index such as -1 or 7 returns false instead of throwing.
        return slot >= 0 && slot < COUNT && values()[slot].accepts(stack);
    }
}
