/*
 * Defines a horizontally facing block with no placement hook of its own. Its facing therefore
 * comes either from the north default or from the block state a structure writes. rotate and
 * mirror keep that facing aligned when a template is turned or flipped.
 */
package com.jalmerel.amazon;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/** The body of the Diana statue: a facing block set in place by the structure, with no item form. */
public final class StatueBodyBlock extends HorizontalDirectionalBlock {
    /**
     * The block needs nothing but Properties, so simpleCodec can rebuild it.
     */
    public static final MapCodec<StatueBodyBlock> CODEC = simpleCodec(StatueBodyBlock::new);

    public StatueBodyBlock(Properties properties) {
        super(properties);
        // FACING can only be set here because createBlockStateDefinition adds it to the state
        // definition.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Only the facing turns; the block has no other state.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // For example, a LEFT_RIGHT mirror on a north-facing body gives a half turn, so the body
        // faces south, while an east-facing body stays as it is.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }
}
