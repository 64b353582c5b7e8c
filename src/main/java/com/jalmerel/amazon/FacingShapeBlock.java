package com.jalmerel.amazon;

import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A horizontally facing block whose shape is a table of boxes, given for a block facing north and
 * turned to each facing. Shared by the themed areas' furniture.
 */
public class FacingShapeBlock extends HorizontalDirectionalBlock {

    /** A carved head on a short neck. */
    public static final double[][] HEAD = {
            {4, 0, 4, 12, 3, 12},
            {3, 3, 3, 13, 13, 13}
    };

    /** A spear rack leaning on the wall behind it (the south edge for a north-facing block). */
    public static final double[][] RACK = {
            {1, 0, 10, 15, 2, 16},
            {1, 2, 13, 3, 16, 16},
            {13, 2, 13, 15, 16, 16},
            {1, 12, 11, 15, 14, 16}
    };

    // The codec rebuilds with a full-block table; the registered shape lives in the instance.
    public static final MapCodec<FacingShapeBlock> CODEC =
            simpleCodec(properties -> new FacingShapeBlock(properties, new double[][] {{0, 0, 0, 16, 16, 16}}));

    /**
     * Kept per instance, so each furniture block built from this class can carry its own table.
     * Only the four horizontal facings are filled, which are the only values FACING takes.
     */
    private final Map<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);

    public FacingShapeBlock(BlockBehaviour.Properties properties, double[][] boxesNorth) {
        super(properties);
        // Built once per facing, so getShape only looks the shape up.
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            shapes.put(facing, rotate(boxesNorth, facing));
        }
        // North by default, matching the orientation the box table is written in.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    /**
     * Joins the boxes, given in sixteenths for a block facing north, into one shape turned to
     * {@code facing}. East is a quarter turn clockwise seen from above: north's edge (z 0) becomes
     * the east edge (x 16).
     */
    public static VoxelShape rotate(double[][] boxesNorth, Direction facing) {
        // An empty table gives an empty shape: nothing to target or bump into.
        VoxelShape shape = Shapes.empty();
        for (double[] b : boxesNorth) {
            double x0 = b[0], y0 = b[1], z0 = b[2], x1 = b[3], y1 = b[4], z1 = b[5];
            VoxelShape box = switch (facing) {
                // A half turn. For the RACK back board, z 13..16 becomes z 0..3, so the wall side
                // ends up north.
                case SOUTH -> Block.box(16 - x1, y0, 16 - z1, 16 - x0, y1, 16 - z0);
                // For the RACK back board (x 1..15, z 13..16) this gives x 0..3, z 1..15, so the
                // wall side ends up west.
                case EAST -> Block.box(16 - z1, y0, x0, 16 - z0, y1, x1);
                // The reverse quarter turn. The same board gives x 13..16, z 1..15, so the wall
                // side ends up east.
                case WEST -> Block.box(z0, y0, 16 - x1, z1, y1, 16 - x0);
                // NORTH keeps the table as given.
                default -> Block.box(x0, y0, z0, x1, y1, z1);
            };
            shape = Shapes.or(shape, box);
        }
        return shape;
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The block faces the player who places it.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror becomes a rotation of this facing, so only facings across the mirror axis
        // change.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapes.get(state.getValue(FACING));
    }
}
