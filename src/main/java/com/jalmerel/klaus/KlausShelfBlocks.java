/*
 * Pairs two horizontal-facing blocks: using a Hansel opens every Secret shelf in the 7 by 7 by 7
 * cube around it, and a scheduled tick later closes them. On the server, useWithoutItem flips the
 * shelves' OPEN values through setCases, plays sounds and schedules the close tick. It may also
 * release a swarm through KlausSwarm.release at a point derived from the opened shelves. The tick
 * keeps postponing itself while a living non-spectator stands in an open shelf. Swarm cooldowns
 * live in a static map keyed by dimension and packed position, which clear() empties. Secret
 * switches its outline between a full cube and a rotated slab according to OPEN.
 */
package com.jalmerel.klaus;

import com.jalmerel.amazon.FacingShapeBlock;
import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class KlausShelfBlocks {
    private KlausShelfBlocks() {
    }

    /** Chebyshev radius within which a Hansel opens and closes secret shelves. */
    public static final int REACH = 3;

    /** Ticks before a clicked Hansel closes the shelves again; one minute at 20tps. */
    public static final int CLOSE_TICKS = 20 * 60;

    /** Minimum game ticks between swarm releases from one Hansel. */
    public static final long SWARM_COOLDOWN = 3600L;
    /**
     * For each dimension, maps a Hansel position packed with BlockPos.asLong to the game time of
     * its last successful release. Entries are only added or overwritten, so one stays until
     * clear() runs.
     */
    private static final Map<ResourceKey<Level>, Map<Long, Long>> LAST_SWARM = new HashMap<>();

    /**
     * Drops every recorded cooldown, so the next successful use of any Hansel may release a swarm
     * again.
     */
    static void clear() {
        LAST_SWARM.clear();
    }

    /** Horizontal-facing base for the shelf blocks. */
    abstract static class Facing extends HorizontalDirectionalBlock {
        Facing(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        public BlockState getStateForPlacement(BlockPlaceContext context) {
            // The block faces the placing player: a player looking north places a block whose
            // FACING is south.
            return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
        }

        @Override
        protected BlockState rotate(BlockState state, Rotation rotation) {
            return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
        }

        @SuppressWarnings("deprecation")
        @Override
        protected BlockState mirror(BlockState state, Mirror mirror) {
            // Mirroring is turned into the rotation that Mirror.getRotation gives for the current
            // facing. A facing across the mirror plane turns around, and one along it stays.
            return state.rotate(mirror.getRotation(state.getValue(FACING)));
        }
    }

    /** Opens the secret shelves around it when used, and closes them again later. */
    public static final class Hansel extends Facing {
        public static final MapCodec<Hansel> CODEC = simpleCodec(Hansel::new);

        public Hansel(BlockBehaviour.Properties properties) {
            super(properties);
            // Hansel carries only FACING and has no open state of its own, so whether shelves are
            // open is always read from the shelves themselves.
            registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
        }

        @Override
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
            return CODEC;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(FACING);
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                                   Player player, BlockHitResult result) {
            // Only the server changes blocks, plays sounds and schedules the tick; the client
            // skips straight to the final return.
            if (level instanceof ServerLevel server) {
                List<BlockPos> opened = setCases(server, pos, true);
                // Empty means no Secret is in reach or all are already open. Then there is no
                // sound, no close tick and no swarm.
                if (opened.isEmpty()) {
                    player.displayClientMessage(Component.translatable("huntik.klaus.hansel_stuck"), true);
                    return InteractionResult.SUCCESS;
                } else {
                    server.playSound(null, pos, SoundEvents.BOOK_PAGE_TURN, SoundSource.BLOCKS, 1.0F, 0.8F);
                    server.playSound(null, pos, SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS, 0.6F, 0.5F);
                    server.scheduleTick(pos, this, CLOSE_TICKS);
                    player.displayClientMessage(Component.translatable("huntik.klaus.hansel"), true);
                    // Release a swarm one block behind the centre of the opened shelves,
                    // at most once per cooldown for each Hansel.
                    Direction into = state.getValue(FACING).getOpposite();
                    // opened is non-empty here, so the average is defined. Shelves at (0,64,0) and
                    // (2,64,0) have centres averaging (1.5,64.5,0.5). With FACING north, into is
                    // south, a step of +1 in z, which gives (1.5,64.5,1.5).
                    Vec3 sum = Vec3.ZERO;
                    for (BlockPos o : opened) sum = sum.add(Vec3.atCenterOf(o));
                    Vec3 cellar = sum.scale(1.0 / opened.size())
                            .add(into.getStepX(), 0.0, into.getStepZ());
                    Map<Long, Long> last = LAST_SWARM.computeIfAbsent(
                            server.dimension(), k -> new HashMap<>());
                    long now = server.getGameTime();
                    Long prev = last.get(pos.asLong());
                    // The && short-circuits, so release is not attempted while the Hansel is
                    // cooling down. The time is stored only when release returns true, so a failed
                    // release leaves the old entry in place. Example: a release at time 1000
                    // blocks further releases until time 4600.
                    if ((prev == null || now - prev >= SWARM_COOLDOWN)
                            && KlausSwarm.release(server, cellar, pos)) {
                        last.put(pos.asLong(), now);
                    }
                }
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }

        @Override
        protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
            // Keep the shelves open while a living entity stands in an open one.
            for (BlockPos near : BlockPos.betweenClosed(pos.offset(-REACH, -REACH, -REACH),
                    pos.offset(REACH, REACH, REACH))) {
                // new AABB(near) is that cell's whole unit cube, not the slab outline. The first
                // occupied open shelf postpones closing by 100 ticks, and nothing is closed until
                // a check finds every open shelf empty.
                BlockState cell = level.getBlockState(near);
                if (cell.getBlock() instanceof Secret && cell.getValue(Secret.OPEN)
                        && !level.getEntitiesOfClass(LivingEntity.class, new AABB(near),
                                e -> !e.isSpectator()).isEmpty()) {
                    level.scheduleTick(pos, this, 100);
                    return;
                }
            }
            // setCases returns only real changes, so the closing sound plays only if at least one
            // shelf was still open.
            if (!setCases(level, pos, false).isEmpty()) {
                level.playSound(null, pos, SoundEvents.PISTON_CONTRACT, SoundSource.BLOCKS, 0.6F, 0.5F);
            }
        }

        /** Sets every secret shelf within reach to the given state; returns the ones that changed. */
        static List<BlockPos> setCases(ServerLevel level, BlockPos pos, boolean open) {
            List<BlockPos> changed = new ArrayList<>();
            for (BlockPos near : BlockPos.betweenClosed(pos.offset(-REACH, -REACH, -REACH),
                    pos.offset(REACH, REACH, REACH))) {
                BlockState cell = level.getBlockState(near);
                // The scan covers 343 positions, pos included. Shelves already in the target state
                // are not written, so the result lists just the real changes, and empty means
                // nothing happened.
                if (cell.getBlock() instanceof Secret && cell.getValue(Secret.OPEN) != open) {
                    level.setBlock(near, cell.setValue(Secret.OPEN, open), Block.UPDATE_ALL);
                    // betweenClosed reuses one mutable position while iterating, so each kept
                    // entry must be copied with immutable().
                    changed.add(near.immutable());
                }
            }
            return changed;
        }
    }

    /** A shelf that is a full block when closed and a thin slab when opened by a Hansel. */
    public static final class Secret extends Facing {
        public static final MapCodec<Secret> CODEC = simpleCodec(Secret::new);
        public static final BooleanProperty OPEN = BooleanProperty.create("open");

        /**
         * One open outline for each horizontal facing, built once in the constructor, so getShape
         * only looks one up.
         */
        private final Map<Direction, VoxelShape> open = new EnumMap<>(Direction.class);

        public Secret(BlockBehaviour.Properties properties) {
            super(properties);
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                open.put(facing, FacingShapeBlock.rotate(KlausShapes.SECRET_SHELF_OPEN, facing));
            }
            registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH)
                    .setValue(OPEN, false));
        }

        @Override
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
            return CODEC;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(FACING, OPEN);
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            // FACING holds only horizontal values, and each has an entry, so the lookup always
            // finds an outline. A closed shelf is a full cube.
            return state.getValue(OPEN) ? open.get(state.getValue(FACING)) : Shapes.block();
        }
    }
}
