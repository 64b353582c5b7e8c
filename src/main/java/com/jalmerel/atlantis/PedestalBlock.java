/*
 * Routes clicks on the cylinder pedestal to its block entity, and only on the server. A click
 * holding the cylinder goes to insert. Any other click reaches useWithoutItem, which calls turn
 * with either a sneak flag or the hit height clamped to 0..1. Only the server gets a ticker,
 * running PedestalBlockEntity.serverTick. The client never touches the block entity and only
 * returns the success result.
 */
package com.jalmerel.atlantis;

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
 * The cylinder pedestal. The Atlantean Cylinder goes in with a click; then a click turns the band
 * at the height it hits (top third the upper band), and a sneaking click moves the selection to the
 * next band instead. The puzzle itself is {@link PedestalBlockEntity}.
 */
public final class PedestalBlock extends BaseEntityBlock {
    /**
     * simpleCodec builds the block from its Properties alone, since the block keeps no other
     * fields.
     */
    public static final MapCodec<PedestalBlock> CODEC = simpleCodec(PedestalBlock::new);

    public PedestalBlock(Properties properties) {
        super(properties);
    }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock defaults to an invisible render shape, so without this override the
        // block model would not be drawn.
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PedestalBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Clients get no ticker. createTickerHelper also returns null unless the requested type is
        // PEDESTAL_BE, so only pedestal entities reach serverTick.
        return level.isClientSide ? null
                : createTickerHelper(type, AtlantisRegistry.PEDESTAL_BE.get(), PedestalBlockEntity::serverTick);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Any stack that is not the cylinder, an empty hand included, falls through to
        // useWithoutItem below.
        if (!stack.is(AtlantisRegistry.CYLINDER.get())) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // If the block entity at pos is missing or of another type, nothing happens, yet the click
        // still reports success.
        if (player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof PedestalBlockEntity pedestal) {
            pedestal.insert(serverPlayer, stack);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof PedestalBlockEntity pedestal) {
            if (player.isShiftKeyDown()) {
                // The boolean overload of turn is the sneaking case, which moves the selection.
                pedestal.turn(serverPlayer, true);
            } else {
                // The hit's height within the block picks the band.
                double height = hit.getLocation().y - pos.getY();
                // The clamp keeps rounding at the faces inside 0..1. A hit at pos.getY() + 0.8
                // passes 0.8; a hit on the top face passes 1.0.
                pedestal.turn(serverPlayer, Math.max(0.0, Math.min(1.0, height)));
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
