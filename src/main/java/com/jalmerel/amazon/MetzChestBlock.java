/*
 * A facing block with an OPEN flag that works as a one-shot locked chest. Using the Metz key on a
 * closed chest sets OPEN on the server, plays the chest sound and gives the player the wedding
 * photograph and the dress. Any other item, or the key on an open chest, falls through to the
 * empty-hand case. That case shows a locked message above the hotbar only while the chest is
 * closed. Rotating and mirroring turn only the facing, so OPEN keeps its value when a template is
 * placed.
 */
package com.jalmerel.amazon;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Metz's locked chest in the Amazon village. The Queen's key opens it; inside are the wedding
 * photograph and the dress, handed out once, when it opens.
 */
public final class MetzChestBlock extends HorizontalDirectionalBlock {
    public static final MapCodec<MetzChestBlock> CODEC = simpleCodec(MetzChestBlock::new);
    /**
     * OPEN starts false, and this class only ever sets it to true, so a chest never locks again.
     */
    public static final BooleanProperty OPEN = BooleanProperty.create("open");

    public MetzChestBlock(Properties properties) {
        super(properties);
        // A fresh chest faces north and is closed.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(OPEN, false));
    }

    @Override protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, OPEN);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front faces back toward the player who places it.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // The mirror becomes a rotation relative to the current facing, which reuses rotate above.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Passing hands the click to useWithoutItem, which does nothing on an open chest except
        // report success.
        if (!stack.is(AmazonRegistry.METZ_KEY.get()) || state.getValue(OPEN)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // Only the server changes the block and hands out the items. The key stays in the hand and
        // is not used up.
        if (player instanceof ServerPlayer serverPlayer) {
            // The chest is marked open before the items are given, and the check above refuses
            // open chests, so each chest hands out its pair once.
            level.setBlock(pos, state.setValue(OPEN, true), Block.UPDATE_ALL);
            level.playSound(null, pos, SoundEvents.CHEST_OPEN, SoundSource.BLOCKS, 1.0F, 0.8F);
            give(serverPlayer, new ItemStack(AmazonRegistry.WEDDING_PHOTO.get()));
            give(serverPlayer, new ItemStack(AmazonRegistry.WEDDING_DRESS.get()));
        }
        // The client gets SUCCESS, which swings the arm, and the server gets CONSUME.
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // The message goes to the action bar, and only from the server, so it is not shown twice.
        if (!state.getValue(OPEN) && !level.isClientSide) {
            player.displayClientMessage(Component.translatable("message.huntik.amazon.chest_locked"), true);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    private static void give(ServerPlayer player, ItemStack stack) {
        // add returns false when the stack does not fully fit, and whatever is left is dropped at
        // the player instead of being lost.
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }
}
