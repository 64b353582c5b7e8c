/*
 * Defines a horizontally facing block whose only block state is FACING and which creates a
 * DialBlockEntity for each placed block, so everything else about the dial lives in that entity.
 * Placement turns it toward the placing player, and the codec rebuilds it from block properties
 * alone.
 */
package com.jalmerel.atlantis;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * The sealed city's dial.  The block only carries its facing; the opening is kept by
 * its {@link DialBlockEntity}.
 */
public final class DialBlock extends HorizontalDirectionalBlock implements EntityBlock {
    public static final MapCodec<DialBlock> CODEC = simpleCodec(DialBlock::new);

    public DialBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // FACING must already be in the state definition built by createBlockStateDefinition,
        // otherwise setValue would throw for an unknown property.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // A player looking north places a dial facing south, back toward them.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DialBlockEntity(pos, state);
    }
}
