package com.jalmerel.newgrange;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A stone basin at the end of a channel; FILLED shows water in it while its channel flows. */
public class NgBasinBlock extends Block {
    /**
     * FILLED is a display state only. Nothing in this class reads it.
     */
    public static final BooleanProperty FILLED = BooleanProperty.create("filled");
    /** A bowl: a floor with a rim two pixels thick. */
    private static final VoxelShape SHAPE = Shapes.or(
            Block.box(0, 0, 0, 16, 4, 16),
            Block.box(0, 4, 0, 16, 12, 2),
            Block.box(0, 4, 14, 16, 12, 16),
            Block.box(0, 4, 2, 2, 12, 14),
            Block.box(14, 4, 2, 16, 12, 14));

    public NgBasinBlock(Properties props) {
        super(props);
        // FILLED starts false. NewgrangeTomb.flow sets it.
        registerDefaultState(stateDefinition.any().setValue(FILLED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FILLED);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The shape is the same whether or not the basin is FILLED, so water never changes its
        // outline or collision.
        return SHAPE;
    }
}
