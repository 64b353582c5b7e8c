/*
 * A plain block drawn from its model, paired with a QuatrainStoneBlockEntity that each placed
 * stone creates and that holds the stone's data.
 */
package com.jalmerel.block;

import com.jalmerel.block.entity.QuatrainStoneBlockEntity;
import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A Quatrain Stone: its block entity names the prophecy whose lines float above it. */
public final class QuatrainStoneBlock extends BaseEntityBlock {
    public static final MapCodec<QuatrainStoneBlock> CODEC = simpleCodec(QuatrainStoneBlock::new);

    public QuatrainStoneBlock(Properties properties) {
        super(properties);
    }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Without this override, BaseEntityBlock's invisible default would hide the model.
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // One block entity is created for each placed stone.
        return new QuatrainStoneBlockEntity(pos, state);
    }
}
