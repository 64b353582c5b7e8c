/*
 * A two-block statue whose halves are the same block, told apart by HALF. The constructor builds
 * one rotated shape per horizontal facing for each half, and getShape picks one from HALF and
 * FACING. getStateForPlacement refuses placement unless the block above can be replaced, and
 * setPlacedBy then writes the upper half there with the same facing. Breaking either half first
 * clears its partner without drops and then runs the normal break.
 */
package com.jalmerel.thor;

import com.jalmerel.amazon.FacingShapeBlock;
import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A two-block-tall statue. The lower half carries the pedestal part of the shape, the upper half
 * the figure. Placing the statue places the upper half above it, and breaking either half takes
 * the other half with it.
 */
public final class ThorStatueBlock extends HorizontalDirectionalBlock {

    /**
     * Both halves carry this property: getShape uses it to pick the shape table, and
     * playerWillDestroy uses it to find the partner above or below.
     */
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;

    // Lower half: the pedestal.
    private static final double[][] LOWER = {
            {3, 0, 3, 13, 16, 13}
    };

    // Upper half: the figure.
    private static final double[][] UPPER = {
            {2, 0, 3, 14, 6, 12},  // plinth
            {4, 6, 4, 12, 14, 12}  // figure
    };

    /**
     * Keyed only by the four horizontal directions, filled once in the constructor. FACING never
     * takes another value, so the lookup in getShape always finds an entry.
     */
    private final Map<Direction, VoxelShape> lower = new EnumMap<>(Direction.class);
    private final Map<Direction, VoxelShape> upper = new EnumMap<>(Direction.class);

    public ThorStatueBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Direction.Plane.HORIZONTAL iterates north, east, south and west, so each table ends up
        // with four shapes.
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            lower.put(direction, FacingShapeBlock.rotate(LOWER, direction));
            upper.put(direction, FacingShapeBlock.rotate(UPPER, direction));
        }
        // The default is LOWER, so the placed block is the pedestal; the UPPER state is only
        // written by setPlacedBy.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH)
                .setValue(HALF, DoubleBlockHalf.LOWER));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        // simpleCodec rebuilds the block from its Properties through the one-argument constructor.
        return simpleCodec(ThorStatueBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING and HALF must be declared here before the constructor's registerDefaultState can
        // set them.
        builder.add(FACING, HALF);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockPos pos = context.getClickedPos();
        // The upper half needs a valid row above: with a build limit of 320, a click at y 318
        // passes (upper at 319), while y 319 fails. Returning null cancels the placement.
        if (pos.getY() < context.getLevel().getMaxBuildHeight() - 1
                && context.getLevel().getBlockState(pos.above()).canBeReplaced(context)) {
            // The opposite of the placer's looking direction, so the statue faces the player.
            return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
        }
        return null;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        // The upper half copies FACING from the placed state. Space was already checked in
        // getStateForPlacement, so the block above is replaceable at this point.
        level.setBlock(pos.above(), state.setValue(HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Breaking one half breaks the other.
        BlockPos other = state.getValue(HALF) == DoubleBlockHalf.LOWER ? pos.above() : pos.below();
        // The is(this) test keeps an unrelated block from being cleared when the partner is
        // already gone.
        if (level.getBlockState(other).is(this)) {
            // UPDATE_SUPPRESS_DROPS means removing the partner produces no drop of its own.
            level.setBlock(other, Blocks.AIR.defaultBlockState(), Block.UPDATE_SUPPRESS_DROPS
                    | Block.UPDATE_ALL);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Anchored to nothing: a statue always survives.
        return true;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Only FACING turns; HALF stays, so both halves rotate the same way.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // For example, an upper half facing east returns upper.get(EAST), the plinth-and-figure
        // shape rotated to east.
        Map<Direction, VoxelShape> table = state.getValue(HALF) == DoubleBlockHalf.LOWER ? lower : upper;
        return table.get(state.getValue(FACING));
    }
}
