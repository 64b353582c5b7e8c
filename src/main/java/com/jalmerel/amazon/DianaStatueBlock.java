/*
 * Defines one block of the statue, with a horizontal FACING and a PART number from 0 to 63.
 * Rotating or mirroring a structure turns only FACING, so each block keeps its PART. With no
 * placement override, a block placed from its item takes the default state: facing north and
 * showing part 0.
 */
package com.jalmerel.amazon;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * One part of the statue: a horizontally facing block that records which of the 64 parts it shows.
 */
public final class DianaStatueBlock extends HorizontalDirectionalBlock {

    /** Which of the statue's 64 parts this block shows. */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 63);

    public DianaStatueBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(PART, 0));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return simpleCodec(DianaStatueBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // The mirror's rotation for the current facing is applied through rotate, so mirroring too
        // changes FACING alone.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }
}
