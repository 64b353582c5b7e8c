/*
 * An item holding a fixed number of marks, chosen when the item is built, which its tooltip shows
 * as a gray translated line.
 */
package com.jalmerel.nefertiti;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public final class DebenStoneItem extends Item {
    /**
     * Belongs to the item, not the stack, so every stack of this item reports the same count.
     */
    private final int marks;

    public DebenStoneItem(Properties properties, int marks) {
        super(properties);
        this.marks = marks;
    }

    public int marks() {
        return marks;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The mark count is the translation argument of the description key.
        tooltip.add(Component.translatable("item.huntik.deben_stone.desc", marks).withStyle(ChatFormatting.GRAY));
    }
}
