/*
 * Keeps world-wide Scarlet state in three collections: homes keyed by a packed vase position, the
 * set of voided amulet ids, and one given stack per giver. Every mutator that changes data calls
 * setDirty so that save writes it out, and load rebuilds the same collections from NBT. get always
 * uses the Overworld's storage under a single name. Linked collections keep insertion order in the
 * saved lists.
 */
package com.jalmerel.scarlet;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

public final class ScarletWorldData extends SavedData {
    private static final String NAME = "huntik_scarlet";
    /**
     * Stored in Home.layout; a saved entry without a Layout key loads as 0, which is LAYOUT_OLD.
     */
    public static final int LAYOUT_OLD = 0;
    public static final int LAYOUT_V2 = 1;

    /**
     * All fields are final except scarlet, which setScarlet updates in place.
     */
    public static final class Home {
        public final String dim;
        public final long origin;
        public final int layout;
        @javax.annotation.Nullable public UUID scarlet;

        Home(String dim, long origin, int layout, @javax.annotation.Nullable UUID scarlet) {
            this.dim = dim;
            this.origin = origin;
            this.layout = layout;
            this.scarlet = scarlet;
        }
    }

    private final Map<Long, Home> homes = new LinkedHashMap<>();
    private final Set<UUID> voided = new LinkedHashSet<>();
    /**
     * Holds one stack per giver UUID; a later addToRoster from the same giver replaces the earlier
     * stack.
     */
    private final Map<UUID, ItemStack> roster = new LinkedHashMap<>();

    public static ScarletWorldData get(MinecraftServer server) {
        // Always the Overworld store so every dimension (and every player) sees one answer.
        return server.overworld().getDataStorage().computeIfAbsent(new SavedData.Factory<>(
                ScarletWorldData::new, ScarletWorldData::load, null), NAME);
    }

    @javax.annotation.Nullable
    public Home home(long vasePos) {
        return homes.get(vasePos);
    }

    /**
     * If a home already exists at this position, the other arguments are ignored and that home is
     * returned unchanged, though it is still marked dirty.
     */
    public Home addHome(long vasePos, String dim, long origin, int layout) {
        Home home = homes.computeIfAbsent(vasePos, pos -> new Home(dim, origin, layout, null));
        setDirty();
        return home;
    }

    public void setScarlet(Home home, @javax.annotation.Nullable UUID scarlet) {
        home.scarlet = scarlet;
        setDirty();
    }

    public int homeCount() {
        return homes.size();
    }

    public boolean isVoided(UUID amuletId) {
        return this.voided.contains(amuletId);
    }

    /**
     * Marks the data dirty only when the id was not already in the set.
     */
    public void voidAmulet(UUID amuletId) {
        if (this.voided.add(amuletId)) {
            setDirty();
        }
    }

    /**
     * Null when this player never handed anything over.
     */
    @javax.annotation.Nullable
    public ItemStack rosterFrom(UUID giver) {
        return this.roster.get(giver);
    }

    public int rosterSize() {
        return this.roster.size();
    }

    /**
     * The stored stack is a copy, so later changes to the caller's stack leave the roster as it
     * is.
     */
    public void addToRoster(UUID giver, ItemStack possession) {
        this.roster.put(giver, possession.copy());
        setDirty();
    }

    /**
     * Roster entries without a Giver or whose item fails to parse are dropped, and a home's
     * Scarlet id is optional.
     */
    private static ScarletWorldData load(CompoundTag tag, HolderLookup.Provider registries) {
        ScarletWorldData data = new ScarletWorldData();

        ListTag homes = tag.getList("Homes", Tag.TAG_COMPOUND);
        for (int i = 0; i < homes.size(); i++) {
            CompoundTag entry = homes.getCompound(i);
            data.homes.put(entry.getLong("Vase"), new Home(
                    entry.getString("Dim"), entry.getLong("Origin"),
                    entry.getInt("Layout"),
                    entry.hasUUID("Scarlet") ? entry.getUUID("Scarlet") : null));
        }

        // UUIDs are read and written as int-array tags through NbtUtils, so the list type must be
        // TAG_INT_ARRAY.
        ListTag voided = tag.getList("Voided", Tag.TAG_INT_ARRAY);
        for (int i = 0; i < voided.size(); i++) {
            data.voided.add(NbtUtils.loadUUID(voided.get(i)));
        }

        ListTag roster = tag.getList("Roster", Tag.TAG_COMPOUND);
        for (int i = 0; i < roster.size(); i++) {
            CompoundTag entry = roster.getCompound(i);
            ItemStack possession = ItemStack.parse(registries, entry.getCompound("Item"))
                    .orElse(ItemStack.EMPTY);
            if (entry.hasUUID("Giver") && !possession.isEmpty()) {
                data.roster.put(entry.getUUID("Giver"), possession);
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag homes = new ListTag();
        this.homes.forEach((vase, home) -> {
            CompoundTag entry = new CompoundTag();
            entry.putLong("Vase", vase);
            entry.putString("Dim", home.dim);
            entry.putLong("Origin", home.origin);
            entry.putInt("Layout", home.layout);
            if (home.scarlet != null) {
                entry.putUUID("Scarlet", home.scarlet);
            }
            homes.add(entry);
        });
        tag.put("Homes", homes);

        ListTag voided = new ListTag();
        for (UUID id : this.voided) {
            voided.add(NbtUtils.createUUID(id));
        }
        tag.put("Voided", voided);

        ListTag roster = new ListTag();
        this.roster.forEach((giver, possession) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Giver", giver);
            entry.put("Item", possession.save(registries));
            roster.add(entry);
        });
        tag.put("Roster", roster);
        return tag;
    }
}
