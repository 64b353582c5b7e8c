/*
 * Handles an ownable gate block whose collision depends on what touches it. A Titan that passes
 * authorized gets no collision, and everything else meets a full cube. Placing it claims the gate
 * for the placing server player, and a server-only ticker runs GuardianGateBlockEntity.serverTick.
 * Non-owners without operator creative rights cannot mine it. Removing it drops its position from
 * the server's GuardianIndex for the current dimension.
 */
package com.jalmerel.block;

import com.jalmerel.block.entity.GuardianGateBlockEntity;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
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
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Guardian gate: allied Guardians pass through via the collision shape while
 *  everything else sees a solid block. */
public final class GuardianGateBlock extends BaseEntityBlock {
    public static final MapCodec<GuardianGateBlock> CODEC = simpleCodec(GuardianGateBlock::new);
    /**
     * Registered with a false default; nothing in this class reads or changes it afterwards.
     */
    public static final BooleanProperty OPEN = BooleanProperty.create("open");
    /** Minimum mobility rank a Guardian needs to pass the gate. */
    public static final int MOBILITY_RANK = 2;

    public GuardianGateBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(OPEN, false));
    }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(OPEN);
    }
    @Override protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    @Nullable @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GuardianGateBlockEntity(pos, state);
    }

    /** Ticks only on the server. */
    @Nullable @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // Client levels get no ticker. createTickerHelper returns one only when the requested type
        // matches the registered guardian gate type, and null otherwise.
        return level.isClientSide ? null : createTickerHelper(type,
                ModBlockEntities.GUARDIAN_GATE.get(),
                (l, p, s, t) -> GuardianGateBlockEntity.serverTick(l, p, s, t));
    }

    /** May this Guardian pass through gates owned by {@code owner}? It must be an
     *  uncontrolled, non-story Guardian with enough mobility whose owner is friendly
     *  with the gate owner. */
    public static boolean authorized(TitanEntity titan, @Nullable java.util.UUID owner) {
        // The checks short-circuit in order, so an unowned gate rejects every Titan before any
        // Titan state is read. The mobility test is inclusive: rank 2 passes, rank 1 fails.
        // Friendliness is decided by FactionRelationService from the Titan's owner UUID and the
        // gate owner UUID.
        return owner != null
                && titan.isGuardian()
                && !titan.isStoryGuardian()
                && !com.jalmerel.titan.TitanControl.controlled(titan)
                && titan.guardianSettings().mobility() >= MOBILITY_RANK
                && com.jalmerel.faction.FactionRelationService.friendlyPlayers(
                        titan, titan.getOwnerUUID(), owner);
    }

    /** The passage rule lives in the collision shape. */
    @Override
    protected VoxelShape getCollisionShape(
            BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // A context with no entity, a non-Titan entity, a missing gate entity or a failed
        // authorized check all give the full cube. Only the outline and selection shapes keep the
        // default block shape, because only collision is overridden here.
        if (context instanceof EntityCollisionContext entityContext
                && entityContext.getEntity() instanceof TitanEntity titan
                && level.getBlockEntity(pos) instanceof GuardianGateBlockEntity gate
                && authorized(titan, gate.owner())) {
            return net.minecraft.world.phys.shapes.Shapes.empty();
        }
        return net.minecraft.world.phys.shapes.Shapes.block();
    }

    /** Every mob treats the gate as a closed wooden door when pathfinding. */
    @Override
    public net.minecraft.world.level.pathfinder.PathType getBlockPathType(
            BlockState state, net.minecraft.world.level.BlockGetter level, BlockPos pos,
            @Nullable net.minecraft.world.entity.Mob mob) {
        // The mob argument is ignored, so authorized Guardians are given the same path type as
        // every other mob, even though their collision lets them through.
        return net.minecraft.world.level.pathfinder.PathType.DOOR_WOOD_CLOSED;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
                            @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The claim happens only on the server and only for a player placer; other placements set
        // no owner here.
        if (!level.isClientSide && placer instanceof ServerPlayer player
                && level.getBlockEntity(pos) instanceof GuardianGateBlockEntity gate) {
            gate.claim(player);
        }
    }

    @Override
    protected float getDestroyProgress(BlockState state, net.minecraft.world.entity.player.Player player,
                                       net.minecraft.world.level.BlockGetter getter, BlockPos pos) {
        // A gate with no owner mines normally. Otherwise only the owner, or a creative player with
        // permission level 2, gets the hardness-based progress.
        if (getter.getBlockEntity(pos) instanceof GuardianGateBlockEntity gate
                && gate.owner() != null
                && !gate.owner().equals(player.getUUID())
                && !(player.isCreative() && player.hasPermissions(2))) {
            return 0.0F; // no grief by strangers
        }
        return super.getDestroyProgress(state, player, getter, pos);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Only a real block change on the server unregisters the gate. removeGate uses just the
        // dimension and position, so this step does not depend on the block entity still being
        // present.
        if (!state.is(newState.getBlock())
                && level instanceof ServerLevel serverLevel) {
            com.jalmerel.titan.guardian.GuardianIndex.get(serverLevel.getServer()).removeGate(serverLevel.dimension(), pos);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
