package com.jalmerel.poseidon;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Which riddle reliefs have paid out their amulet, saved per level: a relief pays once, whoever
 * answers it afterwards.
 */
public final class PoseidonData extends SavedData {
    /** This is the file name of the saved data; changing it orphans existing saves. */
    private static final String NAME = "huntik_poseidon";

    /**
     * Relief positions are packed with BlockPos.asLong. Adding a position that is already here
     * changes nothing, and claim relies on that to spot a repeat.
     */
    private final Set<Long> claimed = new HashSet<>();

    public static PoseidonData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(PoseidonData::new, PoseidonData::load, null), NAME);
    }

    private static PoseidonData load(CompoundTag tag, HolderLookup.Provider registries) {
        PoseidonData data = new PoseidonData();
        // A missing "Claimed" tag reads as an empty array and gives an empty set.
        for (long pos : tag.getLongArray("Claimed")) {
            data.claimed.add(pos);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putLongArray("Claimed", claimed.stream().mapToLong(Long::longValue).toArray());
        return tag;
    }

    /** Records the relief at {@code pos} as claimed; true only the first time. */
    public boolean claim(BlockPos pos) {
        boolean fresh = claimed.add(pos.asLong());
        if (fresh) {
            // Only a new claim marks the data for saving. A repeat claim writes nothing.
            setDirty();
        }
        return fresh;
    }
}
