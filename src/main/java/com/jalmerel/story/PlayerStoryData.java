/*
 * Holds one player's story state as insertion-ordered string collections plus an integer version,
 * and round-trips it through NBT. Reads are public; mutators are package-private, so changes come
 * from the story classes, with StoryAccess for outside callers. MissionUnlockService drives
 * mission notices through the notified, seen and pending collections, and migrate() reads and
 * writes the version.
 */
package com.jalmerel.story;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.common.util.INBTSerializable;

/**
 * Per-player story knowledge: discovery tokens, journal reads, mission notices and a data version.
 */
public final class PlayerStoryData implements INBTSerializable<CompoundTag> {
    /** Bump when a migration must run. {@link MissionUnlockService#migrate} keys off this. */
    public static final int VERSION = 1;

    /**
     * Holds full token strings built by DiscoveryService; being a set, adding a held token is a
     * no-op that returns false.
     */
    private final Set<String> discoveries = new LinkedHashSet<>();
    /** Journal key to the last variant this player read. */
    private final Map<String, String> journalRead = new LinkedHashMap<>();
    /** Missions whose unlock has already been announced (or deliberately skipped). */
    private final Set<String> notifiedMissions = new LinkedHashSet<>();
    /** Missions the player has already seen; distinct from {@link #notifiedMissions}. */
    private final Set<String> seenMissions = new LinkedHashSet<>();
    /** Unlock announcements queued while the journal is open. */
    private final List<String> pendingNotices = new ArrayList<>();
    /**
     * Defaults to 0 for new players, which is below VERSION and so triggers migration.
     */
    private int version;

    public Set<String> discoveries() { return Collections.unmodifiableSet(discoveries); }
    public boolean has(String token) { return discoveries.contains(token); }
    boolean add(String token)        { return discoveries.add(token); }
    boolean remove(String token)     { return discoveries.remove(token); }

    public Map<String, String> journalRead()       { return Collections.unmodifiableMap(journalRead); }
    public String readVariant(String journalKey)   { return journalRead.get(journalKey); }

    boolean markRead(String journalKey, String variant) {
        String existing = journalRead.get(journalKey);
        // "RESTORED" is final: once stored, no later variant replaces it. E.g. stored "A" then "B"
        // overwrites and returns true; stored "RESTORED" then "A" returns false, as does
        // re-reading the same variant.
        if (existing != null && (existing.equals(variant) || existing.equals("RESTORED"))) return false;
        journalRead.put(journalKey, variant);
        return true;
    }
    void forgetRead(String journalKey)             { journalRead.remove(journalKey); }

    boolean notified(String missionKey)            { return notifiedMissions.contains(missionKey); }
    void markNotified(String missionKey)           { notifiedMissions.add(missionKey); }
    public boolean seen(String missionKey)         { return seenMissions.contains(missionKey); }
    void markSeen(String missionKey)               { seenMissions.add(missionKey); }
    /**
     * Returns the live list so MissionUnlockService can queue and drain it in place.
     */
    List<String> pendingNotices()                  { return pendingNotices; }

    int version()                                  { return version; }
    void setVersion(int value)                     { version = value; }

    /**
     * Leaves version untouched, so a cleared player is not migrated again.
     */
    void clear() {
        discoveries.clear();
        journalRead.clear();
        notifiedMissions.clear();
        seenMissions.clear();
        pendingNotices.clear();
    }

    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Version", version);
        tag.put("Discoveries", list(discoveries));
        CompoundTag read = new CompoundTag();
        // Journal reads become a compound of string entries keyed by journal key.
        journalRead.forEach(read::putString);
        tag.put("JournalRead", read);
        tag.put("Notified", list(notifiedMissions));
        tag.put("Seen", list(seenMissions));
        tag.put("Pending", list(pendingNotices));
        return tag;
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider registries, CompoundTag tag) {
        // Clearing first makes a load replace the state rather than merge into it.
        clear();
        // Missing tags read as 0 or empty under CompoundTag's defaults, so older or empty saves
        // load without error.
        version = tag.getInt("Version");
        read(tag, "Discoveries", discoveries);
        CompoundTag read = tag.getCompound("JournalRead");
        for (String key : read.getAllKeys()) journalRead.put(key, read.getString(key));
        read(tag, "Notified", notifiedMissions);
        read(tag, "Seen", seenMissions);
        // Sets drop duplicate entries on load; the pending list keeps them.
        read(tag, "Pending", pendingNotices);
    }

    private static ListTag list(Collection<String> values) {
        ListTag list = new ListTag();
        for (String v : values) list.add(StringTag.valueOf(v));
        return list;
    }

    private static void read(CompoundTag tag, String key, Collection<String> sink) {
        // Only string elements are read; a list stored under another element type reads as empty.
        for (Tag t : tag.getList(key, Tag.TAG_STRING)) sink.add(t.getAsString());
    }
}
