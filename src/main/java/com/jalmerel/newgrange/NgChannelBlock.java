/*
 * Draws a water channel. Its FLOWING flag is toggled by NewgrangeTomb.flow and only changes the
 * block state, while its horizontal AXIS picks which of two trough outlines is used.
 */
package com.jalmerel.newgrange;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A stone channel that shows whether water flows through it. */
public class NgChannelBlock extends Block {
    /**
     * HORIZONTAL_AXIS only allows X or Z, so the two-way choice in getShape covers every state.
     */
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;
    public static final BooleanProperty FLOWING = BooleanProperty.create("flowing");
    /** A shallow trough with raised lips along both sides of the channel. */
    private static final VoxelShape X = Shapes.or(
            Block.box(0, 0, 0, 16, 13, 16),
            Block.box(0, 13, 0, 16, 16, 4),
            Block.box(0, 13, 12, 16, 16, 16));
    /**
     * The same trough turned for axis Z, with lips on the x edges and the groove running along z.
     */
    private static final VoxelShape Z = Shapes.or(
            Block.box(0, 0, 0, 16, 13, 16),
            Block.box(0, 13, 0, 4, 16, 16),
            Block.box(12, 13, 0, 16, 16, 16));

    public NgChannelBlock(BlockBehaviour.Properties props) {
        super(props);
        // Defaults to an X-axis channel that is dry.
        registerDefaultState(stateDefinition.any().setValue(AXIS, Direction.Axis.X).setValue(FLOWING, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AXIS, FLOWING);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Shape depends only on the axis; FLOWING does not change it.
        return state.getValue(AXIS) == Direction.Axis.X ? X : Z;
    }
}
