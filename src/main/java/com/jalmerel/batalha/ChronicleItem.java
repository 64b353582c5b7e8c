/*
 * Handles using the chronicle. On the server it plays a page-turn sound, records CHRONICLE_READ
 * and opens the book screen. Dropped copies never despawn.
 */
package com.jalmerel.batalha;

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

/**
 * The written chronicle; opening it records that it was read.
 */
public final class ChronicleItem extends Item {
    public ChronicleItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);

        // On the client this block is skipped, and only the result below is returned.
        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.serverLevel().playSound(null, serverPlayer.blockPosition(),
                    SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 0.9f, 0.9f);
            // The discovery is recorded before the screen opens, so reading counts as soon as the
            // item is used.
            DiscoveryService.discover(serverPlayer, BatalhaMission.CHRONICLE_READ);
            serverPlayer.openItemGui(stack, hand);
        }

        // sidedSuccess gives SUCCESS on the client, which swings the arm, and CONSUME on the
        // server; the stack itself is unchanged.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    /** A dropped chronicle never despawns. */
    @Override
    public int getEntityLifespan(ItemStack stack, Level level) {
        // Integer.MAX_VALUE as the lifespan means a dropped chronicle never reaches its despawn
        // age.
        return Integer.MAX_VALUE;
    }
}
