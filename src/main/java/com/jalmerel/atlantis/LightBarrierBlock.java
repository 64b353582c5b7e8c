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
 * The light wall closing the strength arena while a trial runs. Touching it asks to be let out
 * (see {@link AtlantisEvents#touchArenaBarrier}).
 */
public final class LightBarrierBlock extends TransparentBlock {
    public LightBarrierBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // Only a server-side player triggers the request; the client does nothing beyond the hand
        // swing.
        if (player instanceof ServerPlayer serverPlayer) {
            AtlantisEvents.touchArenaBarrier(serverPlayer);
        }
        // The click counts as handled on both sides, even when nothing was triggered.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
