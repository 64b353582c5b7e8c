package com.jalmerel.nostradamus;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** The Nostradamus observatory's core stone: invisible, unbreakable, carrying its block entity. */
public class NtObservatoryCore extends BaseEntityBlock {
    public static final MapCodec<NtObservatoryCore> CODEC = simpleCodec(NtObservatoryCore::new);

    public NtObservatoryCore(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new Entity(pos, state);
    }

    /** The core's block entity. It carries no state of its own. */
    public static class Entity extends BlockEntity {
        public Entity(BlockPos pos, BlockState state) {
            super(NostradamusRegistry.CORE_BE.get(), pos, state);
        }
    }
}
