/*
 * Turns a bare-hand use of the obelisk into a call to NefertitiEvents.touchObelisk on the server.
 * Both sides report success, so the client swings the arm and does nothing more.
 */
package com.jalmerel.nefertiti;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** The obelisk: turning it by hand opens the secret wall (see {@link NefertitiEvents#touchObelisk}). */
public final class ObeliskBlock extends Block {
    public ObeliskBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // On the client the player is never a ServerPlayer, so the event runs only on the server.
        if (player instanceof ServerPlayer serverPlayer) {
            NefertitiEvents.touchObelisk(serverPlayer, pos);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
