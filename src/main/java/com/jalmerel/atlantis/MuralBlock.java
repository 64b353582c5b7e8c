/*
 * Defines a wall mural block whose state holds a horizontal FACING and a PART value from 0 to 11
 * that picks one of twelve pieces.
 */
package com.jalmerel.atlantis;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * One piece of a wall mural; {@link #PART} picks which of its twelve parts this block shows.
 */
public final class MuralBlock extends HorizontalDirectionalBlock {
    public static final MapCodec<MuralBlock> CODEC = simpleCodec(MuralBlock::new);
    /**
     * Twelve allowed values, 0 through 11 inclusive; setting a value outside them throws.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 11);

    public MuralBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(PART, 0));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be listed here, since the constructor's setValue calls fail for any
        // property left out.
        builder.add(FACING, PART);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Only facing comes from the placer, turned toward them; PART keeps its default of 0, so
        // every placed mural block starts as part 0.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }
}
