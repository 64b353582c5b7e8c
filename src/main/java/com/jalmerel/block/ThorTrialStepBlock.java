/*
 * A step of the Temple of Thor's trial whose block state carries a CHARGED flag. A block entity
 * made for each step runs its cycle in serverTick, which the ticker calls on the server only. The
 * step is drawn from its model.
 */
package com.jalmerel.block;

import com.jalmerel.block.entity.ThorTrialStepBlockEntity;
import com.jalmerel.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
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

/**
 * A step of the Temple of Thor's trial. Its block entity keeps the strike cycle; CHARGED shows
 * (and lights) the plate while a strike is coming.
 */
public final class ThorTrialStepBlock extends BaseEntityBlock {
    /**
     * No fields beyond Properties, so simpleCodec rebuilds the block.
     */
    public static final MapCodec<ThorTrialStepBlock> CODEC = simpleCodec(ThorTrialStepBlock::new);
    /**
     * CHARGED lives in the block state, not the block entity, so it is stored with the block and
     * seen by clients through ordinary block updates.
     */
    public static final BooleanProperty CHARGED = BooleanProperty.create("charged");

    public ThorTrialStepBlock(Properties properties) {
        super(properties);
        // Steps start uncharged.
        registerDefaultState(stateDefinition.any().setValue(CHARGED, false));
    }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // CHARGED must be registered here before the constructor can set its default.
        builder.add(CHARGED);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Overrides BaseEntityBlock's invisible default, so the plate model, CHARGED variant
        // included, is drawn.
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each step gets its own block entity, so every step keeps a separate cycle.
        return new ThorTrialStepBlockEntity(pos, state);
    }

    /** The strike cycle runs on the server only. */
    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker, and a mismatched type gets null from createTickerHelper.
        return level.isClientSide ? null
                : createTickerHelper(type, ModBlockEntities.THOR_TRIAL_STEP.get(), ThorTrialStepBlockEntity::serverTick);
    }
}
