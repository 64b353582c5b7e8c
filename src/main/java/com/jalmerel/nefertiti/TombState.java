package com.jalmerel.nefertiti;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-tomb progress for the Tomb of Nefertiti, stored once server-wide in the
 * overworld's data storage and keyed by tomb address.
 */
public final class TombState extends SavedData {
    /**
     * The single data file name in the overworld storage; all dimensions share it.
     */
    private static final String NAME = "huntik_tomb_of_nefertiti_state";

    /** Everything recorded for one tomb. */
    public static final class Tomb {
        public boolean caged;
        public long cagedAt;
        /**
         * Half of Long.MIN_VALUE reads as "long ago" while leaving room to subtract durations from
         * it without overflow.
         */
        public long releasedAt = Long.MIN_VALUE / 2;
        /** Last time a player stood in the cage. */
        public long lastInCage = Long.MIN_VALUE / 2;
        /** Whether the pit is open. */
        public boolean pitOpen;
        /** The pit's sand level. */
        public int sandLevel;
        /**
         * Defaults to 0 when no tick has been scheduled.
         */
        public long nextSandAt;
        /** Last time a player stood in the trap. */
        public long lastInTrap = Long.MIN_VALUE / 2;
        /** Last time a player stood in the hall. */
        public long lastInHall = Long.MIN_VALUE / 2;
        /** Fallen blocks: packed position to block id, in insertion order. */
        public final Map<Long, String> fallen = new LinkedHashMap<>();
        /** UUIDs that have met the raiders, and the professor, at this tomb. */
        public final Set<UUID> metRaiders = new HashSet<>();
        public final Set<UUID> metProfessor = new HashSet<>();
        /** Whether the tomb has been entered. */
        public boolean entered;
        /** Whether the sceptre has been taken. */
        public boolean sceptreTaken;
        /** UUIDs recorded for sketches made here. */
        public final Set<UUID> sketches = new HashSet<>();

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putBoolean("Caged", caged);
            tag.putLong("CagedAt", cagedAt);
            tag.putLong("ReleasedAt", releasedAt);
            tag.putLong("LastInCage", lastInCage);
            tag.putBoolean("PitOpen", pitOpen);
            tag.putInt("SandLevel", sandLevel);
            tag.putLong("NextSandAt", nextSandAt);
            tag.putLong("LastInTrap", lastInTrap);
            tag.putLong("LastInHall", lastInHall);
            tag.putBoolean("Entered", entered);
            tag.putBoolean("SceptreTaken", sceptreTaken);
            tag.put("Sketches", uuids(sketches));
            ListTag fallenTag = new ListTag();
            // A list of entries keeps the LinkedHashMap order across saves; a compound would not.
            fallen.forEach((key, block) -> {
                CompoundTag entry = new CompoundTag();
                entry.putLong("Pos", key);
                entry.putString("Block", block);
                fallenTag.add(entry);
            });
            tag.put("Fallen", fallenTag);
            tag.put("Raiders", uuids(metRaiders));
            tag.put("Professor", uuids(metProfessor));
            return tag;
        }

        /**
         * Missing keys read back as false or 0, so a timestamp absent from an older tag becomes 0
         * instead of the far-past default.
         */
        static Tomb load(CompoundTag tag) {
            Tomb tomb = new Tomb();
            tomb.caged = tag.getBoolean("Caged");
            tomb.cagedAt = tag.getLong("CagedAt");
            tomb.releasedAt = tag.getLong("ReleasedAt");
            tomb.lastInCage = tag.getLong("LastInCage");
            tomb.pitOpen = tag.getBoolean("PitOpen");
            tomb.sandLevel = tag.getInt("SandLevel");
            tomb.nextSandAt = tag.getLong("NextSandAt");
            tomb.lastInTrap = tag.getLong("LastInTrap");
            tomb.lastInHall = tag.getLong("LastInHall");
            tomb.entered = tag.getBoolean("Entered");
            tomb.sceptreTaken = tag.getBoolean("SceptreTaken");
            // Lists are read as string lists; entries of another type yield an empty list.
            readUuids(tag.getList("Sketches", net.minecraft.nbt.Tag.TAG_STRING), tomb.sketches);
            ListTag fallenTag = tag.getList("Fallen", net.minecraft.nbt.Tag.TAG_COMPOUND);
            for (int i = 0; i < fallenTag.size(); i++) {
                CompoundTag entry = fallenTag.getCompound(i);
                tomb.fallen.put(entry.getLong("Pos"), entry.getString("Block"));
            }
            readUuids(tag.getList("Raiders", net.minecraft.nbt.Tag.TAG_STRING), tomb.metRaiders);
            readUuids(tag.getList("Professor", net.minecraft.nbt.Tag.TAG_STRING), tomb.metProfessor);
            return tomb;
        }

        private static ListTag uuids(Set<UUID> ids) {
            ListTag tag = new ListTag();
            for (UUID id : ids) {
                tag.add(StringTag.valueOf(id.toString()));
            }
            return tag;
        }

        /**
         * Malformed ids are skipped so one bad entry does not discard the tomb.
         */
        private static void readUuids(ListTag tag, Set<UUID> into) {
            for (int i = 0; i < tag.size(); i++) {
                try {
                    into.add(UUID.fromString(tag.getString(i)));
                } catch (IllegalArgumentException malformed) {
                    // A corrupted id is skipped rather than failing the whole load.
                }
            }
        }
    }

    private final Map<Long, Tomb> tombs = new HashMap<>();

    public static TombState get(MinecraftServer server) {
        return server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(TombState::new, TombState::load, null), NAME);
    }

    /**
     * Creates a blank record on first access; callers must still mark the state dirty after
     * changing it.
     */
    public Tomb tomb(long tombAddress) {
        return tombs.computeIfAbsent(tombAddress, $ -> new Tomb());
    }

    private static TombState load(CompoundTag tag, HolderLookup.Provider registries) {
        TombState state = new TombState();
        CompoundTag all = tag.getCompound("Tombs");
        // Keys are decimal tomb addresses; unparsable ones are skipped.
        for (String key : all.getAllKeys()) {
            try {
                state.tombs.put(Long.parseLong(key), Tomb.load(all.getCompound(key)));
            } catch (NumberFormatException malformed) {
                // A corrupted key is skipped rather than failing the whole load.
            }
        }
        return state;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag all = new CompoundTag();
        // Addresses are written as decimal strings, matching Long.parseLong on load.
        tombs.forEach((key, t) -> all.put(Long.toString(key), t.save()));
        tag.put("Tombs", all);
        return tag;
    }
}
