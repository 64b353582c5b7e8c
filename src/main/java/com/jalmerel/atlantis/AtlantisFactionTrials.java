/*
 * Stores an integer of faction trial flags for each player UUID in the overworld's saved data, so
 * get returns the same instance from any dimension. add ORs flags in and marks the data dirty only
 * when the value changes. save and load convert the map to and from a compound tag keyed by UUID
 * strings.
 */
package com.jalmerel.atlantis;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-player faction trial flags, kept as a bit set per player UUID in the overworld's saved data.
 */
public final class AtlantisFactionTrials extends SavedData {
    private static final String NAME = "huntik_atlantis_faction_trials";
    private final Map<UUID, Integer> flags = new HashMap<>();

    public static AtlantisFactionTrials get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
            new Factory<>(AtlantisFactionTrials::new, AtlantisFactionTrials::load, null), NAME);
    }

    public int flags(UUID id) {
        // Players with no entry have all flags clear.
        return this.flags.getOrDefault(id, 0);
    }

    public void add(UUID id, int flag) {
        int current = flags(id);
        // For example, current 1 with flag 2 gives 3, which is stored and saved. Adding 1 again
        // gives 1 | 1 = 1, so nothing is marked dirty.
        int next = current | flag;
        if (next != current) {
            this.flags.put(id, next);
            setDirty();
        }
    }

    private static AtlantisFactionTrials load(CompoundTag tag, HolderLookup.Provider provider) {
        AtlantisFactionTrials data = new AtlantisFactionTrials();
        CompoundTag factions = tag.getCompound("Factions");
        for (String key : factions.getAllKeys()) {
            try {
                // Keys that are not valid UUIDs are skipped rather than failing the whole load.
                data.flags.put(UUID.fromString(key), factions.getInt(key));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        CompoundTag factions = new CompoundTag();
        this.flags.forEach((id, f) -> factions.putInt(id.toString(), f));
        tag.put("Factions", factions);
        return tag;
    }
}
