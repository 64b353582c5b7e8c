/*
 * Stores cooldown end times per Heart UUID as saved data in the overworld's data storage under a
 * single id. Each value is an absolute game time, so a Heart's cooldown does not depend on the
 * dimension of whoever checks it.
 */
package com.jalmerel.artifact.heart;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class HeartCooldowns extends SavedData {
    private static final String ID = "huntik_heart_cooldowns";
    /**
     * Maps each Heart id to the game tick at which its cooldown ends; this class only adds or
     * overwrites entries.
     */
    private final Map<UUID, Long> until = new HashMap<>();

    public static HeartCooldowns get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(HeartCooldowns::new, HeartCooldowns::load, null), ID);
    }

    private static HeartCooldowns load(CompoundTag tag, HolderLookup.Provider registries) {
        HeartCooldowns data = new HeartCooldowns();
        CompoundTag values = tag.getCompound("Hearts");
        for (String key : values.getAllKeys()) {
            try {
                data.until.put(UUID.fromString(key), values.getLong(key));
            } catch (IllegalArgumentException ignored) {
                // skip malformed UUID keys
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag values = new CompoundTag();
        until.forEach((id, end) -> values.putLong(id.toString(), end));
        tag.put("Hearts", values);
        return tag;
    }

    public long remaining(UUID heart, long gameTime) {
        // An end of 1600 at time 1000 leaves 600 ticks; an unknown id or a time already passed
        // gives 0.
        return Math.max(0, until.getOrDefault(heart, 0L) - gameTime);
    }

    public void set(UUID heart, long endsAt) {
        until.put(heart, endsAt);
        // Marking the data dirty makes the change get written at the next save.
        setDirty();
    }
}
