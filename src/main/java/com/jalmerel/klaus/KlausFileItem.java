/*
 * Defines an item whose tooltip adds two translated lines, the first grey and the second dark aqua
 * italic. The one-argument constructor supplies the Klaus file's two description keys, and the
 * three-argument constructor accepts any two keys.
 */
package com.jalmerel.klaus;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * The Klaus file item. It has no use behaviour; its tooltip shows two translated description lines.
 */
public final class KlausFileItem extends Item {

    private final String line1;
    private final String line2;

    public KlausFileItem(Properties properties) {
        this(properties, "item.huntik.klaus_file.desc", "item.huntik.klaus_file.desc2");
    }

    public KlausFileItem(Properties properties, String line1, String line2) {
        super(properties);
        this.line1 = line1;
        this.line2 = line2;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The keys are translated on the client each time the tooltip is built, so they are not
        // resolved once and stored.
        tooltip.add(Component.translatable(line1).withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable(line2).withStyle(ChatFormatting.DARK_AQUA, ChatFormatting.ITALIC));
    }
}
