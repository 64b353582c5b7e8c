/*
 * Keeps per-world saved sets of chunk keys recording which villages were handled and where Dante
 * houses were placed. Both sets round-trip through the save tag as long arrays under fixed keys,
 * and each mutator marks the data dirty only when its set grows.
 */
package com.jalmerel.world;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

final class HuntikStructureData extends SavedData {
    static final String FILE_ID = "huntik_structures";
    /**
     * New worlds get the empty constructor, and existing saves are rebuilt by load from the stored
     * tag.
     */
    static final Factory<HuntikStructureData> FACTORY = new Factory<>(HuntikStructureData::new, HuntikStructureData::load);

    private final Set<Long> processedVillages = new HashSet<>();
    private final Set<Long> placedDanteHouses = new HashSet<>();

    private HuntikStructureData() {
    }

    private static HuntikStructureData load(CompoundTag tag, HolderLookup.Provider lookup) {
        HuntikStructureData data = new HuntikStructureData();
        Arrays.stream(tag.getLongArray("ProcessedVillages")).forEach(data.processedVillages::add);
        Arrays.stream(tag.getLongArray("DanteHouses")).forEach(data.placedDanteHouses::add);
        return data;
    }

    /**
     * Returns true only the first time a key is seen, so a caller can run one-time work; repeats
     * return false.
     */
    boolean markVillageProcessed(long townCenterChunk) {
        boolean added = this.processedVillages.add(townCenterChunk);
        if (added) {
            this.setDirty();
        }
        return added;
    }

    void markDanteHousePlaced(long plainsDoctorHouseChunk) {
        if (this.placedDanteHouses.add(plainsDoctorHouseChunk)) {
            this.setDirty();
        }
    }

    boolean hasDanteHouse(long plainsDoctorHouseChunk) {
        return this.placedDanteHouses.contains(plainsDoctorHouseChunk);
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        // Array order follows HashSet iteration and may vary between saves, which load does not
        // depend on.
        tag.putLongArray("ProcessedVillages", this.processedVillages.stream().mapToLong(Long::longValue).toArray());
        tag.putLongArray("DanteHouses", this.placedDanteHouses.stream().mapToLong(Long::longValue).toArray());
        return tag;
    }
}
