/*
 * Defines a book item that, when used on the server, plays a page-turn sound and opens the
 * Adamastor quest book for the player through AdamastorQuest.openBook. It never despawns when
 * dropped and shows a two-line tooltip.
 */
package com.jalmerel.item;

import com.jalmerel.titan.adamastor.AdamastorQuest;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class OsLusiadasItem extends Item {
    public OsLusiadasItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.serverLevel().playSound(null, serverPlayer.blockPosition(), SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 0.9F, 0.9F);
            // Only the server opens the book. On the client, use goes straight to the result
            // below.
            AdamastorQuest.openBook(serverPlayer, null);
        }
        // This gives success on the client, which plays the hand swing, and consume on the server.
        // Neither result shrinks the stack, so the book is kept.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    @Override
    public int getEntityLifespan(ItemStack stack, Level level) {
        // Lifespan is in ticks for the dropped item entity, so a dropped book does not despawn.
        return Integer.MAX_VALUE;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.huntik.os_lusiadas.tooltip").withStyle(ChatFormatting.GRAY));
        // The notes line uses dark aqua italics to set it apart from the gray description line.
        tooltip.add(Component.translatable("item.huntik.os_lusiadas.tooltip.notes").withStyle(ChatFormatting.DARK_AQUA, ChatFormatting.ITALIC));
    }
}
