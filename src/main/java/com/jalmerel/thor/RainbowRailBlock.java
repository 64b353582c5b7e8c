/*
 * Draws one straight span of the bridge's railing: a thin bar, 12 pixels high and centred in the
 * block, laid along AXIS, with its shape following the axis. With no placement override it is
 * placed along Z, and a structure's quarter turns swap the axis.
 */
package com.jalmerel.thor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A railing of light along the rainbow bridge; AXIS is the direction the bridge runs. */
public final class RainbowRailBlock extends Block {
    /**
     * Holds only X or Z; a vertical axis cannot occur.
     */
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;

    /** A thin rail running along X, and the same along Z. */
    private static final VoxelShape ALONG_X = Block.box(0, 0, 7, 16, 12, 9);
    /**
     * Both bars are 2 pixels thick, from 7 to 9 across the block's middle, and run the full 16
     * along their axis.
     */
    private static final VoxelShape ALONG_Z = Block.box(7, 0, 0, 9, 12, 16);

    public RainbowRailBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(AXIS, Direction.Axis.Z));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AXIS);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Only a quarter turn swaps X and Z; NONE and CLOCKWISE_180 keep the axis, since a half
        // turn leaves a line on the same axis.
        return rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90
                ? state.setValue(AXIS, state.getValue(AXIS) == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X)
                : state;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.getValue(AXIS) == Direction.Axis.X ? ALONG_X : ALONG_Z;
    }
}
