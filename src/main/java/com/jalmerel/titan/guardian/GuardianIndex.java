/*
 * Keeps a single server-wide record, in the overworld's saved-data storage, of stationed guardians
 * keyed by amulet id, placed anchors and placed gates, plus an in-memory map of live anchor
 * status. get fetches or creates the instance, load and save turn NBT lists into these maps and
 * back, and the mutators call setDirty so the storage rewrites the data. Anchors, gates and status
 * all share one string key built from dimension and packed position. find and nearbyAnchor check
 * loaded chunks and may delete stale records, so these reads can also change saved state.
 */
package com.jalmerel.titan.guardian;

import com.jalmerel.block.entity.GuardianAnchorBlockEntity;
import com.jalmerel.titan.TitanDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Server-wide registry of stationed guardians, keyed by amulet, used for per-player counts and
 * capacity ({@link GuardianUpgrades}).
 *
 * It also carries the placed {@link #anchors}, the {@link #gates} and the per-anchor live
 * {@link #status}. Anchors and gates are keyed by dimension and position.
 */
public final class GuardianIndex extends SavedData {

    /**
     * Saved-data name under which the index is stored; a different name would make existing worlds
     * start with an empty index.
     */
    private static final String NAME = "huntik_guardian_anchors";

    /**
     * One stationed guardian; amuletId is its map key, so putting a second entry with the same
     * amulet replaces the first.
     */
    public record Entry(UUID amuletId, UUID owner, String titanId, ResourceKey<Level> dimension,
                        BlockPos pos, boolean powerbonded, int fortification, int coreTier) {
    }

    /** Where an anchor (or gate) sits and who owns it. */
    public record Anchor(UUID owner, ResourceKey<Level> dimension, BlockPos pos) {
    }

    /**
     * What an anchor is doing right now. Kept in memory only; it is not saved with the index.
     */
    public record Status(String titanId, int coreTier, int fortification, float health, float maxHealth,
                         String state, long underAttackUntil, long updatedAt) {
    }

    /**
     * One entry per amulet, written under "Stationed".
     */
    private final Map<UUID, Entry> byAmulet = new HashMap<>();
    /** Every placed anchor, keyed by {@link #key}. */
    private final Map<String, Anchor> anchors = new HashMap<>();

    /** Placed gates, keyed like {@link #anchors}. */
    private final Map<String, Anchor> gates = new HashMap<>();
    /** Live posture per anchor. Not persisted. */
    private final Map<String, Status> status = new HashMap<>();

    /**
     * Always read through the overworld's storage, so every dimension shares this one instance; it
     * is created empty by the constructor when nothing is stored, otherwise built by load.
     */
    public static GuardianIndex get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(GuardianIndex::new, GuardianIndex::load, null), NAME);
    }

    /**
     * Dimension id, a pipe, then BlockPos.asLong; for example a block at 0,0,0 in the overworld
     * packs to 0, giving "minecraft:overworld|0".
     */
    public static String key(ResourceKey<Level> dimension, BlockPos pos) {
        return dimension.location() + "|" + pos.asLong();
    }

    private static GuardianIndex load(CompoundTag tag, HolderLookup.Provider registries) {
        GuardianIndex index = new GuardianIndex();
        // getList with TAG_COMPOUND yields only compound elements, which is what makes the cast
        // below hold.
        for (Tag element : tag.getList("Stationed", Tag.TAG_COMPOUND)) {
            CompoundTag stored = (CompoundTag) element;
            ResourceKey<Level> dim = dimension(stored);
            // Records missing either UUID, or whose dimension cannot be parsed, are skipped rather
            // than failing the whole load.
            if (!stored.hasUUID("Amulet") || !stored.hasUUID("Owner") || dim == null) {
                continue;
            }
            // Absent titan, position or numeric fields fall back to the CompoundTag getters'
            // defaults instead of rejecting the record.
            Entry entry = new Entry(stored.getUUID("Amulet"), stored.getUUID("Owner"),
                    stored.getString("Titan"), dim, BlockPos.of(stored.getLong("Pos")),
                    stored.getBoolean("Powerbonded"), stored.getInt("Fortification"), stored.getInt("Core"));
            // If two stored records share an amulet, the later one wins.
            index.byAmulet.put(entry.amuletId(), entry);
        }
        readAnchors(tag.getList("Anchors", Tag.TAG_COMPOUND), index.anchors);
        readAnchors(tag.getList("Gates", Tag.TAG_COMPOUND), index.gates);
        return index;
    }

    /**
     * Returns null when the stored text is not a valid resource location; every caller treats that
     * as a record to skip.
     */
    private static @Nullable ResourceKey<Level> dimension(CompoundTag stored) {
        ResourceLocation id = ResourceLocation.tryParse(stored.getString("Dimension"));
        return id == null ? null : ResourceKey.create(Registries.DIMENSION, id);
    }

    /**
     * Shared by anchors and gates; the map key is rebuilt from the parsed values, so two records
     * at the same spot collapse into the last one read.
     */
    private static void readAnchors(ListTag list, Map<String, Anchor> into) {
        for (Tag element : list) {
            CompoundTag stored = (CompoundTag) element;
            ResourceKey<Level> dim = dimension(stored);
            if (!stored.hasUUID("Owner") || dim == null) {
                continue;
            }
            BlockPos pos = BlockPos.of(stored.getLong("Pos"));
            into.put(key(dim, pos), new Anchor(stored.getUUID("Owner"), dim, pos));
        }
    }

    /**
     * Writes the same three fields readAnchors expects; the key itself is not stored.
     */
    private static ListTag writeAnchors(Map<String, Anchor> from) {
        ListTag list = new ListTag();
        for (Anchor anchor : from.values()) {
            CompoundTag stored = new CompoundTag();
            stored.putUUID("Owner", anchor.owner());
            stored.putString("Dimension", anchor.dimension().location().toString());
            stored.putLong("Pos", anchor.pos().asLong());
            list.add(stored);
        }
        return list;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Entry entry : byAmulet.values()) {
            CompoundTag stored = new CompoundTag();
            stored.putUUID("Amulet", entry.amuletId());
            stored.putUUID("Owner", entry.owner());
            stored.putString("Titan", entry.titanId());
            stored.putString("Dimension", entry.dimension().location().toString());
            stored.putLong("Pos", entry.pos().asLong());
            stored.putBoolean("Powerbonded", entry.powerbonded());
            stored.putInt("Fortification", entry.fortification());
            stored.putInt("Core", entry.coreTier());
            list.add(stored);
        }
        tag.put("Stationed", list);
        tag.put("Anchors", writeAnchors(anchors));
        tag.put("Gates", writeAnchors(gates));
        return tag;
    }

    public void put(Entry entry) {
        // Marks dirty on every call, even if the new entry equals the old one.
        byAmulet.put(entry.amuletId(), entry);
        setDirty();
    }

    public void remove(UUID amuletId) {
        // Dirty only when an entry was actually removed.
        if (byAmulet.remove(amuletId) != null) {
            setDirty();
        }
    }

    /**
     * The stationed entry for an amulet. If the anchor's chunk is loaded and the anchor there no
     * longer holds the amulet, the entry is removed and {@code null} is returned.
     */
    public @Nullable Entry find(MinecraftServer server, UUID amuletId) {
        Entry entry = byAmulet.get(amuletId);
        if (entry == null) {
            return null;
        }
        ServerLevel level = server.getLevel(entry.dimension());
        if (level == null) {
            return entry; // the dimension is not loaded, so the anchor cannot be checked
        }
        // The block is only inspected in a loaded chunk; an unloaded position keeps the entry as
        // is. The entry is dropped if the block there is not an anchor or no longer holds this
        // amulet, and remove marks the index dirty.
        if (level.isLoaded(entry.pos())
                && !(level.getBlockEntity(entry.pos()) instanceof GuardianAnchorBlockEntity anchor
                    && anchor.holds(amuletId))) {
            remove(amuletId);
            return null;
        }
        return entry;
    }

    /**
     * Linear scan over all stationings; each call builds a new list.
     */
    public List<Entry> forOwner(UUID owner) {
        List<Entry> out = new ArrayList<>();
        for (Entry entry : byAmulet.values()) {
            if (entry.owner().equals(owner)) {
                out.add(entry);
            }
        }
        return out;
    }

    /** Combined capacity cost of a player's stationed guardians. */
    public int capacityUsed(UUID owner) {
        int used = 0;
        for (Entry entry : forOwner(owner)) {
            // A titan id that no longer resolves passes null to capacityCost, so its cost is
            // whatever that method gives for null.
            used += GuardianUpgrades.capacityCost(TitanDefinition.byId(entry.titanId()).orElse(null));
        }
        return used;
    }

    /**
     * Counts raw entries without the block checks that find performs.
     */
    public int countFor(UUID owner) {
        return forOwner(owner).size();
    }

    // -------------------------------------------------------- anchors

    public void addAnchor(UUID owner, ResourceKey<Level> dimension, BlockPos pos) {
        // pos.immutable keeps a mutable position passed by the caller from changing the stored
        // record later.
        Anchor previous = anchors.put(key(dimension, pos), new Anchor(owner, dimension, pos.immutable()));
        // Re-adding the same owner at the same spot changes nothing saved, so no write is
        // triggered.
        if (previous == null || !previous.owner().equals(owner)) {
            setDirty();
        }
    }

    public void removeAnchor(ResourceKey<Level> dimension, BlockPos pos) {
        // Status is cleared even when no anchor was registered, and it needs no dirty mark because
        // it is never saved.
        status.remove(key(dimension, pos));
        if (anchors.remove(key(dimension, pos)) != null) {
            setDirty();
        }
    }

    public List<Anchor> anchorsOf(UUID owner) {
        List<Anchor> out = new ArrayList<>();
        for (Anchor anchor : anchors.values()) {
            if (anchor.owner().equals(owner)) {
                out.add(anchor);
            }
        }
        return out;
    }

    /**
     * Returns a copy, so callers may remove anchors while iterating over it.
     */
    public List<Anchor> allAnchors() {
        return new ArrayList<>(anchors.values());
    }

    // -------------------------------------------------------- gates

    public void addGate(UUID owner, ResourceKey<Level> dimension, BlockPos pos) {
        // Same rule as addAnchor: dirty only for a new gate or a changed owner.
        Anchor previous = gates.put(key(dimension, pos), new Anchor(owner, dimension, pos.immutable()));
        if (previous == null || !previous.owner().equals(owner)) {
            setDirty();
        }
    }

    public void removeGate(ResourceKey<Level> dimension, BlockPos pos) {
        if (gates.remove(key(dimension, pos)) != null) {
            setDirty();
        }
    }

    /** Gates in the same dimension within {@code radius} blocks of {@code pos}. */
    public List<Anchor> gatesNear(ResourceKey<Level> dimension, BlockPos pos, double radius) {
        List<Anchor> out = new ArrayList<>();
        for (Anchor gate : gates.values()) {
            // Full 3D distance with an inclusive edge; with radius 8 the limit is 64, so a gate
            // offset by 4,4,4 (48) is kept and one offset by 5,5,5 (75) is not.
            if (gate.dimension().equals(dimension) && gate.pos().distSqr(pos) <= radius * radius) {
                out.add(gate);
            }
        }
        return out;
    }

    /**
     * Another anchor of the same owner in the same dimension within {@code radius} blocks
     * horizontally, if any.
     *
     * Entries whose anchor block is gone from a loaded chunk are removed as the scan meets them.
     */
    public @Nullable Anchor nearbyAnchor(MinecraftServer server, UUID owner, ResourceKey<Level> dimension,
                                         BlockPos pos, double radius) {
        // Iterates a copy because removeAnchor below mutates anchors mid-loop, which would
        // otherwise throw ConcurrentModificationException.
        for (Anchor anchor : new ArrayList<>(anchors.values())) {
            // Skips other owners, other dimensions and the anchor at pos itself.
            if (!anchor.owner().equals(owner) || !anchor.dimension().equals(dimension) || anchor.pos().equals(pos)) {
                continue;
            }
            double dx = anchor.pos().getX() - pos.getX();
            double dz = anchor.pos().getZ() - pos.getZ();
            // Horizontal only, with a strict edge; with radius 16, an anchor exactly 16 blocks
            // east gives 256, which is not below 256, so it is skipped. Height is ignored.
            if (dx * dx + dz * dz >= radius * radius) {
                continue;
            }
            ServerLevel level = server.getLevel(dimension);
            // A stale anchor is only removed when its chunk is loaded; in an unloaded chunk it
            // still counts as present.
            if (level != null && level.isLoaded(anchor.pos())
                    && !(level.getBlockEntity(anchor.pos()) instanceof GuardianAnchorBlockEntity)) {
                removeAnchor(dimension, anchor.pos());
                continue;
            }
            // The first match is returned; with several in range, which one comes first follows
            // HashMap order.
            return anchor;
        }
        return null;
    }

    // -------------------------------------------------------- live state

    public void putStatus(ResourceKey<Level> dimension, BlockPos pos, Status value) {
        // Memory only; no dirty mark, and save never writes it.
        status.put(key(dimension, pos), value);
    }

    public @Nullable Status status(ResourceKey<Level> dimension, BlockPos pos) {
        return status.get(key(dimension, pos));
    }

    /** The stationing that anchor is holding, if it is holding one. */
    public @Nullable Entry entryAt(ResourceKey<Level> dimension, BlockPos pos) {
        // Linear scan returning the first match, without checking the block the way find does.
        for (Entry entry : byAmulet.values()) {
            if (entry.dimension().equals(dimension) && entry.pos().equals(pos)) {
                return entry;
            }
        }
        return null;
    }
}
