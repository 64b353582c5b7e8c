package com.jalmerel.atlantis;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The light seal between the court and the hall. Touching it moves the player to its other side
 * once the seal is open (see {@link AtlantisEvents#touchSeal}).
 */
public final class SealBlock extends TransparentBlock {
    public SealBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // The touched seal's position goes along with the player.
        if (player instanceof ServerPlayer serverPlayer) {
            AtlantisEvents.touchSeal(serverPlayer, pos);
        }
        // The click is handled on both sides even when the player is not a server player.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
