package com.jalmerel.world;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Records, per dimension and structure, which values have already been claimed there, so each
 * claim succeeds only once. Read-and-claim happen in one step.
 */
public final class StructureAcquisitionData extends SavedData {

    private static final String FILE_ID = "huntik_structure_acquisitions";

    private static final SavedData.Factory<StructureAcquisitionData> FACTORY = new SavedData.Factory<>(
            StructureAcquisitionData::new, StructureAcquisitionData::load);

    // "dimension|structure" → the values already claimed there
    private final Map<String, Set<Long>> claims = new HashMap<>();

    private StructureAcquisitionData() {}

    private static StructureAcquisitionData load(CompoundTag tag, HolderLookup.Provider registries) {
        StructureAcquisitionData data = new StructureAcquisitionData();
        CompoundTag all = tag.getCompound("Claims");
        for (String key : all.getAllKeys()) {
            Set<Long> bits = new HashSet<>();
            // A key saved with an empty array loads as an empty set, which no claim has been made
            // against.
            Arrays.stream(all.getLongArray(key)).forEach(bits::add);
            data.claims.put(key, bits);
        }
        return data;
    }

    /**
     * Claim {@code playerBit} for this structure in this level's dimension. @return true if this is
     * the FIRST time it was claimed there; false if it already had been.
     */
    public static boolean claim(ServerLevel level, ResourceLocation structure, long playerBit) {
        // The same structure id in two dimensions gives two separate keys.
        String key = level.dimension().location() + "|" + structure;
        // This is the level's own storage, so each dimension keeps its own file.
        StructureAcquisitionData data = level.getDataStorage().computeIfAbsent(FACTORY, FILE_ID);
        // add both tests and records the claim: it returns false for a value already present, so a
        // repeated claim fails and leaves nothing to save.
        boolean first = data.claims.computeIfAbsent(key, k -> new HashSet<>()).add(playerBit);
        if (first) data.setDirty();
        return first;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag all = new CompoundTag();
        claims.forEach((key, bits) -> all.putLongArray(key, bits.stream().mapToLong(Long::longValue).toArray()));
        tag.put("Claims", all);
        return tag;
    }
}
