/*
 * Handles placing, turning and clicking the willblade display, while the block entity holds the
 * blade and syncs it to clients. A willblade in hand is hung only when the display is empty,
 * taking one from the held stack; an empty hand takes the hung blade into the inventory. Changes
 * happen on the server only, and each one plays the chain sound.
 */
package com.jalmerel.block;

import com.jalmerel.block.entity.WillbladeDisplayBlockEntity;
import com.jalmerel.item.WillbladeItem;
import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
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
import net.minecraft.world.phys.BlockHitResult;

/**
 * An anvil-like display that holds a willblade. Using it with an empty hand takes the blade down;
 * using it with a willblade hangs that blade up. A display placed from
 * {@link com.jalmerel.item.WillbladeDisplayBlockItem#emptyDisplayStack} starts empty.
 */
public final class WillbladeDisplayBlock extends BaseEntityBlock {
    public static final MapCodec<WillbladeDisplayBlock> CODEC = simpleCodec(WillbladeDisplayBlock::new);
    /**
     * The horizontal direction the display faces; placement, rotate and mirror keep it in step
     * with the world.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    public WillbladeDisplayBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces back toward the placer: a player looking north places a display facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring becomes the rotation that the mirror gives for the current facing, which then
        // goes through rotate above.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock renders nothing by default, so this is needed for the block model to
        // show.
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new WillbladeDisplayBlockEntity(pos, state);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        if (!(stack.getItem() instanceof WillbladeItem)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // With no display entity or a blade already hung, CONSUME ends the click here without
        // passing it on.
        if (!(level.getBlockEntity(pos) instanceof WillbladeDisplayBlockEntity display) || display.hasWillblade()) {
            return ItemInteractionResult.CONSUME;
        }
        // insertWillblade hangs a one-item copy and reports whether it did, so the held stack
        // shrinks by one only after a successful insert; the client changes nothing and just
        // reports success.
        if (!level.isClientSide && display.insertWillblade(stack)) {
            stack.shrink(1);
            // A null player sends the sound to every nearby player, the user included.
            level.playSound(null, pos, SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 1.0F, 1.0F);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // A display with no blade lets the click pass to other handling.
        if (!(level.getBlockEntity(pos) instanceof WillbladeDisplayBlockEntity display) || !display.hasWillblade()) {
            return InteractionResult.PASS;
        }
        if (!level.isClientSide) {
            // The blade goes to the inventory, or is dropped at the player when it does not fit.
            ItemStack blade = display.takeWillblade();
            if (!player.getInventory().add(blade)) {
                player.drop(blade, false);
            }
            // The same chain sound as hanging a blade, at a lower pitch of 0.8.
            level.playSound(null, pos, SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 1.0F, 0.8F);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
