package com.jalmerel.world;

import com.jalmerel.atlantis.AtlantisEvents;
import com.jalmerel.network.PlacedBlocksPayload;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Which blocks the PLAYERS have placed in protected spots: in Atlantis, or inside a structure a
 * mission has locked. Kept per dimension in the overworld's saved data; the server sends each
 * player the positions near them, and the client keeps that copy.
 */
@EventBusSubscriber(modid = "huntik")
public final class PlacedBlocks extends SavedData {

    private static final String NAME = "huntik_player_placed_blocks";
    /** Radius, in blocks, of the placed positions sent to each player. */
    private static final int SYNC_RANGE = 96;

    private final Map<String, Set<Long>> placed = new HashMap<>();

    /** The client's copy — only what is near this player. */
    public static volatile Set<Long> clientPlaced = new HashSet<>();

    public static PlacedBlocks get(ServerLevel level) {
        // Always the overworld's storage, so one file holds every dimension, keyed by dimension
        // id.
        return level.getServer().overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(PlacedBlocks::new, PlacedBlocks::load, null), NAME);
    }

    private Set<Long> set(Level level) {
        return placed.computeIfAbsent(level.dimension().location().toString(), k -> new HashSet<>());
    }

    /** Is this a player's block? Works on both sides: the server reads its record, the client its copy. */
    public static boolean isPlayerPlaced(Level level, BlockPos pos) {
        if (level instanceof ServerLevel sl) return get(sl).set(level).contains(pos.asLong());
        // The client copy only holds positions within SYNC_RANGE of the player, so farther blocks
        // read false there.
        return clientPlaced.contains(pos.asLong());
    }

    /** Is this spot protected? Anywhere in Atlantis, and inside any structure a mission has locked. */
    private static boolean protectedSpot(ServerLevel level, BlockPos pos) {
        return AtlantisEvents.inAtlantis(level) || StructureLocks.lockingMission(level, pos) != null;
    }

    /**
     * Runs after every other handler. A placement that is cancelled does not reach it by default,
     * so only standing placements are recorded.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!(event.getEntity() instanceof Player)) return;
        PlacedBlocks blocks = get(level);
        boolean dirty = false;
        if (event instanceof BlockEvent.EntityMultiPlaceEvent multi) {
            // a multi-block placement: record every position it replaced, not just the event's one
            for (BlockSnapshot snap : multi.getReplacedBlockSnapshots()) {
                // Each replaced position is checked on its own, so a placement that is only partly
                // protected records just those positions.
                if (protectedSpot(level, snap.getPos())) dirty |= blocks.set(level).add(snap.getPos().asLong());
            }
        } else if (protectedSpot(level, event.getPos())) {
            dirty = blocks.set(level).add(event.getPos().asLong());
        }
        if (dirty) {
            blocks.setDirty();
            // Only players near the event's position are resynced, even for a multi-block
            // placement.
            syncAround(level, event.getPos());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Every break is handled, whoever breaks the block and wherever it is. forget does nothing
        // when the position is not recorded.
        forget(level, event.getPos());
    }

    /**
     * The block is gone: it is nobody's block any longer. Syncs only when the set changed.
     */
    public static void forget(ServerLevel level, BlockPos pos) {
        PlacedBlocks blocks = get(level);
        if (blocks.set(level).remove(pos.asLong())) {
            blocks.setDirty();
            syncAround(level, pos);
        }
    }

    /**
     * Forgets every placed block in this level's dimension and resyncs the players in it.
     */
    public static void clearDimension(ServerLevel level) {
        PlacedBlocks blocks = get(level);
        blocks.set(level).clear();
        blocks.setDirty();
        for (ServerPlayer player : level.players()) sync(player);
    }

    /** Resync the players near a changed position. */
    private static void syncAround(ServerLevel level, BlockPos pos) {
        for (ServerPlayer p : level.players()) {
            // 112 is SYNC_RANGE plus a 16-block margin, so every player whose window holds the
            // position is reached.
            if (p.blockPosition().closerThan(pos, 112.0)) sync(p);
        }
    }

    /**
     * The positions last sent to each player, so an unchanged set is not sent again.
     */
    private static final Map<UUID, long[]> SENT = new HashMap<>();

    public static void syncIfChanged(ServerPlayer player) {
        long[] fresh = near(player);
        long[] previous = SENT.get(player.getUUID());
        // With no earlier send, an empty set counts as unchanged and nothing is sent.
        boolean same = previous == null ? fresh.length == 0 : Arrays.equals(previous, fresh);
        if (same) return;
        SENT.put(player.getUUID(), fresh);
        PacketDistributor.sendToPlayer(player, new PlacedBlocksPayload(fresh));
    }

    private static long[] near(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        return get(level).set(level).stream()
                .filter(p -> BlockPos.of(p).closerThan(player.blockPosition(), SYNC_RANGE))
                // capped so the payload stays bounded
                .sorted().limit(8192).mapToLong(Long::longValue).toArray();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        SENT.remove(event.getEntity().getUUID());
    }

    public static void sync(ServerPlayer player) {
        long[] payload = near(player);
        // Always sends, and records what was sent so the next syncIfChanged compares against it.
        SENT.put(player.getUUID(), payload);
        PacketDistributor.sendToPlayer(player, new PlacedBlocksPayload(payload));
    }

    private static PlacedBlocks load(CompoundTag tag, HolderLookup.Provider registries) {
        PlacedBlocks d = new PlacedBlocks();
        CompoundTag all = tag.getCompound("Placed");
        for (String dim : all.getAllKeys()) {
            Set<Long> positions = new HashSet<>();
            long[] arr = all.getLongArray(dim);
            for (long a : arr) positions.add(a);
            d.placed.put(dim, positions);
        }
        return d;
    }

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag all = new CompoundTag();
        placed.forEach((dim, set) -> {
            // Empty sets are not written; after a load, set() creates them again when needed.
            if (!set.isEmpty()) all.putLongArray(dim, set.stream().mapToLong(Long::longValue).toArray());
        });
        tag.put("Placed", all);
        return tag;
    }
}
