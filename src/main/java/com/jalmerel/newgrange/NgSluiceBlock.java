package com.jalmerel.newgrange;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A sluice gate over one of the channels. Pulling it is one step of the filling sequence (see
 * {@link NewgrangeTomb#pullSluice}); OPEN shows it raised.
 */
public class NgSluiceBlock extends Block {
    /**
     * OPEN only shows the gate raised. This block never reads it.
     */
    public static final BooleanProperty OPEN = BooleanProperty.create("open");

    public NgSluiceBlock(Properties props) {
        super(props);
        // OPEN starts false. NewgrangeTomb sets it as the sequence runs.
        registerDefaultState(stateDefinition.any().setValue(OPEN, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(OPEN);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The server level and a server player are both required. On the client the use only
        // swings the hand.
        if (level instanceof ServerLevel sl && player instanceof ServerPlayer sp) {
            // The pull is passed on even when OPEN is already true. This block does no checking of
            // its own.
            NewgrangeTomb.pullSluice(sl, pos, sp);
        }
        // Success is returned on both sides whatever pullSluice decides.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
