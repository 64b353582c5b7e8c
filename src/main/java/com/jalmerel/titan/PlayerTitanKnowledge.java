/*
 * Keeps, per player, the set of Titan ids they have discovered, reached through the player's
 * TITAN_KNOWLEDGE data attachment and saved as a "Discovered" string list. The set changes only
 * through add, clear and deserializeNBT. status ranks a bond above discovery, while discover and
 * reset act on server players.
 */
package com.jalmerel.titan;

import com.jalmerel.registry.ModAttachments;
import com.jalmerel.seeker.SeekerManager;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.util.INBTSerializable;

public final class PlayerTitanKnowledge
        implements INBTSerializable<CompoundTag> {
    public enum Status {
        UNDISCOVERED,
        DISCOVERED,
        BONDED
    }

    /**
     * Insertion order is kept, so ids save and reload in discovery order, and a repeated id is
     * ignored.
     */
    private final Set<String> discovered = new LinkedHashSet<>();

    public Set<String> discoveredIds() {
        // This is a read-only view that still reflects later discoveries.
        return Collections.unmodifiableSet(discovered);
    }

    boolean add(String id) {
        return discovered.add(id);
    }

    void clear() {
        discovered.clear();
    }

    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        ListTag identifiers = new ListTag();
        for (String identifier : discovered) {
            identifiers.add(StringTag.valueOf(identifier));
        }
        tag.put("Discovered", identifiers);
        return tag;
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider,
            CompoundTag tag) {
        // Clearing first makes a load replace the set rather than merge into it, and a missing
        // list reads as empty.
        discovered.clear();
        for (var identifier : tag.getList("Discovered", Tag.TAG_STRING)) {
            discovered.add(identifier.getAsString());
        }
    }

    public static PlayerTitanKnowledge of(Player player) {
        return player.getData(ModAttachments.TITAN_KNOWLEDGE);
    }

    public static Status status(Player player, TitanDefinition definition) {
        // Bonded is checked first, so a bonded Titan reports BONDED even if its id was never
        // discovered.
        if (SeekerManager.isBondedTitan(player, definition)) {
            return Status.BONDED;
        }
        return of(player).discovered.contains(definition.id())
                ? Status.DISCOVERED
                : Status.UNDISCOVERED;
    }

    /**
     * Returns true only the first time this id is added for the player.
     */
    public static boolean discover(ServerPlayer player,
            TitanDefinition definition) {
        return of(player).add(definition.id());
    }

    public static void reset(ServerPlayer player) {
        of(player).clear();
    }
}
