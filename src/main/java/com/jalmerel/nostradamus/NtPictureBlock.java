/*
 * A picture cell hung on a wall, with FACING for which way it faces and PART for which of 49 cells
 * it shows. The constructor builds one slab shape per horizontal facing in advance, so getShape is
 * a map lookup. When placed, the cell faces the player, and rotating or mirroring the block turns
 * FACING to match.
 */
package com.jalmerel.nostradamus;

import com.jalmerel.amazon.FacingShapeBlock;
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
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A wall-hung picture cell. {@link #PART} picks which piece of the picture this block shows; the
 * shape is a slab against the wall behind it.
 */
public class NtPictureBlock extends HorizontalDirectionalBlock {

    /** Which cell of the picture this block shows, 0 to 48. */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 48);

    /**
     * One entry per horizontal direction, filled in the constructor before any state can be
     * queried.
     */
    private final Map<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);

    public NtPictureBlock(BlockBehaviour.Properties properties, int wallOffset) {
        super(properties);
        // A box in pixel units: full width and height, running in depth from 16 - wallOffset to
        // 16. With a wallOffset of 1, it is a slab one pixel thick at the far edge of the cell.
        double[][] canvas = {{0, 0, 16 - wallOffset, 16, 16, 16}};
        // Only the four horizontal facings are filled, which covers every value FACING can take,
        // so the lookup in getShape always finds a shape.
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            shapes.put(facing, FacingShapeBlock.rotate(canvas, facing));
        }
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(PART, 0));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        // Blocks rebuilt through the codec always use a one-pixel wall offset.
        return simpleCodec(properties -> new NtPictureBlock(properties, 1));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Takes the opposite of the direction the player faces, so the picture's front turns
        // toward the player.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapes.get(state.getValue(FACING));
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Turns the mirror into the rotation it implies for the current facing, then applies it
        // through rotate above.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }
}
