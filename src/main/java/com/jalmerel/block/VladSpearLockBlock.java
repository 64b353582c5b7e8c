/*
 * Routes clicks on the spear lock to its block entity, which holds the spear and runs the server
 * tick. A spear in hand goes to insert, an empty hand goes to take, and any other item is passed
 * on. Only the server side calls into the block entity, while both sides report the same result so
 * the client's hand swing matches.
 */
package com.jalmerel.block;

import com.jalmerel.block.entity.VladSpearLockBlockEntity;
import com.jalmerel.item.SpearOfVladItem;
import com.jalmerel.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The castle's spear lock. Using it with the Spear seats the spear; using it with an empty hand
 * takes the spear back. The block entity raises and lowers the linked gate.
 */
public final class VladSpearLockBlock extends BaseEntityBlock {
    /**
     * Built from the block properties through the constructor; codec() must return it.
     */
    public static final MapCodec<VladSpearLockBlock> CODEC = simpleCodec(VladSpearLockBlock::new);

    public VladSpearLockBlock(Properties properties) {
        super(properties);
    }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    /**
     * BaseEntityBlock renders nothing by default, so without this override the block model would
     * not be drawn.
     */
    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new VladSpearLockBlockEntity(pos, state);
    }

    /** Ticks only on the server. */
    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Null on the client, so no ticker runs there; createTickerHelper also yields null unless
        // the type is the registered spear lock type.
        return level.isClientSide ? null : createTickerHelper(type, ModBlockEntities.VLAD_SPEAR_LOCK.get(),
                VladSpearLockBlockEntity::serverTick);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        if (!(stack.getItem() instanceof SpearOfVladItem)) {
            // Other items get the default handling, which in the game's flow can go on to
            // useWithoutItem below.
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof VladSpearLockBlockEntity lock) {
            lock.insert(stack, serverPlayer);
        }
        // SUCCESS on the client and CONSUME on the server, so the click stops here on both sides
        // even when no spear was seated.
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // An empty lock, or a missing or different block entity, lets the click pass.
        if (!(level.getBlockEntity(pos) instanceof VladSpearLockBlockEntity lock) || !lock.hasSpear()) {
            return InteractionResult.PASS;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            ItemStack spear = lock.take(serverPlayer);
            // take may return an empty stack, and then nothing is given; a spear that does not fit
            // in the inventory is dropped at the player instead.
            if (!spear.isEmpty() && !player.getInventory().add(spear)) {
                player.drop(spear, false);
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
