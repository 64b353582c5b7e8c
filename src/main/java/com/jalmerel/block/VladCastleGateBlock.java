package com.jalmerel.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * One cell of the castle's portcullis. The spear lock sets and clears these row by row; AXIS is the
 * horizontal axis the gate runs along, and the bars are a thin plane on it.
 */
public final class VladCastleGateBlock extends Block {
    /**
     * Runs along X or Z only; the gate has no vertical orientation.
     */
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;

    /** Bars running along X, 4 pixels thick in the middle of the cell. */
    private static final VoxelShape ALONG_X = Block.box(0, 0, 6, 16, 16, 10);
    /**
     * The same 4-pixel bars for a gate running along Z, spanning x 6 to 10.
     */
    private static final VoxelShape ALONG_Z = Block.box(6, 0, 0, 10, 16, 16);

    public VladCastleGateBlock(Properties properties) {
        super(properties);
        // The default X matches ALONG_X, which getShape returns when AXIS is X.
        registerDefaultState(stateDefinition.any().setValue(AXIS, Direction.Axis.X));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AXIS);
    }

    /**
     * For a placer facing north, the clockwise turn is east, so AXIS is X and the bars span the
     * player's left and right.
     */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The gate runs across the placer's view.
        return defaultBlockState().setValue(AXIS, context.getHorizontalDirection().getClockWise().getAxis());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Quarter turns swap the axis; half turns keep it.
        return rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90
                ? state.setValue(AXIS, state.getValue(AXIS) == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X)
                : state;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Unless collision is overridden, this thin plane also blocks movement.
        return state.getValue(AXIS) == Direction.Axis.X ? ALONG_X : ALONG_Z;
    }
}
