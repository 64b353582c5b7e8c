/*
 * Builds one outline at construction by uniting a table of boxes and returns that fixed shape for
 * every state and position. Each row holds minX, minY, minZ, maxX, maxY, maxZ in sixteenths of a
 * block.
 */
package com.jalmerel.joanina;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Library furniture with a fixed shape, given as a table of boxes in sixteenths. */
public final class ShapedBlock extends Block {
    /** An urn on a foot. */
    public static final double[][] URN = {
            {5, 0, 5, 11, 2, 11},
            {3, 2, 3, 13, 12, 13},
            {5, 12, 5, 11, 15, 11}
    };

    /** A table: a top on four legs. */
    public static final double[][] TABLE = {
            {0, 13, 0, 16, 16, 16},
            {1, 0, 1, 3, 13, 3},
            {13, 0, 1, 15, 13, 3},
            {1, 0, 13, 3, 13, 15},
            {13, 0, 13, 15, 13, 15}
    };

    private final VoxelShape shape;

    public ShapedBlock(BlockBehaviour.Properties properties, double[][] boxes) {
        super(properties);
        // Starts empty, so an empty table gives an empty shape.
        VoxelShape united = Shapes.empty();
        for (double[] box : boxes) {
            // Only the first six numbers of a row are read; a shorter row throws.
            united = Shapes.or(united, Block.box(box[0], box[1], box[2], box[3], box[4], box[5]));
        }
        this.shape = united;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The same precomputed shape is returned whatever the state or context.
        return shape;
    }
}
