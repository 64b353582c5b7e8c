/*
 * Defines an item that, when used on the server, plays a page-turn sound for everyone nearby,
 * records the rite discovery for the player through DiscoveryService and opens the book screen for
 * the held stack.
 */
package com.jalmerel.amazon;

import com.jalmerel.story.DiscoveryService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** The Rite of the Circle, a written book; reading it records {@link AmazonQueen#RITE_READ}. */
public final class RiteScrollItem extends Item {
    public RiteScrollItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The sound, the discovery and the book screen run on the server.
        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.serverLevel().playSound(null, serverPlayer.blockPosition(),
                    SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 0.9f, 1.0f);
            // Discovery runs on every use, before the book screen opens.
            DiscoveryService.discover(serverPlayer, AmazonQueen.RITE_READ);
            serverPlayer.openItemGui(stack, hand);
        }
        // The stack is returned unchanged, so reading never uses up the scroll.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }
}
