package com.jalmerel.spell.neverlost;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Registry of structure chest ANCHORS that are known to hold amulets. Loose
 * ground amulets and displays don't go here; they're found by the per-cast
 * scan only.
 */
public final class NeverlostTargets extends SavedData {

    private static final String NAME = "huntik_neverlost_targets";

    private final Set<Long> anchors = new HashSet<>();

    public static NeverlostTargets get(ServerLevel level) {
        // Data is held per dimension, since each ServerLevel has its own data storage; a missing
        // file starts an empty set.
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(NeverlostTargets::new, NeverlostTargets::load, null), NAME);
    }

    private static NeverlostTargets load(CompoundTag tag, HolderLookup.Provider regs) {
        NeverlostTargets data = new NeverlostTargets();
        for (long l : tag.getLongArray("Anchors")) {
            data.anchors.add(l);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider regs) {
        // Anchors are stored as packed BlockPos longs, so the saved data holds no duplicates and
        // its order is not fixed.
        tag.putLongArray("Anchors", anchors.stream().mapToLong(Long::longValue).toArray());
        return tag;
    }

    public static void register(ServerLevel level, BlockPos pos) {
        NeverlostTargets data = get(level);
        // Marked dirty only when the set actually changes, so repeated registration of the same
        // chest causes no save.
        if (data.anchors.add(pos.asLong())) data.setDirty();
    }

    public static void unregister(ServerLevel level, BlockPos pos) {
        NeverlostTargets data = get(level);
        if (data.anchors.remove(pos.asLong())) data.setDirty();
    }

    /** Registered anchor positions within the radius (scan-time verification
     *  re-checks that they are still real). */
    public static Collection<BlockPos> near(ServerLevel level, BlockPos center, double radius) {
        NeverlostTargets data = get(level);
        Set<BlockPos> out = new HashSet<>();
        // The radius is compared squared, so no square root is taken per anchor. Distance here is
        // from the centre block corner, so it can differ slightly from the eye-based distance the
        // caller checks again.
        double r2 = radius * radius;
        for (long l : data.anchors) {
            BlockPos p = BlockPos.of(l);
            if (p.distSqr(center) <= r2) out.add(p);
        }
        return out;
    }

    /** Total registered anchors in this dimension (for the admin debug command). */
    public static int count(ServerLevel level) {
        return get(level).anchors.size();
    }
}
