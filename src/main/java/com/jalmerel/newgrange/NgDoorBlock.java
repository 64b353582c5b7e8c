/*
 * Sends a bare-hand push on the door slab to NewgrangeTomb.pushDoor, passing the server level, the
 * slab's position and the pushing player. What the push does is decided there; the client only
 * reports success.
 */
package com.jalmerel.newgrange;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** The tomb's door slab. Pushing it from outside sinks it into the floor (see {@link NewgrangeTomb#pushDoor}). */
public class NgDoorBlock extends Block {
    public NgDoorBlock(Properties props) {
        super(props);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // pushDoor takes server types, and on the client neither check holds.
        if (level instanceof ServerLevel sl && player instanceof ServerPlayer sp) {
            NewgrangeTomb.pushDoor(sl, pos, sp);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
