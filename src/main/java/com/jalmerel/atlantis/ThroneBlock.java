/*
 * A throne that takes its facing from the placing player's look and keeps it through structure
 * rotation and mirroring. An empty-handed use by a server player calls AtlantisEvents.touchThrone.
 * Client calls only return success.
 */
package com.jalmerel.atlantis;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

/** The throne of the Trial of Will: touching it ends the trial (see {@link AtlantisEvents#touchThrone}). */
public final class ThroneBlock extends HorizontalDirectionalBlock {
    /**
     * No state beyond Properties, so the codec needs nothing else.
     */
    public static final MapCodec<ThroneBlock> CODEC = simpleCodec(ThroneBlock::new);

    public ThroneBlock(Properties properties) {
        super(properties);
        // NORTH is the default; getStateForPlacement replaces it when a player places the block.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front faces back toward the player. A player looking east places a west-facing
        // throne.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // mirror.getRotation gives a half turn only for facings on the mirrored axis. Under
        // LEFT_RIGHT, north becomes south and east stays east.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (player instanceof ServerPlayer serverPlayer) {
            // The client side never calls touchThrone; the server alone decides what the touch
            // does.
            AtlantisEvents.touchThrone(serverPlayer);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
