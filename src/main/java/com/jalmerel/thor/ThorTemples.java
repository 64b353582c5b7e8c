/*
 * Keeps one mutable Temple record per temple id, in an insertion-ordered map, inside a single
 * SavedData stored in the overworld's data storage no matter which level is passed to get. Callers
 * change Temple fields directly, then mark the data dirty through touch, or use set and clear for
 * stage bits, which mark it dirty only when a bit actually changes. save writes every record into
 * a "Temples" list. load reads the records back, skipping entries without an Id and falling back
 * to NONE for an unknown Active name. fenrisMissingSince, lastTick and lastCoordinate are never
 * saved, so they are -1 after every load.
 */
package com.jalmerel.thor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Saved record of every Temple of Thor and how far its story has run.
 *
 * <p>Keyed by a temple id derived from the dimension and origin.
 */
public final class ThorTemples extends SavedData {

    /**
     * The key under which this data is saved in the overworld's data storage.
     */
    private static final String NAME = "huntik_thor_temples";

    /** What has already happened at a temple, as bit flags. */
    public static final int APPROACH_DONE = 1;
    /**
     * Each flag is its own power of two, so they combine in one int, e.g. BRIDGE_FORMED | WELCOMED
     * = 6. The sixteen flags occupy the low 16 bits.
     */
    public static final int BRIDGE_FORMED = 2;
    public static final int WELCOMED = 4;
    public static final int AMBUSH_DONE = 8;
    public static final int GLEIPNIR_AMBUSH = 16;
    public static final int INFINITY_OPEN = 32;
    public static final int FENRIS_SEEN = 64;
    public static final int FINALE_DONE = 128;
    public static final int RUBBLE_OPEN = 256;
    public static final int DOOR_OPEN = 512;
    public static final int SEALED = 1024;
    public static final int TRAP_FALLEN = 2048;
    public static final int AMBUSH_RAISED = 4096;
    public static final int YMIR_FELL = 8192;
    public static final int FENRIS_WOKEN = 16384;
    public static final int FENRIS_BEATEN = 32768;

    /** Which encounter is running at a temple. */
    public enum Active { NONE, APPROACH, WELCOME, HALL_AMBUSH, GLEIPNIR_AMBUSH, FINALE }

    /**
     * Fields are public and mutable. Changes made outside set and clear must be followed by touch,
     * or they may not be written out.
     */
    public static final class Temple {
        public final UUID id;

        /** The dimension id this temple stands in, and its origin. */
        public String dimension = "";
        /**
         * Stays at ZERO until register or load sets it; load also falls back to ZERO when Origin
         * is missing.
         */
        public BlockPos origin = BlockPos.ZERO;

        /**
         * The OR of the flag bits reached so far; read it with has and change it through set and
         * clear.
         */
        public int stages;
        public Active active = Active.NONE;
        public long since;

        /** When the temple was last seen. */
        public long seen;

        /** The step reached in the running encounter. */
        public int step;

        /**
         * Each of these UUIDs is saved only when non-null and stays null after load when absent.
         */
        @Nullable public UUID elder;
        @Nullable public UUID suit;
        @Nullable public UUID ymir;
        /** The Fenris boss. */
        @Nullable public UUID fenris;
        /** When Fenris went missing, or -1. Not saved. */
        public long fenrisMissingSince = -1L;

        /** Story NPCs spawned for this temple. */
        public final List<UUID> npcs = new ArrayList<>();

        /**
         * Neither value is saved, so both start at -1 for a new record and after each load.
         */
        public long lastTick = -1L;
        public long lastCoordinate = -1L;

        Temple(UUID id) {
            this.id = id;
        }

        public boolean has(int bit) {
            // True if any bit of the argument is set; for a single flag that means that flag.
            return (stages & bit) != 0;
        }
    }

    /**
     * Insertion order is kept, so all, save and describe walk the temples in the order they were
     * registered or loaded.
     */
    private final Map<UUID, Temple> temples = new LinkedHashMap<>();

    /** The shared record, kept in the overworld's data storage. */
    public static ThorTemples get(ServerLevel level) {
        // Always the overworld's storage, so temples in every dimension share one record. A
        // missing save is created empty; an existing one goes through load.
        return level.getServer().overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(ThorTemples::new, ThorTemples::load, null), NAME);
    }

    public Collection<Temple> all() {
        // A live view of the map. Registering a new id while iterating it throws
        // ConcurrentModificationException.
        return temples.values();
    }

    @Nullable
    public Temple byId(UUID id) {
        return temples.get(id);
    }

    /**
     * Opens (or finds) the record for a temple and returns it. Records are never removed.
     */
    public Temple register(UUID id, String dimension, BlockPos origin) {
        // An existing record keeps its stages, encounter and UUIDs; only dimension and origin are
        // overwritten, and the data is marked dirty on every call.
        Temple temple = temples.computeIfAbsent(id, Temple::new);
        temple.dimension = dimension;
        temple.origin = origin.immutable();
        setDirty();
        return temple;
    }

    public void touch() {
        // For callers that changed Temple fields directly.
        setDirty();
    }

    public void set(Temple temple, int bit) {
        // Sets when any bit of the mask is missing. With stages 6 and bit 2 nothing changes, and
        // the data is not marked dirty.
        if ((temple.stages & bit) != bit) {
            temple.stages |= bit;
            setDirty();
        }
    }

    public void clear(Temple temple, int bit) {
        // Clears when any bit of the mask is present. With stages 6 and bit 4, stages becomes 2.
        if ((temple.stages & bit) != 0) {
            temple.stages &= ~bit;
            setDirty();
        }
    }

    /* -------------------------------------------------------------------- */
    /*  Persistence                                                         */
    /* -------------------------------------------------------------------- */

    private static ThorTemples load(CompoundTag tag, HolderLookup.Provider registries) {
        ThorTemples data = new ThorTemples();
        // Type 10 is the compound tag. A missing list reads as empty, so a fresh file loads with
        // no temples.
        for (Tag raw : tag.getList("Temples", 10)) {
            CompoundTag entry = (CompoundTag) raw;
            if (!entry.hasUUID("Id")) {
                continue;
            }
            Temple temple = new Temple(entry.getUUID("Id"));
            temple.dimension = entry.getString("Dim");
            temple.origin = NbtUtils.readBlockPos(entry, "Origin").orElse(BlockPos.ZERO);
            temple.stages = entry.getInt("Stages");
            try {
                // A missing Active reads as "", which valueOf rejects, so it falls back to NONE
                // like any unknown name.
                temple.active = Active.valueOf(entry.getString("Active"));
            } catch (IllegalArgumentException e) {
                temple.active = Active.NONE;
            }
            // Missing numeric keys read as 0.
            temple.since = entry.getLong("Since");
            temple.seen = entry.getLong("Seen");
            temple.step = entry.getInt("Step");
            if (entry.hasUUID("Elder")) {
                temple.elder = entry.getUUID("Elder");
            }
            if (entry.hasUUID("Suit")) {
                temple.suit = entry.getUUID("Suit");
            }
            if (entry.hasUUID("Ymir")) {
                temple.ymir = entry.getUUID("Ymir");
            }
            if (entry.hasUUID("Fenris")) {
                temple.fenris = entry.getUUID("Fenris");
            }
            // Type 11 is the int array, the form UUIDs are written in.
            for (Tag uuid : entry.getList("Npcs", 11)) {
                temple.npcs.add(NbtUtils.loadUUID(uuid));
            }
            data.temples.put(temple.id, temple);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Optional UUIDs are written only when set, which matches the hasUUID checks in load.
        ListTag list = new ListTag();
        for (Temple temple : temples.values()) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Id", temple.id);
            entry.putString("Dim", temple.dimension);
            entry.put("Origin", NbtUtils.writeBlockPos(temple.origin));
            entry.putInt("Stages", temple.stages);
            entry.putString("Active", temple.active.name());
            entry.putLong("Since", temple.since);
            entry.putLong("Seen", temple.seen);
            entry.putInt("Step", temple.step);
            if (temple.elder != null) {
                entry.putUUID("Elder", temple.elder);
            }
            if (temple.suit != null) {
                entry.putUUID("Suit", temple.suit);
            }
            if (temple.ymir != null) {
                entry.putUUID("Ymir", temple.ymir);
            }
            if (temple.fenris != null) {
                entry.putUUID("Fenris", temple.fenris);
            }
            ListTag npcs = new ListTag();
            for (UUID id : temple.npcs) {
                npcs.add(NbtUtils.createUUID(id));
            }
            entry.put("Npcs", npcs);
            list.add(entry);
        }
        tag.put("Temples", list);
        return tag;
    }

    /** A readable summary: which temples are tracked and how far each has run. */
    public String describe() {
        // Stages are shown in binary, e.g. stages 5 prints as 101, meaning APPROACH_DONE and
        // WELCOMED.
        StringBuilder out = new StringBuilder("Rebuilt Temples of Thor: ").append(temples.size());
        for (Temple temple : temples.values()) {
            out.append("\n  ").append(temple.origin.toShortString())
                    .append(" stages=").append(Integer.toBinaryString(temple.stages))
                    .append(" active=").append(temple.active);
        }
        return out.toString();
    }
}
