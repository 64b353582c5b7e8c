package com.jalmerel.titan.bond;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * The persisted profile of one player's bond with one Titan: which path is being walked, the
 * accumulated progress of each, biomes, discovery sites, region visits and the memory events
 * this world witnessed.
 */
public final class BondRecord {
    /**
     * Written into every save; load does not branch on it.
     */
    public static final int VERSION = 2;
    /** Caps keep the saved data bounded: beyond the cap the oldest entry falls away. */
    static final int MAX_BIOMES = 256;
    static final int MAX_SITES = 512;
    static final int MAX_REGIONS = 4_096;
    static final int MAX_MEMORIES = 16;

    String masteryId = "";
    String trustId = "";
    int masteryProgress;
    int trustProgress;
    boolean masteryDone;
    boolean trustDone;
    int journeyCarry;
    float damageCarry;
    /**
     * Insertion-ordered sets, so "oldest" in addCapped means first inserted.
     */
    final Set<String> biomes = new LinkedHashSet<>();
    final Set<String> sites = new LinkedHashSet<>();
    final Set<Long> regions = new LinkedHashSet<>();
    final Set<String> carriedBiomes = new LinkedHashSet<>();
    final List<String> memories = new ArrayList<>();

    public int masteryProgress() {
        return masteryProgress;
    }

    public int trustProgress() {
        return trustProgress;
    }

    public boolean masteryDone() {
        return masteryDone;
    }

    public boolean trustDone() {
        return trustDone;
    }

    /**
     * Returns a copy, so callers cannot change the stored list.
     */
    public List<String> memories() {
        return List.copyOf(memories);
    }

    /** Bounded set insertion: returns false for a value already present, drops the oldest once the cap is exceeded. */
    static <T> boolean addCapped(Set<T> set, T value, int cap) {
        if (!set.add(value)) {
            return false;
        }
        while (set.size() > cap) {
            // The iterator's first element is the oldest because the sets keep insertion order.
            set.remove(set.iterator().next());
        }
        return true;
    }

    /** Records one shared moment per kind, stamped with its day after an {@code @}; returns false for duplicates or invalid kinds. */
    boolean remember(String event, long nowTicks) {
        String kind = memoryKind(event);
        // Kinds over 40 characters are refused, which bounds each saved entry.
        if (kind.isEmpty() || kind.length() > 40) {
            return false;
        }
        for (String stored : memories) {
            if (memoryKind(stored).equals(kind)) {
                return false;
            }
        }
        // Negative times are clamped to 0, giving for example "first_site@0".
        memories.add(kind + "@" + Math.max(0L, nowTicks));
        while (memories.size() > MAX_MEMORIES) {
            // Oldest entries drop first once more than 16 are held.
            memories.remove(0);
        }
        return true;
    }

    /**
     * The part of a memory entry that identifies the event. Every discovered site folds into one
     * kind, so the memory line records what kind of shared moment happened, not how many.
     */
    public static String memoryKind(String stored) {
        int cut = stored.indexOf('@');
        String head = cut < 0 ? stored : stored.substring(0, cut);
        if (head.startsWith("site:")) {
            return "first_site";
        }
        // Older spellings upgrade in place.
        return switch (head) {
            case "first_titan_defeated" -> "first_titan_victory";
            case "first_seeker_defeated" -> "first_seeker_victory";
            default -> head;
        };
    }

    /** The day a memory happened, or 0 for entries without one. */
    public static long memoryDay(String stored) {
        int cut = stored.indexOf('@');
        if (cut < 0) {
            return 0L;
        }
        try {
            // A negative or unparsable day reads as 0.
            return Math.max(0L, Long.parseLong(stored.substring(cut + 1)));
        } catch (NumberFormatException malformed) {
            return 0L;
        }
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Version", VERSION);
        tag.putString("MasteryId", masteryId);
        tag.putString("TrustId", trustId);
        tag.put("CarriedBiomes", strings(carriedBiomes));
        tag.putInt("Mastery", masteryProgress);
        tag.putInt("Trust", trustProgress);
        tag.putBoolean("MasteryDone", masteryDone);
        tag.putBoolean("TrustDone", trustDone);
        tag.putInt("JourneyCarry", journeyCarry);
        tag.putFloat("DamageCarry", damageCarry);
        tag.put("Biomes", strings(biomes));
        tag.put("Sites", strings(sites));
        tag.putLongArray("Regions", regions.stream().mapToLong(Long::longValue).toArray());
        tag.put("Memories", strings(memories));
        return tag;
    }

    /**
     * Missing keys read as empty or zero; negative counters are clamped to 0.
     */
    public static BondRecord load(CompoundTag tag) {
        BondRecord record = new BondRecord();
        record.masteryId = tag.getString("MasteryId");
        record.trustId = tag.getString("TrustId");
        read(tag.getList("CarriedBiomes", Tag.TAG_STRING), record.carriedBiomes, MAX_BIOMES);
        record.masteryProgress = Math.max(0, tag.getInt("Mastery"));
        record.trustProgress = Math.max(0, tag.getInt("Trust"));
        record.masteryDone = tag.getBoolean("MasteryDone");
        record.trustDone = tag.getBoolean("TrustDone");
        record.journeyCarry = Math.max(0, tag.getInt("JourneyCarry"));
        record.damageCarry = Math.max(0F, tag.getFloat("DamageCarry"));
        read(tag.getList("Biomes", Tag.TAG_STRING), record.biomes, MAX_BIOMES);
        read(tag.getList("Sites", Tag.TAG_STRING), record.sites, MAX_SITES);
        for (long region : tag.getLongArray("Regions")) {
            // Caps are applied again on load, so a file holding more entries keeps only the newest
            // ones.
            addCapped(record.regions, region, MAX_REGIONS);
        }
        for (Tag memory : tag.getList("Memories", Tag.TAG_STRING)) {
            // Entries go back through remember, so old spellings are renamed and duplicate kinds
            // collapse. The stored day is passed back in as the stamp.
            record.remember(memory.getAsString(), memoryDay(memory.getAsString()));
        }
        return record;
    }

    private static ListTag strings(Iterable<String> values) {
        ListTag list = new ListTag();
        for (String value : values) {
            list.add(StringTag.valueOf(value));
        }
        return list;
    }

    private static void read(ListTag list, Set<String> target, int cap) {
        for (Tag tag : list) {
            addCapped(target, tag.getAsString(), cap);
        }
    }
}
