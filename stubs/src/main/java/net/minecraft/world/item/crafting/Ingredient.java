// Stand-in for Minecraft's Ingredient: a set of items a recipe slot accepts.
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.world.item.ItemStack;

public class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(List.of());
    private final List<ItemStack> items;

    private Ingredient(List<ItemStack> items) { this.items = items; }

    /**
     * The game's empty ingredient accepts an empty stack; this stub's EMPTY accepts nothing.
     */
    @Override
    public boolean test(ItemStack stack) {
        for (ItemStack s : items) if (s.is(stack.getItem())) return true;
        return false;
    }
}
