/*
 * Shows a fixed translation key, given at construction, in chat when used on the server.
 */
package com.jalmerel.newgrange;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** A carved stone that shows its message when used. */
public class NgClueBlock extends Block {
    /**
     * Translation key; the displayed text is resolved from the language files.
     */
    private final String message;

    public NgClueBlock(BlockBehaviour.Properties props, String message) {
        super(props);
        this.message = message;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (!level.isClientSide) {
            // false sends the clue to chat rather than the action bar, so it stays in the chat
            // history.
            player.displayClientMessage(Component.translatable(message), false);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
