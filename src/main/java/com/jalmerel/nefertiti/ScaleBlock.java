/*
 * Routes right-clicks on the balance to its block entity. A held DebenStoneItem goes to
 * ScaleBlockEntity.addStone together with that stone's marks, and an empty-hand use goes to
 * takeStone. Both calls happen only on the server, and only when the block entity at the position
 * really is a ScaleBlockEntity. The block itself keeps nothing but a horizontal FACING set at
 * placement, and leaves all drawing to the block entity.
 */
package com.jalmerel.nefertiti;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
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
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The balance. A deben stone in hand is laid on the tray; an empty hand lifts the top stone back.
 * The tray and the animation are {@link ScaleBlockEntity}.
 */
public final class ScaleBlock extends BaseEntityBlock {
    public static final MapCodec<ScaleBlock> CODEC = simpleCodec(ScaleBlock::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    public ScaleBlock(Properties properties) {
        super(properties);
        // NORTH only covers states made without a placement context, since getStateForPlacement
        // replaces it.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front turns back toward the placer: a player looking east places a scale facing
        // west.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // ENTITYBLOCK_ANIMATED skips the static block model, so the scale is seen only through its
        // block entity's renderer.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ScaleBlockEntity(pos, state);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Any other item falls through to the default interaction, useWithoutItem. Holding a
        // non-stone item therefore lifts the top stone just as an empty hand does.
        if (!(stack.getItem() instanceof DebenStoneItem deben)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // If the block entity is missing or of another type, nothing is added, yet success is
        // still reported below.
        if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof ScaleBlockEntity scale) {
            scale.addStone(serverPlayer, stack, deben.marks());
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // Same guard as for adding: server side only, and only with a ScaleBlockEntity in place.
        if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof ScaleBlockEntity scale) {
            scale.takeStone(serverPlayer);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
