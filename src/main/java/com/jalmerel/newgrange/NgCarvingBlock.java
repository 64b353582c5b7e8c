/*
 * Shows one sluice's place in the pull order as a spiral count from 1 to 3. NewgrangeTomb.shuffle
 * writes that count into the block state, and using the block on the server shows it as an
 * action-bar message.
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
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

/** A carved stone: which spiral it bears reads off the block itself. */
public class NgCarvingBlock extends Block {
    /**
     * The range 1..3 matches the values shuffle assigns. A value outside that range is rejected by
     * setValue.
     */
    public static final IntegerProperty SPIRALS = IntegerProperty.create("spirals", 1, 3);

    public NgCarvingBlock(BlockBehaviour.Properties props) {
        super(props);
        // Stays at 1 until shuffle rewrites the carving.
        registerDefaultState(stateDefinition.any().setValue(SPIRALS, 1));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(SPIRALS);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (!level.isClientSide) {
            // The key suffix is the spiral count, for example
            // "message.huntik.newgrange.carving.2". true sends it to the action bar.
            player.displayClientMessage(Component.translatable(
                    "message.huntik.newgrange.carving." + state.getValue(SPIRALS)), true);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
