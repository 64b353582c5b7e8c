/*
 * Defines a spell book that teaches one fixed spell. On the server, a right-click passes the
 * player, the hand and the spell to SpellCasting.learn. The tooltip describes the spell through
 * its aura and effect keys and its energy cost. Using the book on a block goes through the same
 * use path.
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

public final class SpellBookItem extends Item {
    /**
     * Fixed when the item is registered, and shared by every stack of this item.
     */
    private final SpellDefinition spell;

    public SpellBookItem(SpellDefinition spell, Properties properties) {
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
            SpellCasting.learn(serverPlayer, hand, spell);
            // The hand is read again because learn may change or use up the held stack, so the
            // result carries what the hand now holds.
            stack = player.getItemInHand(hand);
        }
        // sidedSuccess returns success on the client and consume on the server, so the arm swings
        // whether or not learning succeeded.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Clicking a block still teaches the spell instead of falling through to block
        // interaction.
        return this.use(context.getLevel(), context.getPlayer(), context.getHand()).getResult();
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // Every spell book always shows the enchantment glint.
        return true;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable(spell.auraKey()).withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.translatable(spell.effectKey(1)).withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable(spell.effectKey(2)).withStyle(ChatFormatting.GRAY));
        // The energy cost fills the first argument of the translated cost line.
        tooltip.add(Component.translatable("item.huntik.energy_cost", spell.energyCost()).withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.translatable("item.huntik.spell_book.use").withStyle(ChatFormatting.LIGHT_PURPLE));
        tooltip.add(Component.translatable("item.huntik.spell_book.consume").withStyle(ChatFormatting.DARK_GRAY));
    }
}
