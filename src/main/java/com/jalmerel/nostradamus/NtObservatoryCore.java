/*
 * Defines an invisible block whose block entity's server ticker calls NostradamusTowerPiece.awaken
 * once for each live block entity. The awake flag is a plain field on Entity and is never written
 * to disk here. After a reload it starts false again, so the tower is woken anew.
 */
package com.jalmerel.nostradamus;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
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
        // Nothing is drawn for the core itself.
        return RenderShape.INVISIBLE;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new Entity(pos, state);
    }

    /** On its first server tick the core wakes its tower; {@link NostradamusTowerPiece#awaken} is idempotent. */
    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker, and neither does any other block entity type; the type check
        // is what makes the cast to Entity below safe to rely on.
        return !level.isClientSide && type == NostradamusRegistry.CORE_BE.get()
                ? (lvl, pos, st, be) -> {
                    // The flag is set before awaken is called, so every later tick returns at
                    // once.
                    if (!((Entity) be).awake) {
                        ((Entity) be).awake = true;
                        NostradamusTowerPiece.awaken((ServerLevel) lvl, pos);
                    }
                }
                : null;
    }

    /** The core's block entity. It only remembers, while loaded, that it has woken its tower. */
    public static class Entity extends BlockEntity {
        boolean awake;

        public Entity(BlockPos pos, BlockState state) {
            super(NostradamusRegistry.CORE_BE.get(), pos, state);
        }
    }
}
