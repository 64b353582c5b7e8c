/*
 * Handles an ownable block whose entity exposes an owner, an amulet flag and Guardian upgrade
 * settings, and hands player actions on it to GuardianAnchors. A server player who places it
 * claims it. Using a Titan amulet on it inserts the amulet, and an empty-hand use opens the
 * anchor. A server-only ticker drives GuardianAnchorBlockEntity.serverTick. Mining is limited by
 * owner. A break with upgrades installed but no amulet drops the block carrying only its upgrade
 * data plus a lore summary. A real replacement of the block is reported to GuardianAnchors while
 * its block entity still exists.
 */
package com.jalmerel.block;

import com.jalmerel.block.entity.GuardianAnchorBlockEntity;
import com.jalmerel.item.TitanAmuletItem;
import com.jalmerel.registry.ModBlockEntities;
import com.jalmerel.titan.guardian.GuardianAnchors;
import com.jalmerel.titan.guardian.GuardianUpgrades;
import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

/** Guardian anchor block: takes a Titan amulet and opens the Guardian menu. */
public final class GuardianAnchorBlock extends BaseEntityBlock {
    public static final MapCodec<GuardianAnchorBlock> CODEC = simpleCodec(GuardianAnchorBlock::new);
    /**
     * Registered in the state definition with a false default; this class sets no other value.
     */
    public static final BooleanProperty LIT = BooleanProperty.create("lit");

    public GuardianAnchorBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(LIT, false));
    }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIT);
    }
    @Override protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    @Nullable @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GuardianAnchorBlockEntity(pos, state);
    }

    /** Ticks only on the server. */
    @Nullable @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // Client levels get no ticker at all. createTickerHelper yields a ticker only when the
        // requested type matches the registered guardian anchor type, and null otherwise.
        return level.isClientSide ? null : createTickerHelper(type,
                ModBlockEntities.GUARDIAN_ANCHOR.get(),
                (l, p, s, t) -> GuardianAnchorBlockEntity.serverTick(l, p, s, t));
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
                            @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Ownership is taken only on the server and only for a player placer. A block placed any
        // other way gets no claim here.
        if (!level.isClientSide && placer instanceof ServerPlayer player
                && level.getBlockEntity(pos) instanceof GuardianAnchorBlockEntity anchor) {
            anchor.claim(player);
        }
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
                                              BlockPos pos, net.minecraft.world.entity.player.Player player,
                                              InteractionHand hand, BlockHitResult hit) {
        // Any other item falls through to the default interaction, which runs useWithoutItem for
        // the main hand, so holding a different item still opens the anchor.
        if (!(stack.getItem() instanceof TitanAmuletItem)) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof GuardianAnchorBlockEntity anchor) {
            GuardianAnchors.insert(serverPlayer, anchor, stack, hand);
        }
        // sidedSuccess gives SUCCESS on the client, so the arm swings, and CONSUME on the server.
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               net.minecraft.world.entity.player.Player player, BlockHitResult hit) {
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof GuardianAnchorBlockEntity anchor) {
            GuardianAnchors.open(serverPlayer, anchor);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Only the owner, or an operator in creative mode, can break the anchor. */
    @Override
    protected float getDestroyProgress(BlockState state, net.minecraft.world.entity.player.Player player,
                                       net.minecraft.world.level.BlockGetter getter, BlockPos pos) {
        // A result of 0 means no mining progress at all. An unowned anchor, the owner, or a
        // creative player with permission level 2 gets the normal hardness-based progress instead.
        if (getter.getBlockEntity(pos) instanceof GuardianAnchorBlockEntity anchor
                && anchor.owner() != null
                && !anchor.owner().equals(player.getUUID())
                && !(player.isCreative() && player.hasPermissions(2))) {
            return 0.0F;
        }
        return super.getDestroyProgress(state, player, getter, pos);
    }

    @Override
    public void playerDestroy(Level level, net.minecraft.world.entity.player.Player player, BlockPos pos,
                              BlockState state, @Nullable BlockEntity blockEntity, ItemStack tool) {
        // The custom drop is used only when no amulet is inside and at least one upgrade is
        // installed. Every other break takes the default path, which drops according to the loot
        // table.
        if (blockEntity instanceof GuardianAnchorBlockEntity anchor
                && !anchor.hasAmulet() && anchor.settings().anyInstalled()) {
            // Return the upgrades with a lore summary instead of vaporizing them.
            player.awardStat(net.minecraft.stats.Stats.BLOCK_MINED.get(this));
            // This and the stat award above repeat the bookkeeping the default playerDestroy does,
            // since the early return below skips it.
            player.causeFoodExhaustion(0.005F);
            ItemStack drop = new ItemStack(this);
            // The dropped item carries only the data from upgradesOnly(), and placing the item
            // applies that data to the new anchor's block entity.
            net.minecraft.world.item.BlockItem.setBlockEntityData(drop,
                    ModBlockEntities.GUARDIAN_ANCHOR.get(), anchor.upgradesOnly());
            com.jalmerel.titan.guardian.GuardianSettings s = anchor.settings();
            java.util.List<net.minecraft.network.chat.Component> lines = new java.util.ArrayList<>();
            // The first lore line uses the ROMAN entry at coreTier() + 1, so tier 0 reads index 1.
            lines.add(net.minecraft.network.chat.Component.literal(
                    "Core Tier " + GuardianUpgrades.ROMAN[s.coreTier() + 1])
                    .withStyle(net.minecraft.ChatFormatting.GOLD));
            // Categories with rank 0 are left out. Each listed name is the enum constant with only
            // its first letter kept upper case, so a constant ABC at rank 2 shows as "Abc "
            // followed by ROMAN[2].
            for (GuardianUpgrades.Category category : GuardianUpgrades.Category.values()) {
                if (s.rank(category) > 0) {
                    lines.add(net.minecraft.network.chat.Component.literal(
                            category.name().charAt(0)
                                    + category.name().substring(1).toLowerCase() + " "
                                    + GuardianUpgrades.ROMAN[s.rank(category)])
                            .withStyle(net.minecraft.ChatFormatting.GRAY));
                }
            }
            drop.set(net.minecraft.core.component.DataComponents.LORE,
                    new net.minecraft.world.item.component.ItemLore(lines));
            // popResource spawns the item at the block position. Returning here skips super, so no
            // second, loot-table drop appears.
            popResource(level, pos, drop);
            return;
        }
        super.playerDestroy(level, player, pos, state, blockEntity, tool);
    }

    /** Any removal of the block is passed on to GuardianAnchors. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // The block check ignores state changes within this block, such as a new LIT value. The
        // lookup must happen before super.onRemove, which removes the block entity once the block
        // changes.
        if (!state.is(newState.getBlock())
                && level instanceof ServerLevel serverLevel
                && level.getBlockEntity(pos) instanceof GuardianAnchorBlockEntity anchor) {
            GuardianAnchors.onAnchorRemoved(serverLevel, pos, anchor);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
