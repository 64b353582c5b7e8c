/*
 * A server-side click always plays a stone click, then asks DiscoveryService.discover about FOUND.
 * On true it plays a grindstone sound, gives the player a Rite book and shows a gold action-bar
 * message; otherwise it shows a grey italic empty message. The client side only returns success so
 * the hand swings.
 */
package com.jalmerel.amazon;

import com.jalmerel.story.DiscoveryService;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A plinth that hands over the Rite's book when {@link DiscoveryService#discover} reports a new
 * discovery for the player; otherwise it only reports that it is empty.
 */
public final class DianaPlinthBlock extends Block {

    public static final String FOUND = "huntik:amazon/rite_found";

    public DianaPlinthBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (!(player instanceof ServerPlayer sp)) return InteractionResult.sidedSuccess(level.isClientSide);
        level.playSound(null, pos, SoundEvents.STONE_BUTTON_CLICK_ON,
                SoundSource.BLOCKS, 1.0f, 0.6f);
        // Whether a book is handed out depends on this result alone; the plinth itself keeps no
        // state.
        if (DiscoveryService.discover(sp, FOUND)) {
            level.playSound(null, pos, SoundEvents.GRINDSTONE_USE,
                    SoundSource.BLOCKS, 0.7f, 0.5f);
            ItemStack scroll =
                    new ItemStack(AmazonRegistry.RITE.get());
            // add puts as much of the stack as fits into the inventory and returns false if
            // anything is left, so with a full inventory the book is dropped by the player instead
            // of being lost.
            if (!sp.getInventory().add(scroll)) sp.drop(scroll, false);
            sp.displayClientMessage(Component
                            .translatable("message.huntik.amazon.plinth_open")
                            .withStyle(ChatFormatting.GOLD),
                    true);
        } else {
            sp.displayClientMessage(Component
                            .translatable("message.huntik.amazon.plinth_empty")
                            .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC),
                    true);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
