/*
 * Implements floor dart traps. A player stepping on an armed board makes spring disarm every
 * horizontally connected board, schedule a block tick, and launch arrows toward the player from
 * the nearest dart-hole blocks above. When the scheduled tick arrives, tick re-arms the group
 * connected to that board. trap performs the breadth-first search that both steps rely on, and
 * holes picks the launch points; the ARMED value on each board is the only state a trap keeps.
 */
package com.jalmerel.klaus;

import com.mojang.serialization.MapCodec;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * A dart trap floor board. Stepping on an armed board fires up to
 * {@value #MAX_DARTS} arrows from nearby dart holes at the player.
 *
 * <p>All connected boards of one trap share the armed state, found by a
 * horizontal flood of at most {@value #MAX_BOARDS} boards, and re-arm
 * together {@value #REARM_TICKS} ticks after springing.
 */
public final class KlausTrapBoardBlock extends Block {

    public static final MapCodec<KlausTrapBoardBlock> CODEC = simpleCodec(KlausTrapBoardBlock::new);
    /**
     * Read in stepOn, where true means stepping fires the trap; defaults to true, so new boards
     * start armed.
     */
    public static final BooleanProperty ARMED = BooleanProperty.create("armed");

    /** 5 seconds. */
    public static final int REARM_TICKS = 100;
    /** Horizontal search distance for dart holes. */
    public static final int REACH = 4;
    public static final int MAX_DARTS = 6;
    /**
     * Cap on the flood, so a spring or re-arm changes at most 64 boards.
     */
    public static final int MAX_BOARDS = 64;

    public KlausTrapBoardBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(ARMED, true));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ARMED);
    }

    /** Dart-hole blocks within {@link #REACH} and 1–8 blocks above,
     *  nearest-first, at most {@value #MAX_DARTS}. */
    public static List<BlockPos> holes(Level level, BlockPos origin) {
        List<BlockPos> out = new ArrayList<>();
        // Scans a 9x8x9 box (648 positions) from one to eight blocks above the board.
        for (BlockPos pos : BlockPos.betweenClosed(
                origin.offset(-REACH, 1, -REACH), origin.offset(REACH, 8, REACH))) {
            // immutable copies are needed because betweenClosed reuses one mutable position for
            // every iteration.
            if (level.getBlockState(pos).is(KlausRegistry.DART_HOLE.get())) out.add(pos.immutable());
        }
        out.sort(Comparator.comparingDouble(p -> p.distSqr(origin)));
        // subList is a view of the sorted list; when more than six holes exist, the nearest six
        // fire.
        return out.size() > MAX_DARTS ? out.subList(0, MAX_DARTS) : out;
    }

    @Override
    public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
        // Creative players still trigger the trap; only spectators are skipped, and a board reacts
        // only while armed.
        if (level instanceof ServerLevel server
                && state.getValue(ARMED) && entity instanceof Player player && !player.isSpectator()) {
            spring(server, pos, player);
        }
        super.stepOn(level, pos, state, entity);
    }

    /** Disarm the trap, schedule its re-arm and fire the darts at the player. */
    static void spring(ServerLevel level, BlockPos pos, Player target) {
        // Disarming first means later stepOn calls, including the same player's on the next tick,
        // see ARMED false until the re-arm.
        setArmed(level, pos, false);
        // Scheduled at the stepped-on position; its tick re-arms every board connected to it after
        // 100 ticks.
        level.scheduleTick(pos, KlausRegistry.TRAP_FLOOR.get(), REARM_TICKS);
        level.playSound(null, pos, SoundEvents.WOODEN_PRESSURE_PLATE_CLICK_ON, SoundSource.BLOCKS, 0.8F, 0.6F);
        for (BlockPos hole : holes(level, pos)) {
            // Darts start at the hole's horizontal centre, 0.15 below its base, just under the
            // hole block.
            double x = hole.getX() + 0.5, y = hole.getY() - 0.15, z = hole.getZ() + 0.5;
            Arrow arrow = new Arrow(level, x, y, z, new ItemStack(Items.ARROW), null);
            // Players cannot pick the darts up.
            arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
            arrow.setBaseDamage(1.0);
            // The inaccuracy gives every dart its own slight miss.
            arrow.shoot(target.getX() - x, target.getY() + 0.9 - y, target.getZ() - z, 1.4F, 4.0F);
            level.addFreshEntity(arrow);
            level.playSound(null, hole, SoundEvents.DISPENSER_LAUNCH, SoundSource.BLOCKS, 0.7F, 1.3F);
        }
        // The message is shown even when no holes were found and no dart fired.
        target.displayClientMessage(Component.translatable("huntik.klaus.darts"), true);
    }

    /** Every trap-board block horizontally connected to {@code pos}, at most
     *  {@value #MAX_BOARDS}. */
    public static List<BlockPos> trap(Level level, BlockPos pos) {
        // Breadth-first search from pos. seen also holds non-board neighbours, so each position is
        // read at most once and the flood stops at them.
        List<BlockPos> found = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> frontier = new ArrayDeque<>();
        frontier.add(pos.immutable());
        seen.add(pos.immutable());
        // Once 64 boards are found the loop stops even if more remain, so a larger floor is
        // toggled only in part.
        while (!frontier.isEmpty() && found.size() < MAX_BOARDS) {
            BlockPos cur = frontier.poll();
            // If pos itself is not a board, the result is an empty list.
            if (!(level.getBlockState(cur).getBlock() instanceof KlausTrapBoardBlock)) continue;
            found.add(cur);
            // Only horizontal neighbours are explored, so boards one level up or down never join
            // the group.
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos next = cur.relative(d);
                if (seen.add(next)) frontier.add(next);
            }
        }
        return found;
    }

    private static void setArmed(Level level, BlockPos pos, boolean armed) {
        for (BlockPos board : trap(level, pos)) {
            BlockState state = level.getBlockState(board);
            // Skips boards already in the wanted state; UPDATE_CLIENTS sends the change to clients
            // without neighbour updates.
            if (state.getValue(ARMED) != armed) {
                level.setBlock(board, state.setValue(ARMED, armed), Block.UPDATE_CLIENTS);
            }
        }
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Re-arms the whole group now connected to this board, including boards placed after it
        // sprang.
        setArmed(level, pos, true);
        level.playSound(null, pos, SoundEvents.WOODEN_PRESSURE_PLATE_CLICK_OFF, SoundSource.BLOCKS, 0.5F, 0.6F);
    }
}
