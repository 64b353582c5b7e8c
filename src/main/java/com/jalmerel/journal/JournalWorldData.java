/*
 * Keeps one overworld-wide record for the eathon journal: the canonical copy's id, journal copies
 * held in custody, and registered houses stored as a dimension string plus a packed long vase
 * position. get loads it through load from disk or creates it empty, and the game writes it back
 * through save whenever a mutator has called setDirty. Houses live in two parallel lists that only
 * change together, so one index selects one house in both.
 */
package com.jalmerel.journal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * World (overworld) persistent record of the eathon journal: the canonical copy's id, the copies
 * held in custody, and the registered houses (dimension and vase position).
 */
public final class JournalWorldData extends SavedData {
    /**
     * Storage key for the data file; renaming it makes get start from an empty record instead of
     * the saved one.
     */
    private static final String NAME = "huntik_eathon_journal";

    /** A journal copy held by a custodian; keyed by journal id in the custody map. */
    public record Custody(ItemStack journal, String holder, UUID from) {
    }

    /**
     * Null until setCanonical is called; save omits the tag in that case and load leaves it null
     * when the tag is absent.
     */
    @Nullable private UUID canonical;
    /**
     * Insertion-ordered, so save writes and custody() iterates entries in the order they were
     * first stored; storing an existing id again replaces its value without moving it.
     */
    private final Map<UUID, Custody> custody = new LinkedHashMap<>();
    /**
     * Entry i here and entry i in houseVases describe the same house; load and addHouse append to
     * both, which keeps the sizes equal.
     */
    private final List<String> houseDims = new ArrayList<>();
    private final List<Long> houseVases = new ArrayList<>();

    public static JournalWorldData get(MinecraftServer server) {
        // Always resolved on the overworld, so every dimension reads and writes this one shared
        // record.
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(JournalWorldData::new, JournalWorldData::load, null), NAME);
    }

    private static JournalWorldData load(CompoundTag tag, HolderLookup.Provider lookup) {
        JournalWorldData data = new JournalWorldData();
        if (tag.hasUUID("Canonical")) {
            data.canonical = tag.getUUID("Canonical");
        }
        CompoundTag custodyTag = tag.getCompound("Custody");
        for (String key : custodyTag.getAllKeys()) {
            CompoundTag entry = custodyTag.getCompound(key);
            // A stack that fails to parse becomes EMPTY and its entry is skipped, so it is gone
            // after the next save.
            ItemStack stack = ItemStack.parse(lookup, entry.getCompound("Item")).orElse(ItemStack.EMPTY);
            if (!stack.isEmpty()) {
                // The key is the id string written by save; a malformed key makes UUID.fromString
                // throw.
                data.custody.put(UUID.fromString(key),
                        new Custody(stack, entry.getString("Holder"), entry.getUUID("From")));
            }
        }
        ListTag houses = tag.getList("Houses", Tag.TAG_COMPOUND);
        for (int i = 0; i < houses.size(); i++) {
            CompoundTag entry = houses.getCompound(i);
            data.houseDims.add(entry.getString("Dim"));
            data.houseVases.add(entry.getLong("Vase"));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        if (canonical != null) {
            tag.putUUID("Canonical", canonical);
        }
        CompoundTag custodyTag = new CompoundTag();
        custody.forEach((uuid, custodian) -> {
            CompoundTag entry = new CompoundTag();
            entry.put("Item", custodian.journal().save(lookup));
            entry.putString("Holder", custodian.holder());
            entry.putUUID("From", custodian.from());
            custodyTag.put(uuid.toString(), entry);
        });
        tag.put("Custody", custodyTag);
        ListTag houses = new ListTag();
        // Bounded by houseVases alone, which relies on both lists having equal size.
        for (int i = 0; i < houseVases.size(); i++) {
            CompoundTag entry = new CompoundTag();
            entry.putString("Dim", houseDims.get(i));
            entry.putLong("Vase", houseVases.get(i));
            houses.add(entry);
        }
        tag.put("Houses", houses);
        return tag;
    }

    // --- the canonical copy ---

    @Nullable public UUID canonical() {
        return canonical;
    }

    public void setCanonical(UUID id) {
        this.canonical = id;
        setDirty();
    }

    // --- houses ---

    public void addHouse(String dim, long vaseLong) {
        // Linear duplicate check on both fields: the same vase long in a different dimension
        // counts as a new house, and an exact repeat returns without marking dirty.
        for (int i = 0; i < houseVases.size(); i++) {
            if (houseVases.get(i) == vaseLong && houseDims.get(i).equals(dim)) {
                return;
            }
        }
        houseDims.add(dim);
        houseVases.add(vaseLong);
        setDirty();
    }

    public int houseCount() {
        return houseVases.size();
    }

    /**
     * The index must be below houseCount, otherwise the list get throws.
     */
    public String houseDim(int index) {
        return houseDims.get(index);
    }

    public long houseVase(int index) {
        return houseVases.get(index);
    }

    // --- custody ---

    public Map<UUID, Custody> custody() {
        // Returns the live map; changes made through it do not call setDirty.
        return custody;
    }

    public void store(UUID journalId, Custody entry) {
        custody.put(journalId, entry);
        setDirty();
    }

    @Nullable public Custody release(UUID journalId) {
        // Marks dirty only when something was removed; an unknown id returns null and leaves the
        // data unchanged.
        Custody removed = custody.remove(journalId);
        if (removed != null) {
            setDirty();
        }
        return removed;
    }
}
