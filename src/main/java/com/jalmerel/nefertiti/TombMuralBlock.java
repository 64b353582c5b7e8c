/*
 * A horizontal wall block that shows one of 64 mural cells, chosen by its part property. Placement
 * turns it to face the placing player and leaves part at its default of 0.
 */
package com.jalmerel.nefertiti;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * One cell of the wall mural; {@code part} selects which of the 64 cells this
 * block shows. Placed facing the player.
 */
public final class TombMuralBlock extends HorizontalDirectionalBlock {
    /**
     * Built from the constructor and returned by codec().
     */
    public static final MapCodec<TombMuralBlock> CODEC = simpleCodec(TombMuralBlock::new);

    /** Mural cell index, 0..63. */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 63);

    public TombMuralBlock(Properties properties) {
        super(properties);
        // This state can only be set because createBlockStateDefinition declares both properties.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(PART, 0));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // With four facings and 64 parts, this block has 256 states.
        builder.add(FACING, PART);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // For a player looking north, the block faces south, toward the player.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }
}
