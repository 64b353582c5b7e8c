/*
 * A carved block whose only property, FACING, turns toward its placer and follows structure
 * rotation and mirroring; it starts out facing NORTH.
 */
package com.jalmerel.poseidon;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/** A carved block whose face turns toward the player who places it (reliefs, symbols, ruin pieces). */
public class RuinFacingBlock extends HorizontalDirectionalBlock {
    public static final MapCodec<RuinFacingBlock> CODEC = simpleCodec(RuinFacingBlock::new);

    public RuinFacingBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Reverses the player's horizontal looking direction so the carved face points back at the
        // player: looking east gives a block facing west.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Turns FACING by the rotation; for example, NORTH under CLOCKWISE_90 becomes EAST.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror acts as the rotation that reflects the current facing, so a LEFT_RIGHT mirror
        // turns NORTH into SOUTH and leaves EAST as it is.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }
}
