/*
 * The Tao vault door: a horizontal block with an OPEN flag and a block entity that both draws the
 * model and runs the puzzle tick on the server. The facing is set opposite the placing player and
 * follows structure rotation and mirroring. OPEN only changes the collision shape: a full cube
 * while shut, nothing once open.
 */
package com.jalmerel.block;

import com.jalmerel.block.entity.TaoDoorBlockEntity;
import com.jalmerel.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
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
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The Tao vault door. Its GeckoLib model is drawn by the block entity; the puzzle that opens it
 * lives in {@link TaoDoorBlockEntity}. Once OPEN it no longer blocks the way.
 */
public final class TaoDoorBlock extends BaseEntityBlock {
    /**
     * Built from Properties alone.
     */
    public static final MapCodec<TaoDoorBlock> CODEC = simpleCodec(TaoDoorBlock::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /**
     * OPEN is part of the block state, so it is saved with the block and seen by clients without
     * any block entity data.
     */
    public static final BooleanProperty OPEN = BooleanProperty.create("open");

    public TaoDoorBlock(Properties properties) {
        super(properties);
        // Unlike the other facing blocks here, the default facing is SOUTH, and a fresh door
        // starts shut.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH).setValue(OPEN, false));
    }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here, or setValue on them in the default state would
        // fail.
        builder.add(FACING, OPEN);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Only the facing is set at placement; OPEN keeps its default of false.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Rotating a structure turns the door with it and leaves OPEN as it was.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // East and west swap under FRONT_BACK; north and south swap under LEFT_RIGHT.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // No baked model is drawn, because the block entity's renderer draws the door.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Only the collision changes. The outline keeps the default full cube, so an open door can
        // still be aimed at while players walk through it.
        return state.getValue(OPEN) ? Shapes.empty() : Shapes.block();
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each door gets its own block entity, which holds the puzzle.
        return new TaoDoorBlockEntity(pos, state);
    }

    /** The puzzle runs on the server only. */
    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // createTickerHelper returns null unless the type is TAO_DOOR, so only door entities reach
        // serverTick.
        return level.isClientSide ? null
                : createTickerHelper(type, ModBlockEntities.TAO_DOOR.get(), TaoDoorBlockEntity::serverTick);
    }
}
