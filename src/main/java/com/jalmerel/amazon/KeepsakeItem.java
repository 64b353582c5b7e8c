package com.jalmerel.amazon;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * A story keepsake of the Amazon wing (the Queen's key, the wedding photograph, the dress). The id
 * it is built with is its registry id, which names its tooltip line.
 */
public final class KeepsakeItem extends Item {
    private final String id;

    public KeepsakeItem(Properties properties, String id) {
        super(properties);
        this.id = id;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The tooltip key comes from the id; an id with no matching lang entry shows the raw key.
        tooltip.add(Component.translatable("item.huntik." + id + ".tooltip").withStyle(ChatFormatting.GRAY));
    }

    /** A dropped keepsake never despawns. */
    @Override
    public int getEntityLifespan(ItemStack stack, Level level) {
        // The item entity's age never reaches this limit in a real game, so a dropped keepsake
        // stays.
        return Integer.MAX_VALUE;
    }
}
