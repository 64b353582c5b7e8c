/*
 * Holds a player's three insertion-ordered string sets and round-trips them through NBT. Changes
 * go through small add and remove methods whose boolean results report whether anything changed,
 * while the public accessors return read-only views. reveal, forget, unlockLore and clear are
 * package-private, so only this package changes them, while mark is public.
 */
package com.jalmerel.prophecy;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.common.util.INBTSerializable;

/**
 * A player's prophetic record: revealed prophecies, unlocked lore and milestone flags,
 * each kept as an ordered set of strings.
 */
public final class PlayerProphecyData implements INBTSerializable<CompoundTag> {

    /**
     * LinkedHashSet keeps insertion order; list writes that order to NBT and read restores it.
     */
    private final Set<String> revealed = new LinkedHashSet<>();
    private final Set<String> lore = new LinkedHashSet<>();
    private final Set<String> milestones = new LinkedHashSet<>();

    /**
     * Read-only view that still reflects later changes to the set.
     */
    public Set<String> revealed() {
        return Collections.unmodifiableSet(revealed);
    }

    public Set<String> lore() {
        return Collections.unmodifiableSet(lore);
    }

    public Set<String> milestones() {
        return Collections.unmodifiableSet(milestones);
    }

    public boolean knows(String id) {
        return revealed.contains(id);
    }

    /**
     * True only when the id was not already revealed.
     */
    boolean reveal(String id) {
        return revealed.add(id);
    }

    boolean forget(String id) {
        return revealed.remove(id);
    }

    void unlockLore(String flag) {
        lore.add(flag);
    }

    public boolean has(String fact) {
        return milestones.contains(fact);
    }

    /**
     * True only the first time, so mark("x") twice returns true then false; callers use this to
     * act once per player.
     */
    public boolean mark(String fact) {
        return milestones.add(fact);
    }

    void clear() {
        revealed.clear();
        lore.clear();
        milestones.clear();
    }

    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        tag.put("Revealed", list(revealed));
        tag.put("Lore", list(lore));
        tag.put("Milestones", list(milestones));
        return tag;
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        read(tag, "Revealed", revealed);
        read(tag, "Lore", lore);
        read(tag, "Milestones", milestones);
    }

    private static ListTag list(Set<String> values) {
        ListTag list = new ListTag();
        for (String value : values) {
            list.add(StringTag.valueOf(value));
        }
        return list;
    }

    /**
     * Clears first, so loading replaces the set rather than merging into it; a missing key leaves
     * it empty.
     */
    private static void read(CompoundTag tag, String key, Set<String> into) {
        into.clear();
        for (var element : tag.getList(key, Tag.TAG_STRING)) {
            into.add(element.getAsString());
        }
    }
}
