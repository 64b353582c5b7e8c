/*
 * Defines an invisible marker block that has no outline or collision shape. Its only job is to
 * hold a stateless Marker block entity at its position. The block builds one Marker in
 * newBlockEntity, and that entity reads its type from the AmazonRegistry.SPAWN_MARKER_BE holder
 * each time one is created.
 */
package com.jalmerel.amazon;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** An invisible spawn marker in the Amazon village; its {@link Marker} block entity pins the spot. */
public final class AmazonMarkerBlock extends BaseEntityBlock {
    /**
     * The constructor takes nothing but Properties, so simpleCodec can rebuild the block from its
     * properties alone.
     */
    public static final MapCodec<AmazonMarkerBlock> CODEC = simpleCodec(AmazonMarkerBlock::new);

    public AmazonMarkerBlock(Properties properties) {
        super(properties);
    }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // INVISIBLE skips the model, so no part of the marker is ever drawn.
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Never targeted and never in the way.
        return Shapes.empty();
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each placed marker gets its own Marker, built with this block's position and state.
        return new Marker(pos, state);
    }

    /** The marker's block entity. It carries no state. */
    public static final class Marker extends BlockEntity {
        public Marker(BlockPos pos, BlockState state) {
            // The type is looked up through the registry holder when each entity is built; the
            // class itself stores no type.
            super(AmazonRegistry.SPAWN_MARKER_BE.get(), pos, state);
        }
    }
}
