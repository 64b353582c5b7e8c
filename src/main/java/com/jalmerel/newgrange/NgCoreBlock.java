/*
 * Holds a tomb's sequence state in a block entity under a block that renders nothing, and drives
 * that state on the server only: the ticker hands each tick to NewgrangeTomb.tick with this core's
 * entity. The entity's fields are written to and read from its saved tag, so the sequence resumes
 * where it stopped after a reload.
 */
package com.jalmerel.newgrange;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The tomb's core. Invisible itself; it carries the tomb's sequence state and ticks it on the
 * server.
 */
public class NgCoreBlock extends BaseEntityBlock {

    public static final MapCodec<NgCoreBlock> CODEC = simpleCodec(NgCoreBlock::new);

    public NgCoreBlock(Properties properties) {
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

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // A ticker is returned only on the server and only for the core's own block entity type,
        // which is what the casts of the level and entity rely on; clients get null and never
        // tick.
        return !level.isClientSide && type == NewgrangeRegistry.CORE_BE.get()
                ? (lvl, pos, st, be) -> NewgrangeTomb.tick((ServerLevel) lvl, (Entity) be)
                : null;
    }

    /** The core's state. {@code Next} is 1-based and never loads below 1. */
    public static class Entity extends BlockEntity {
        boolean awake;
        /**
         * The default order, kept when a saved tag does not hold exactly three entries.
         */
        int[] spirals = {2, 1, 3};
        int next = 1;
        int filled;
        int sunk;
        int moving;
        /**
         * Neither saved nor loaded, so it restarts at 0 whenever the block entity is reloaded.
         */
        int moveTimer;
        boolean open;
        long openedAt;

        public Entity(BlockPos pos, BlockState state) {
            super(NewgrangeRegistry.CORE_BE.get(), pos, state);
        }

        /** The tomb's origin, found from the core's offset within the structure. */
        public BlockPos origin() {
            // Subtracts the core's structure-local offset from its world position: a core at (100,
            // 64, 200) with an offset of (5, 1, 5) gives an origin of (95, 63, 195).
            return getBlockPos().subtract(NewgrangePiece.CORE);
        }

        /**
         * Marks the block entity dirty so the fields changed by the tick are written out with the
         * chunk.
         */
        void changed() {
            setChanged();
        }

        @Override
        protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.saveAdditional(tag, registries);
            tag.putBoolean("Awake", awake);
            tag.putIntArray("Spirals", spirals);
            tag.putInt("Next", next);
            tag.putInt("Filled", filled);
            tag.putInt("Sunk", sunk);
            tag.putInt("Moving", moving);
            tag.putBoolean("Open", open);
            tag.putLong("OpenedAt", openedAt);
        }

        @Override
        protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.loadAdditional(tag, registries);
            awake = tag.getBoolean("Awake");
            // A missing key reads as an empty array, which fails the length check below and leaves
            // the current spirals in place.
            int[] loaded = tag.getIntArray("Spirals");
            if (loaded.length == 3) {
                spirals = loaded;
            }
            // A missing or zero Next reads as 0 and is raised to 1, while a saved 4 stays 4.
            next = Math.max(1, tag.getInt("Next"));
            filled = tag.getInt("Filled");
            sunk = tag.getInt("Sunk");
            moving = tag.getInt("Moving");
            open = tag.getBoolean("Open");
            openedAt = tag.getLong("OpenedAt");
        }
    }
}
