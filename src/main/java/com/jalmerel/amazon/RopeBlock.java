package com.jalmerel.amazon;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A hanging rope: a thin strand down the middle of the block, with no collision. */
public final class RopeBlock extends Block {
    /**
     * A strand 2 by 2 sixteenths wide (7 to 9), full height, centred in the block.
     */
    private static final VoxelShape SHAPE = Block.box(7, 0, 7, 9, 16, 9);

    public RopeBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // This is also the box a player must aim at to target the rope.
        return SHAPE;
    }
}
