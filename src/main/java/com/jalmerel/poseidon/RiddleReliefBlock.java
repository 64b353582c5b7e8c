/*
 * Places the riddle relief, a horizontally facing block drawn by its block entity's animated
 * renderer rather than a block model. Its FACING fixes where the hand must stand, through right
 * and handPos, and SOLVED rides along unchanged through placement, rotation and mirroring. On the
 * server each relief ticks through RiddleReliefBlockEntity.serverTick; on the client nothing
 * ticks.
 */
package com.jalmerel.poseidon;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * The riddle relief in Baselaird's lair, drawn by its GeckoLib renderer. Its hand, a
 * {@link RiddleHandBlock}, stands three blocks to the relief's right and two above it; SOLVED holds
 * the answered pose. The riddle itself is {@link RiddleReliefBlockEntity}.
 */
public final class RiddleReliefBlock extends BaseEntityBlock {
    public static final MapCodec<RiddleReliefBlock> CODEC = simpleCodec(RiddleReliefBlock::new);
    /**
     * Reuses HorizontalDirectionalBlock's FACING, the same property RiddleHandBlock reads.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final BooleanProperty SOLVED = BooleanProperty.create("solved");

    public RiddleReliefBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH).setValue(SOLVED, false));
    }

    /** The relief's right as seen by someone standing in front of it, facing it. */
    public static Direction right(Direction facing) {
        // Counter-clockwise of the facing: a relief facing SOUTH is viewed by someone looking
        // north, whose right is EAST.
        return facing.getCounterClockWise();
    }

    /** Where the relief's hand stands: three blocks to its right and two up. */
    public static BlockPos handPos(BlockPos relief, Direction facing) {
        // Example: a relief at (0, 64, 0) facing SOUTH has its hand at (3, 66, 0); facing NORTH,
        // at (-3, 66, 0).
        return relief.relative(right(facing), 3).above(2);
    }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, SOLVED);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces back toward the placing player; SOLVED keeps its default of false.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // No block model is drawn; the block entity's renderer draws the relief.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RiddleReliefBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The helper also returns null when type is not RIDDLE_RELIEF_BE, so only this block's own
        // entity gets the server tick.
        return level.isClientSide ? null
                : createTickerHelper(type, PoseidonRegistry.RIDDLE_RELIEF_BE.get(), RiddleReliefBlockEntity::serverTick);
    }
}
