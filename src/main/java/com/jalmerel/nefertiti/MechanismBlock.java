/*
 * An invisible block that stands for one panel of a moving wall. It stores only its facing;
 * whether the wall is open comes from its MechanismBlockEntity, which drives the outline and the
 * collision shape. A server-side use goes to NefertitiEvents.touchMechanism. On the server a
 * ticker calls MechanismBlockEntity.serverTick, which places or removes the seal blocks when a
 * move ends.
 */
package com.jalmerel.nefertiti;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The invisible panel block of a moving wall. Its block entity keeps whether the
 * wall is closed and when it last moved; the only block state is the facing.
 */
public final class MechanismBlock extends BaseEntityBlock {
    /**
     * Reuses the vanilla horizontal facing property, so only the four horizontal directions are
     * possible.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    /**
     * Fixed per block instance; the block entity reads its size, motion and duration through this.
     */
    private final MechanismKind kind;

    public MechanismBlock(Properties properties, MechanismKind kind) {
        super(properties);
        this.kind = kind;
        // Placement overrides this facing; NORTH applies only where the state is built without a
        // placement context.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    public MechanismKind kind() {
        return kind;
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        // The codec captures this instance's kind, so rebuilt blocks keep it.
        return simpleCodec(properties -> new MechanismBlock(properties, kind));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces opposite to the placer's horizontal look, so the panel faces the player placing
        // it.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // No block model is drawn for this block.
        return RenderShape.INVISIBLE;
    }

    /** Empty while the wall is open, a full block otherwise. */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // A missing block entity, or one of another type, gives a full block, so the panel is
        // solid until its entity reports open.
        return level.getBlockEntity(pos) instanceof MechanismBlockEntity panel && !panel.isClosed()
            ? Shapes.empty() : Shapes.block();
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos,
                                           CollisionContext context) {
        // Collision matches the outline, so an open wall can be walked and clicked through.
        return getShape(state, level, pos, context);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // The client only reports success; all state changes happen on the server.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        // Non-server players, or a position without a panel entity, do nothing but still consume
        // the click.
        if (player instanceof ServerPlayer serverPlayer
            && level.getBlockEntity(pos) instanceof MechanismBlockEntity panel) {
            NefertitiEvents.touchMechanism(serverPlayer, panel);
        }
        return InteractionResult.CONSUME;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MechanismBlockEntity(pos, state);
    }

    /** Server-side only: places or removes the seals once a move has finished. */
    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // The client gets no ticker. createTickerHelper returns the lambda only when the requested
        // type is MECHANISM_BE.
        return level.isClientSide ? null : createTickerHelper(type,
            (BlockEntityType<?>) NefertitiRegistry.MECHANISM_BE.get(),
            (tickLevel, tickPos, tickState, blockEntity) ->
                MechanismBlockEntity.serverTick(tickLevel, tickPos, tickState, (MechanismBlockEntity) blockEntity));
    }
}
