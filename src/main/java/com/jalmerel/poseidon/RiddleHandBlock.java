/*
 * Handles putting the staff into the relief's hand. The block faces whoever places it. When a
 * player uses it with the Thornstaff on the server, it finds its relief from its own position and
 * facing and passes the player and stack to that relief's insertStaff. Any other item falls
 * through to the block's default use.
 */
package com.jalmerel.poseidon;

import com.jalmerel.registry.ModItems;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The riddle relief's open hand. Putting the staff into it answers the riddle of the relief it
 * belongs to (found by {@link RiddleReliefBlockEntity#forHand}).
 */
public final class RiddleHandBlock extends HorizontalDirectionalBlock {
    public static final MapCodec<RiddleHandBlock> CODEC = simpleCodec(RiddleHandBlock::new);

    public RiddleHandBlock(Properties properties) {
        super(properties);
        // Faces SOUTH until placed or set otherwise, the same default as RiddleReliefBlock.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH));
    }

    @Override protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Reverses the player's horizontal looking direction so the hand's face turns toward
        // whoever placed it: a player looking north gets a hand facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is applied as the rotation that reflects the current facing, so FACING, the
        // only property, ends up mirrored.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // The answer is a staff: the conjured Thornstaff.
        if (!stack.is(ModItems.THORNSTAFF.get())) {
            // Not the Thornstaff, so the usual no-item interaction runs instead.
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // Only the server does the work; the client still reports success below, so the arm
        // swings.
        if (player instanceof ServerPlayer serverPlayer) {
            RiddleReliefBlockEntity relief = RiddleReliefBlockEntity.forHand(level, pos, state.getValue(FACING));
            // When no relief is found nothing happens, but the use still counts as handled.
            if (relief != null) {
                relief.insertStaff(serverPlayer, stack);
            }
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }
}
