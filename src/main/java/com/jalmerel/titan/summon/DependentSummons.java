package com.jalmerel.titan.summon;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * A Titan's own servants: a group id plus member entity UUIDs, grouped by servant type.
 */
public final class DependentSummons {

    /**
     * Linked collections keep insertion order, so saved order and slot counts follow the order
     * servants were added.
     */
    private final Map<String, Set<UUID>> members = new LinkedHashMap<>();
    /**
     * A fresh random group on every instance; load replaces it only when the tag carries one.
     */
    private UUID groupId = UUID.randomUUID();

    public UUID groupId() {
        return groupId;
    }

    /**
     * A UUID already tracked under the same type is not added twice, so duplicates never inflate
     * the count.
     */
    public void add(String servantType, UUID entity) {
        members.computeIfAbsent(servantType, ignored -> new LinkedHashSet<>()).add(entity);
    }

    public boolean contains(UUID entity) {
        for (Set<UUID> group : members.values()) {
            if (group.contains(entity)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans every type, since the caller need not know which type the entity was filed under.
     */
    public void remove(UUID entity) {
        for (Set<UUID> group : members.values()) {
            group.remove(entity);
        }
    }

    /** Forgets every member that is not loaded, is gone, or no longer shows this summoner as its parent. */
    public void prune(ServerLevel level, UUID ownerId) {
        // Empty type sets are kept after pruning, so count still returns 0 for them and save
        // writes an empty list.
        for (Set<UUID> group : members.values()) {
            // Removal must go through this iterator to avoid a concurrent modification.
            Iterator<UUID> iterator = group.iterator();
            while (iterator.hasNext()) {
                Entity loaded = level.getEntity(iterator.next());
                // Unloaded members resolve to null and are dropped too, so counts reflect only
                // servants present in this level.
                boolean kept = loaded instanceof DependentSummon summon
                        && loaded.isAlive() && !loaded.isRemoved()
                        && summon.parentId().equals(ownerId);
                if (!kept) {
                    iterator.remove();
                }
            }
        }
    }

    public int count(String servantType) {
        Set<UUID> group = members.get(servantType);
        return group == null ? 0 : group.size();
    }

    public int total() {
        int total = 0;
        for (Set<UUID> group : members.values()) {
            total += group.size();
        }
        return total;
    }

    /** The members that are loaded and alive. */
    public List<Entity> loaded(ServerLevel level) {
        // Unlike prune, this does not check the parent or drop anything, so stale ids remain
        // tracked.
        List<Entity> alive = new ArrayList<>();
        for (Set<UUID> group : members.values()) {
            for (UUID id : group) {
                Entity entity = level.getEntity(id);
                if (entity instanceof DependentSummon && entity.isAlive()) {
                    alive.add(entity);
                }
            }
        }
        return alive;
    }

    /** Dissolves every loaded member, forgets all members and starts a new group; returns how many were dissolved. */
    public int dissolveAll(ServerLevel level) {
        int dissolved = 0;
        // Iterates a snapshot list, so dissolve may change the world without disturbing this loop.
        for (Entity entity : loaded(level)) {
            ((DependentSummon) entity).dissolve();
            dissolved++;
        }
        members.clear();
        // A new group id means servants still carrying the old id are refused when they later try
        // to rejoin.
        groupId = UUID.randomUUID();
        return dissolved;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Group", groupId);
        CompoundTag typed = new CompoundTag();
        for (Map.Entry<String, Set<UUID>> entry : members.entrySet()) {
            ListTag list = new ListTag();
            for (UUID member : entry.getValue()) {
                list.add(NbtUtils.createUUID(member));
            }
            typed.put(entry.getKey(), list);
        }
        tag.put("Members", typed);
        return tag;
    }

    public void load(CompoundTag tag) {
        members.clear();
        if (tag.hasUUID("Group")) {
            groupId = tag.getUUID("Group");
        }
        CompoundTag typed = tag.getCompound("Members");
        for (String type : typed.getAllKeys()) {
            // createUUID writes int-array tags; entries of any other type are skipped by getList.
            ListTag list = typed.getList(type, Tag.TAG_INT_ARRAY);
            for (Tag uuid : list) {
                add(type, NbtUtils.loadUUID(uuid));
            }
        }
    }
}
