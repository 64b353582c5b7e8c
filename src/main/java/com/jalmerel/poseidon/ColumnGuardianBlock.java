package com.jalmerel.poseidon;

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
 * The Temple of Poseidon's column guardian: a stone arm that watches the nearby veils (see
 * {@link ColumnGuardianBlockEntity}). RAISED is set while it lets a key holder through.
 */
public final class ColumnGuardianBlock extends BaseEntityBlock {
    public static final MapCodec<ColumnGuardianBlock> CODEC = simpleCodec(ColumnGuardianBlock::new);
    /**
     * RAISED is a state only. Nothing in this class changes or reads it.
     */
    public static final BooleanProperty RAISED = BooleanProperty.create("raised");

    public ColumnGuardianBlock(Properties properties) {
        super(properties);
        // A guardian starts lowered.
        registerDefaultState(stateDefinition.any().setValue(RAISED, false));
    }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(RAISED);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The column itself is the block model; the arm is the block entity's GeckoLib model.
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The block entity holds the guardian's watch.
        return new ColumnGuardianBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The guardian ticks only on the server. createTickerHelper returns null unless the type
        // is COLUMN_GUARDIAN_BE.
        return level.isClientSide ? null
                : createTickerHelper(type, PoseidonRegistry.COLUMN_GUARDIAN_BE.get(), ColumnGuardianBlockEntity::serverTick);
    }
}
