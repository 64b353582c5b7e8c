/*
 * Makes an invisible, shapeless marker block whose server-side block entity checks once a second
 * for a non-spectator player nearby. When one is found, it spawns a guide lady at the block,
 * facing the block's stored direction, and replaces the block with air. Removing the block also
 * removes its block entity, so each marker spawns at most one lady. Facing is the only state and
 * is read at spawn time; nothing here sets it on placement, so it stays EAST unless the block is
 * placed with another state.
 */
package com.jalmerel.lancelot;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The invisible "lady marker". It has no visible model or shape; once a
 * non-spectator player comes within range, {@link Marker} spawns a
 * {@link GuideLadyEntity} here facing the block's direction and removes the marker.
 */
public final class LadyMarkerBlock extends BaseEntityBlock {
    public static final MapCodec<LadyMarkerBlock> CODEC = simpleCodec(LadyMarkerBlock::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    public LadyMarkerBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.EAST));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // An empty outline shape gives no selection box, so a player has nothing to aim at or
        // break, unlike a block that only hides its model.
        return Shapes.empty();
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return Shapes.empty();
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new Marker(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The ticker exists only on the server, and createTickerHelper returns null unless the
        // type is the marker's registered block entity type.
        return level.isClientSide ? null : createTickerHelper(type, LancelotRegistry.LADY_MARKER_BE.get(),
                (lvl, pos, st, be) -> Marker.tick(lvl, pos, st, be));
    }

    /** Spawns the {@link GuideLadyEntity} once a player is near, then replaces the marker with air. */
    public static final class Marker extends BlockEntity {
        public Marker(BlockPos pos, BlockState state) {
            super(LancelotRegistry.LADY_MARKER_BE.get(), pos, state);
        }

        static void tick(Level level, BlockPos pos, BlockState state, Marker marker) {
            // gameTime % 20 runs the check once per 20 ticks, which is once a second at the normal
            // tick rate.
            if (!(level instanceof ServerLevel sl) || level.getGameTime() % 20 != 0) return;
            // Don't spawn the lady for nobody — wait until a player is in range.
            if (sl.getEntitiesOfClass(ServerPlayer.class,
                    new AABB(pos).inflate(14.0),
                    p -> !p.isSpectator()).isEmpty()) return;
            // Reached only when a non-spectator player, creative included, is inside the block's
            // cube grown 14 in each direction, 29 blocks across.
            GuideLadyEntity lady = LancelotRegistry.GUIDE_LADY.get().create(sl);
            // If creation fails the block stays, so the spawn is tried again at the next
            // once-a-second check.
            if (lady == null) return;
            // Centred on the block's x and z at its floor, with yaw from FACING via toYRot; EAST
            // gives 270 degrees.
            lady.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
                    state.getValue(FACING).toYRot(), 0.0f);
            // Head and body yaw get the same value, so they face the same way as the entity's yaw.
            lady.setYHeadRot(state.getValue(FACING).toYRot());
            lady.setYBodyRot(state.getValue(FACING).toYRot());
            sl.addFreshEntity(lady);
            // Flag 3 updates neighbours and clients, and replacing the block drops its block
            // entity, which ends the ticks so no second lady appears.
            sl.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
    }
}
