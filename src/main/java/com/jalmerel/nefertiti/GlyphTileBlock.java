package com.jalmerel.nefertiti;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A glyph tile set in the tomb wall. Pressing one is a wrong press; three in a row bring debris
 * down (see {@link NefertitiEvents#pressWrongTile}).
 */
public final class GlyphTileBlock extends Block {
    public GlyphTileBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // Only the server counts wrong presses. A client-side use does nothing here except report
        // success.
        if (player instanceof ServerPlayer serverPlayer) {
            NefertitiEvents.pressWrongTile(serverPlayer, pos);
        }
        // The hand swings on the client and the use is consumed on the server, even when the press
        // changes nothing.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
