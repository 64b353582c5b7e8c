/*
 * Shapes a half-block-high heap: a 4-pixel slab over the whole floor with a 10 by 10 pixel mound
 * on top, 8 pixels high in all.
 */
package com.jalmerel.poseidon;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A low heap of broken stone on the temple floor. */
public final class RubbleBlock extends Block {
    private static final VoxelShape SHAPE = Shapes.or(
            Block.box(0, 0, 0, 16, 4, 16),
            Block.box(3, 4, 3, 13, 8, 13));

    public RubbleBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The same shape in every state, since the block has no properties.
        return SHAPE;
    }
}
