package com.jalmerel.batalha;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A tapering stone spire on the monastery's roofs. The shape is a table of boxes in sixteenths,
 * the same for every state.
 */
public final class SpireBlock extends Block {
    /** A pinnacle narrowing in three tiers. */
    public static final double[][] PINNACLE = {
            {3, 0, 3, 13, 6, 13},
            {5, 6, 5, 11, 12, 11},
            {7, 12, 7, 9, 16, 9}
    };

    /** A small finial: a knob on a short stem. */
    public static final double[][] FINIAL = {
            {6, 0, 6, 10, 8, 10},
            {5, 8, 5, 11, 12, 11}
    };

    /**
     * Built once in the constructor and returned for every state.
     */
    private final VoxelShape shape;

    public SpireBlock(BlockBehaviour.Properties properties, double[][] boxes) {
        super(properties);
        // Starting empty means an empty box table gives an empty shape.
        VoxelShape united = Shapes.empty();
        for (double[] box : boxes) {
            // Each row is minX, minY, minZ, maxX, maxY, maxZ in sixteenths; {3, 0, 3, 13, 6, 13}
            // spans 10/16 across and 6/16 high.
            united = Shapes.or(united, Block.box(box[0], box[1], box[2], box[3], box[4], box[5]));
        }
        this.shape = united;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Used for both outline and collision, since no separate collision shape is given.
        return shape;
    }
}
