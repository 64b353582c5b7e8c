/*
 * Defines a reusable spell item that casts its fixed spell each time it is used on the server,
 * through SpellCasting.cast. The item itself is never changed here, so it stays in the hand. The
 * tooltip lists the spell's aura, its two effect lines and its energy cost.
 */
package com.jalmerel.item;

import com.jalmerel.spell.SpellCasting;
import com.jalmerel.spell.SpellDefinition;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public final class SpellItem extends Item {
    /**
     * Fixed when the item is registered, and shared by every stack of this item.
     */
    private final SpellDefinition spell;

    public SpellItem(SpellDefinition spell, Properties properties) {
        super(properties);
        this.spell = spell;
    }

    public SpellDefinition spell() {
        return spell;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player instanceof ServerPlayer serverPlayer) {
            // The outcome of cast is not read, so the item reports success whether or not the
            // spell actually went off.
            SpellCasting.cast(serverPlayer, spell);
        }
        // Success on the client and consume on the server, with the same unchanged stack.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Using the item on a block goes through use, so clicking a block also casts the spell.
        return this.use(context.getLevel(), context.getPlayer(), context.getHand()).getResult();
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // Every spell item always shows the enchantment glint.
        return true;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable(spell.auraKey()).withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.translatable(spell.effectKey(1)).withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable(spell.effectKey(2)).withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.huntik.energy_cost", spell.energyCost()).withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.translatable("item.huntik.spell.reusable").withStyle(ChatFormatting.DARK_PURPLE));
        tooltip.add(Component.translatable("item.huntik.spell.use").withStyle(ChatFormatting.LIGHT_PURPLE));
    }
}
