/*
 * Keeps an in-memory index of prophecy source positions for each dimension, so that nearby sources
 * can be found without scanning blocks. add and remove keep the index current, near answers range
 * queries from it, and clear empties it. Every method synchronizes on the class, so threads can
 * share the single map.
 */
package com.jalmerel.prophecy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Positions of loaded prophecy sources per dimension, tracked as they are
 * added and removed, so the scrying view does not have to scan the world.
 */
public final class ProphecySources {

    private static final Map<ResourceKey<Level>, Set<BlockPos>> LOADED = new HashMap<>();

    private ProphecySources() {
    }

    public static synchronized void add(Level level, BlockPos pos) {
        // Stores an immutable copy, because a mutable position changed after insertion would
        // corrupt the set's hashing.
        LOADED.computeIfAbsent(level.dimension(), dimension -> new HashSet<>()).add(pos.immutable());
    }

    public static synchronized void remove(Level level, BlockPos pos) {
        Set<BlockPos> set = LOADED.get(level.dimension());
        if (set != null) {
            set.remove(pos);
        }
    }

    public static synchronized List<BlockPos> near(Level level, net.minecraft.world.phys.Vec3 at, double range) {
        List<BlockPos> result = new ArrayList<>();
        Set<BlockPos> set = LOADED.get(level.dimension());
        // A dimension with no recorded sources yields an empty list.
        if (set == null) {
            return result;
        }
        double rangeSquared = range * range;
        for (BlockPos pos : set) {
            // Compares squared distances from the block centre to skip the square root; a source
            // exactly at range is included.
            if (net.minecraft.world.phys.Vec3.atCenterOf(pos).distanceToSqr(at) <= rangeSquared) {
                result.add(pos);
            }
        }
        return result;
    }

    public static synchronized void clear() {
        LOADED.clear();
    }
}
