/*
 * Keeps one player's quest state in memory and writes it to and reads it from NBT. It holds three
 * pieces of state: quest key to Entry (a state plus one counter per objective), quest key to the
 * last locator hit, and the tracked quest key. start and remove keep these consistent: starting a
 * quest drops its cached location, and removing a quest also drops its location and untracks it.
 * deserializeNBT replaces all of this state rather than merging into it.
 */
package com.jalmerel.quest;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.common.util.INBTSerializable;

/**
 * Per-player quest state: accepted quests, per-objective progress, and the player's tracked
 * quest.
 */
public final class PlayerQuestData implements INBTSerializable<CompoundTag> {
    /**
     * A new Entry starts ACTIVE with an empty progress array. progress[i] counts objective i of
     * the quest, in the same order as the quest's objective list.
     */
    public static final class Entry {
        public QuestState state = QuestState.ACTIVE;
        public int[] progress = new int[0];
    }

    /**
     * Insertion order is kept, so serializeNBT writes quests in the order they were started, and
     * reloading keeps that order.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    private final Map<String, Locate> locates = new LinkedHashMap<>();
    /**
     * An empty string means no quest is tracked. setTracked turns null into "", so remove can call
     * equals on this field without a null check.
     */
    private String tracked = "";

    public Map<String, Entry> entries() {
        return entries;
    }

    public Entry entry(String quest) {
        return entries.get(quest);
    }

    /**
     * This replaces any existing entry, so starting a quest the player already holds resets its
     * progress. For example, objectiveCount 3 gives {0,0,0}. The cached location is dropped as
     * well, so the next locate runs a fresh search.
     */
    public Entry start(String quest, int objectiveCount) {
        Entry entry = new Entry();
        entry.state = QuestState.ACTIVE;
        entry.progress = new int[objectiveCount];
        entries.put(quest, entry);
        locates.remove(quest);
        return entry;
    }

    public void remove(String quest) {
        entries.remove(quest);
        locates.remove(quest);
        // The quest is untracked only when it is the tracked one. Removing some other quest leaves
        // the tracked quest alone.
        if (tracked.equals(quest)) {
            tracked = "";
        }
    }

    public void clear() {
        entries.clear();
        locates.clear();
        tracked = "";
    }

    public String tracked() {
        return tracked;
    }

    public void setTracked(String quest) {
        tracked = quest == null ? "" : quest;
    }

    /** The last thing the locator found for a quest, and in which dimension it was found. */
    public record Locate(String structure, String dimension, int x, int z) {
    }

    /** Cached per quest, so a second press does not search the world again. */
    public Locate locate(String quest) {
        return locates.get(quest);
    }

    public void putLocate(String quest, Locate locate) {
        locates.put(quest, locate);
    }

    public void clearLocate(String quest) {
        locates.remove(quest);
    }

    /**
     * The layout is a "Quests" list of {Id, State, Progress}, a "Tracked" string, and a "Locates"
     * list of {Quest, Structure, Dim, X, Z}. State is stored by its ordinal, so reordering the
     * QuestState constants changes what saved numbers mean.
     */
    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (Map.Entry<String, Entry> entry : entries.entrySet()) {
            CompoundTag quest = new CompoundTag();
            quest.putString("Id", entry.getKey());
            quest.putInt("State", entry.getValue().state.ordinal());
            quest.putIntArray("Progress", entry.getValue().progress);
            list.add(quest);
        }
        tag.put("Quests", list);
        tag.putString("Tracked", tracked);
        ListTag located = new ListTag();
        for (Map.Entry<String, Locate> entry : locates.entrySet()) {
            CompoundTag quest = new CompoundTag();
            quest.putString("Quest", entry.getKey());
            quest.putString("Structure", entry.getValue().structure());
            quest.putString("Dim", entry.getValue().dimension());
            quest.putInt("X", entry.getValue().x());
            quest.putInt("Z", entry.getValue().z());
            located.add(quest);
        }
        tag.put("Locates", located);
        return tag;
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider registries, CompoundTag tag) {
        // Both maps are cleared first so the loaded data replaces the current data. tracked is
        // overwritten below.
        entries.clear();
        locates.clear();
        for (Tag base : tag.getList("Quests", Tag.TAG_COMPOUND)) {
            CompoundTag quest = (CompoundTag) base;
            Entry entry = new Entry();
            entry.state = QuestState.byOrdinal(quest.getInt("State"));
            // The array is kept at its saved length and not resized to the quest's current
            // objective count. currentObjective treats any missing slot as unmet.
            entry.progress = Arrays.copyOf(quest.getIntArray("Progress"), quest.getIntArray("Progress").length);
            entries.put(quest.getString("Id"), entry);
        }
        tracked = tag.getString("Tracked");
        for (Tag base : tag.getList("Locates", Tag.TAG_COMPOUND)) {
            CompoundTag quest = (CompoundTag) base;
            locates.put(quest.getString("Quest"), new Locate(quest.getString("Structure"),
                    quest.getString("Dim"), quest.getInt("X"), quest.getInt("Z")));
        }
    }
}
