package com.jalmerel.klaus;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Lever-driven lift. The car is the connected lift floor under the lever; after
 * {@link #TRAVEL_TICKS} the entities standing on it are teleported by the offset
 * to the next matching stop, and the gates around the lever and the destination
 * are closed and opened accordingly.
 */
@EventBusSubscriber(modid = "huntik")
public final class KlausLift {

    /** Ticks from pulling the lever to arrival. */
    public static final int TRAVEL_TICKS = 50;
    /** How far up and down a matching stop is searched for. */
    public static final int MAX_RISE = 48;
    /** Upper bound on the cells collected for one car floor. */
    public static final int MAX_CELLS = 64;

    /**
     * Runs are kept per level and never saved, so a run in progress is lost when its level unloads
     * or the server stops.
     */
    private static final Map<ServerLevel, List<Trip>> TRIPS = new HashMap<>();

    private KlausLift() {
    }

    /** A run in progress; {@code left} holds the ticks still to go. */
    private record Trip(Set<BlockPos> floor, Set<BlockPos> dest, BlockPos lever, int dy, int[] left) {}

    /**
     * Only the registered lift floor block counts; every search, flood fill and stop check goes
     * through this test.
     */
    private static boolean liftFloor(BlockState state) {
        return state.is(KlausRegistry.LIFT_FLOOR.get());
    }

    /** The lift floor up to three blocks below the block the lever faces, or null if there is none. */
    static BlockPos carFloorBelow(ServerLevel level, BlockPos self, BlockState state) {
        // The lever faces the car, so the search starts one block in front of the lever, then
        // looks one to three blocks down.
        BlockPos front = self.relative(state.getValue(HorizontalDirectionalBlock.FACING));
        for (int down = 1; down <= 3; down++) {
            if (liftFloor(level.getBlockState(front.below(down)))) return front.below(down);
        }
        return null;
    }

    /** Whether this lever has a car floor below it and so drives the lift. */
    public static boolean isCarLever(ServerLevel level, BlockPos self, BlockState state) {
        return carFloorBelow(level, self, state) != null;
    }

    /** Flood-fills the horizontally connected lift floor starting at the seed. */
    static Set<BlockPos> floor(ServerLevel level, BlockPos seed) {
        Set<BlockPos> f = new HashSet<>();
        ArrayDeque<BlockPos> open = new ArrayDeque<>();
        open.add(seed.immutable());
        // The cap counts accepted cells, not queued ones, so a larger connected floor is cut off
        // at 64 cells in whatever order the fill reaches them.
        while (!open.isEmpty() && f.size() < MAX_CELLS) {
            BlockPos p = open.poll();
            // Duplicates are skipped here rather than when queued, so a cell can sit in the queue
            // more than once.
            if (f.contains(p) || !liftFloor(level.getBlockState(p))) continue;
            f.add(p);
            for (Direction d : Direction.Plane.HORIZONTAL) open.add(p.relative(d));
        }
        return f;
    }

    /**
     * The offset to the nearest stop above where every floor cell is lift floor
     * again; failing that, the lowest such stop below. 0 means nowhere to go.
     */
    static int nextStop(ServerLevel level, Set<BlockPos> floor) {
        // Upward stops win outright. Downward ones are all scanned and the last match is kept, so
        // the farthest stop below is chosen, down to -48.
        int best = 0;
        for (int dy = 1; dy <= MAX_RISE; dy++) {
            if (stopAt(level, floor, dy)) {
                return dy;
            }
        }
        for (int dy = -1; dy >= -MAX_RISE; dy--) {
            if (stopAt(level, floor, dy)) {
                best = dy;
            }
        }
        return best;
    }

    private static boolean stopAt(ServerLevel level, Set<BlockPos> floor, int dy) {
        // Every floor cell must match at the same offset; one missing cell rules out that height.
        for (BlockPos c : floor) if (!liftFloor(level.getBlockState(c.above(dy)))) return false;
        return true;
    }

    /** The four-block-high space above the floor, shifted by dy. */
    private static AABB car(Set<BlockPos> floor, int dy) {
        // All cells are assumed to share one Y, so the last cell's Y is used for the whole box.
        int minX = Integer.MAX_VALUE, minZ = minX, maxX = Integer.MIN_VALUE, maxZ = maxX;
        int floorY = 0;
        for (BlockPos c : floor) {
            minX = Math.min(minX, c.getX());
            minZ = Math.min(minZ, c.getZ());
            maxX = Math.max(maxX, c.getX());
            maxZ = Math.max(maxZ, c.getZ());
            floorY = c.getY();
        }
        // The box covers the four blocks above the floor. For a floor at y=10 with dy=0, it spans
        // y=11 to y=15.
        return new AABB(minX, floorY + 1 + dy, minZ, maxX + 1, floorY + 5 + dy, maxZ + 1);
    }

    /** The floor's centre cell, rounded down. */
    private static BlockPos middle(Set<BlockPos> floor) {
        // The sums are long so that 64 cells far from the origin cannot overflow an int.
        long sx = 0, sz = 0;
        int y = 0;
        for (BlockPos c : floor) {
            sx += c.getX();
            sz += c.getZ();
            y = c.getY();
        }
        // floorDiv, not /: negative sums must round down as well.
        return new BlockPos((int) Math.floorDiv(sx, floor.size()), y,
                (int) Math.floorDiv(sz, floor.size()));
    }

    /** Starts a run from this lever, or tells the player why it cannot. */
    public static void start(ServerLevel level, BlockPos self, BlockState state, Player player) {
        BlockPos foot = carFloorBelow(level, self, state);
        if (foot == null) return;
        Set<BlockPos> floor = floor(level, foot);
        int dy = nextStop(level, floor);
        if (dy == 0) {
            player.displayClientMessage(Component.translatable("huntik.klaus.lift_nowhere"), true);
            return;
        }
        List<Trip> trips = TRIPS.computeIfAbsent(level, l -> new ArrayList<>());
        for (Trip t : trips) {
            // Both the start and the target cells are checked against running trips, so two cars
            // never claim the same floor or destination.
            if (t.floor.contains(foot) || t.dest.contains(foot)
                    || t.floor.contains(foot.above(dy)) || t.dest.contains(foot.above(dy))) {
                player.displayClientMessage(Component.translatable("huntik.klaus.lift_busy"), true);
                return;
            }
        }
        // Refuse to start while anything stands in a gate's doorway.
        for (BlockPos p : BlockPos.betweenClosed(self.offset(-3, -3, -3), self.offset(3, 3, 3))) {
            // A single block box per gate: any non-spectator entity inside a gate cell within
            // three blocks of the lever blocks the start.
            if (level.getBlockState(p).getBlock() instanceof KlausLiftBlocks.Gate
                    && !level.getEntities((Entity) null, new AABB(p),
                            e -> !e.isSpectator()).isEmpty()) {
                player.displayClientMessage(Component.translatable("huntik.klaus.lift_doorway"), true);
                return;
            }
        }
        Set<BlockPos> dest = new HashSet<>();
        for (BlockPos c : floor) dest.add(c.above(dy));

        // Close the gates for the trip and hold this lever down while it runs.
        KlausLiftBlocks.setAll(level, self, false);
        // The lever's state is read again, since setAll may already have changed it; then POWERED
        // is forced true for the run.
        level.setBlock(self, level.getBlockState(self).setValue(KlausLiftBlocks.Lever.POWERED, true),
                Block.UPDATE_ALL);
        level.playSound(null, self, SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 1.0F, 0.6F);
        level.playSound(null, self, SoundEvents.GRINDSTONE_USE, SoundSource.BLOCKS, 0.7F, 0.5F);
        for (Entity e : level.getEntities((Entity) null, car(floor, 0), e -> e instanceof Player)) {
            ((Player) e).displayClientMessage(Component.translatable(dy > 0 ? "huntik.klaus.lift_up"
                    : "huntik.klaus.lift_down"), true);
        }
        // The countdown is kept in a one-element array because the record's fields are final but
        // the array contents can change.
        trips.add(new Trip(floor, dest, self.immutable(), dy, new int[]{TRAVEL_TICKS}));
    }

    /** @return true when the run ended (arrived, or blocked) */
    private static boolean tick(ServerLevel level, Trip t) {
        // The run starts at 50, so the first tick brings it to 49 and arrival happens on the 50th
        // tick.
        int left = --t.left[0];
        AABB cage = car(t.floor, 0);
        // With 50 ticks this fires at 48, 40 and so on down to 0.
        if (left % 8 == 0) {
            // Chain noise and ash while the car travels.
            level.playSound(null, BlockPos.containing(cage.getCenter()), SoundEvents.CHAIN_STEP,
                    SoundSource.BLOCKS, 1.0F, 0.5F + level.random.nextFloat() * 0.2F);
            level.sendParticles(ParticleTypes.ASH, cage.getCenter().x, cage.maxY - 0.5,
                    cage.getCenter().z, 6, 0.8, 0.2, 0.8, 0.0);
        }
        if (left > 0) return false;

        // Riders: entities standing on a floor cell, within the car's height.
        int baseY = t.floor.iterator().next().getY();
        List<Entity> riders = level.getEntities((Entity) null, cage.inflate(0.5, 0, 0.5),
                e -> !e.isPassenger() && !e.isSpectator()
                        && t.floor.contains(BlockPos.containing(e.getX(), baseY, e.getZ()))
                        && e.getY() >= baseY + 0.5 && e.getY() < baseY + 5);
        for (Entity e : riders) {
            // A rider would end up inside blocks: abort and reopen the gates at the lever.
            if (level.noCollision(e, e.getBoundingBox().move(0, t.dy, 0))) continue;
            level.playSound(null, BlockPos.containing(cage.getCenter()), SoundEvents.ANVIL_LAND,
                    SoundSource.BLOCKS, 0.4F, 0.6F);
            for (Entity p : riders) if (p instanceof ServerPlayer sp) {
                sp.displayClientMessage(Component.translatable("huntik.klaus.lift_blocked"), true);
            }
            // Reopening uses the lever's reach, so the gates at the start open again and the lever
            // returns to powered.
            KlausLiftBlocks.setAll(level, t.lever, true);
            return true;
        }

        for (Entity e : riders) {
            e.teleportTo(e.getX(), e.getY() + t.dy, e.getZ());
            e.resetFallDistance();
            if (e instanceof ServerPlayer sp) sp.displayClientMessage(
                    Component.translatable("huntik.klaus.lift_arrive"), true);
        }
        // Open the gates at the destination and close the ones at the start.
        BlockPos foot = middle(t.floor).above(2 + t.dy);
        KlausLiftBlocks.setAll(level, foot, true);
        // The start is closed after the destination opens; this also resets the start lever's
        // POWERED to false.
        KlausLiftBlocks.setAll(level, t.lever, false);
        level.playSound(null, foot, SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 1.0F, 0.6F);
        level.playSound(null, foot, SoundEvents.ANVIL_LAND, SoundSource.BLOCKS, 0.25F, 1.6F);
        return true;
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        List<Trip> trips = TRIPS.get(level);
        if (trips == null || trips.isEmpty()) return;
        Iterator<Trip> it = trips.iterator();
        while (it.hasNext()) if (tick(level, it.next())) it.remove();
    }

    @SubscribeEvent
    public static void onUnload(LevelEvent.Unload event) {
        // Keying by level means the map would keep an unloaded level alive, so its entry is
        // dropped here.
        if (event.getLevel() instanceof ServerLevel level) TRIPS.remove(level);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        TRIPS.clear();
    }
}
