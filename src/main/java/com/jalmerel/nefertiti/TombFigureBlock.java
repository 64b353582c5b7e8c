/*
 * Keeps only a horizontal facing for a figure that its block entity's renderer draws. Placement,
 * rotation and mirroring each just set or transform FACING, and the block model is never rendered.
 * Every placed block gets a TombFigureBlockEntity.
 */
package com.jalmerel.nefertiti;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * A figure drawn by its GeckoLib renderer (statues, the Lancelot tomb's furniture and paintings).
 * The block only carries its facing; see {@link TombFigureBlockEntity}.
 */
public final class TombFigureBlock extends BaseEntityBlock {
    public static final MapCodec<TombFigureBlock> CODEC = simpleCodec(TombFigureBlock::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    public TombFigureBlock(Properties properties) {
        super(properties);
        // SOUTH, unlike the NORTH default of the tomb's other facing blocks, applies only to
        // states made without a placement context.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH));
    }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The figure turns to face the player placing it.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Turns FACING with a rotated structure so the figure keeps its pose relative to the room.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror across the facing's axis turns the figure half round; any other mirror leaves
        // it unchanged.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // No block model is drawn; what shows is the block entity's animated render.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TombFigureBlockEntity(pos, state);
    }
}
