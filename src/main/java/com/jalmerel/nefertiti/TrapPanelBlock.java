/*
 * Gives the panel a thin outline and collision shape that turns with its horizontal FACING. The
 * constructor builds one VoxelShape per horizontal direction by passing the north-facing PANEL box
 * to FacingShapeBlock.rotate, and getShape simply looks up the shape for the state's facing. The
 * block has no interaction of its own.
 */
package com.jalmerel.nefertiti;

import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.Map;

import com.jalmerel.amazon.FacingShapeBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The gold panel over the cage trap, set against a wall. A projectile that strikes it lifts the
 * cage; that is handled by {@link NefertitiEvents#onProjectile}.
 */
public final class TrapPanelBlock extends HorizontalDirectionalBlock {
    public static final MapCodec<TrapPanelBlock> CODEC = simpleCodec(TrapPanelBlock::new);
    /** A plate two pixels deep against the wall behind a north-facing panel. */
    private static final double[][] PANEL = {{1, 1, 14, 15, 15, 16}};

    /**
     * Built once per block instance in the constructor, so getShape does no geometry work on each
     * call.
     */
    private final Map<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);

    public TrapPanelBlock(Properties properties) {
        super(properties);
        // Covers the four horizontal directions, the only values FACING can hold, so the lookup in
        // getShape always finds an entry.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            shapes.put(d, FacingShapeBlock.rotate(PANEL, d));
        }
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The panel faces back toward the placer, so it sits on the far wall: looking north gives
        // a panel facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Rotating FACING also picks the matching precomputed shape, since getShape keys on it.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // A plain map lookup; the shape differs from state to state only by facing.
        return shapes.get(state.getValue(FACING));
    }
}
