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
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * One cell of a figure built from several blocks (a relief, a statue): a horizontal facing and
 * which part of the figure the cell shows. The structure sets PART for each cell.
 */
public class PartFacingBlock extends HorizontalDirectionalBlock {
    public static final MapCodec<PartFacingBlock> CODEC = simpleCodec(PartFacingBlock::new);
    /** Which part of the figure this block shows. */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 63);

    public PartFacingBlock(Properties properties) {
        super(properties);
        // A new block starts facing north with part 0; the structure sets the real part for each
        // cell.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(PART, 0));
    }

    @Override protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Every state carries both properties, so the block has 4 × 64 = 256 states.
        builder.add(FACING, PART);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The face points back at the placer: a player looking north places it facing south. PART
        // stays at 0.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // PART stays; only the facing turns.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror is applied as a turn of the facing. PART is not changed, so each cell keeps its
        // part number.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }
}
