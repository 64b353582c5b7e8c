package com.jalmerel.block.entity;

import com.jalmerel.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** The placed Holotome. It holds no state of its own; it exists so HolotomeRenderer can draw the model. */
public final class HolotomeBlockEntity extends BlockEntity {
    /**
     * There are no save or load overrides, so nothing of this entity persists.
     */
    public HolotomeBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.HOLOTOME.get(), pos, state);
    }
}
