package com.jalmerel.nefertiti;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** Eathon's sketch of the tomb, found in the ankh drawer (one per player per tomb). */
public final class EathonSketchItem extends Item {
    public EathonSketchItem(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // Every sketch shows the same grey translated line; the stack, context and flag are never
        // read.
        tooltip.add(Component.translatable("item.huntik.eathons_tomb_sketch.tooltip").withStyle(ChatFormatting.GRAY));
    }
}
