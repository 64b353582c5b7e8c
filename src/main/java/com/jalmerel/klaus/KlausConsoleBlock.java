/*
 * Defines a block whose state holds a horizontal facing and a part number from 0 to 3, with a
 * default of north and part 0. It adds no behaviour beyond that state and the codec that rebuilds
 * the block from its properties.
 */
package com.jalmerel.klaus;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * A decorative console block facing one horizontal direction, made of four parts.
 */
public final class KlausConsoleBlock extends KlausShelfBlocks.Facing {

    public static final MapCodec<KlausConsoleBlock> CODEC = simpleCodec(KlausConsoleBlock::new);

    /** Which piece of the console this block is (0-3). */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 3);

    public KlausConsoleBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(PART, 0));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING and PART must both be registered here, or setting them on the default state in
        // the constructor would fail because the state would not have those properties.
        builder.add(FACING, PART);
    }
}
