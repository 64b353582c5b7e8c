/*
 * Keeps one player's Atlantis progress as an int of bit flags, together with a return dimension, a
 * packed block position and a yaw. All four are written to NBT and read back under fixed keys.
 */
package com.jalmerel.atlantis;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.common.util.INBTSerializable;

/**
 * A player's progress through Atlantis as bit flags, plus the place to return them to.
 */
public final class AtlantisProgress implements INBTSerializable<CompoundTag> {
    public static final int ARRIVED = 1;

    public static final int MET = 1 << 1;
    public static final int WILL = 1 << 2;
    public static final int STRENGTH = 1 << 3;
    public static final int KNOWLEDGE = 1 << 4;
    public static final int TRUTH = 1 << 5;

    public static final int AMBUSHED = 1 << 6;

    public static final int SEAL = 1 << 7;
    public static final int AMULET = 1 << 8;

    public static final int ALL_TRIALS = WILL | STRENGTH | KNOWLEDGE | TRUTH;

    private int flags;
    private String returnDim = "";
    private long returnPos;
    private float returnYaw;

    public boolean has(int flag) {
        // The test needs every bit of the mask. With a combined mask such as ALL_TRIALS it is true
        // only when all four trial bits are set, not just any one of them.
        return (flags & flag) == flag;
    }

    public void set(int flag) {
        flags |= flag;
    }

    public void clear(int flag) {
        flags &= ~flag;
    }

    public int flags() {
        return flags;
    }

    /**
     * Clears the flags only. The return dimension, position and yaw are kept.
     */
    public void reset() {
        flags = 0;
    }

    public int trialsPassed() {
        // Counts how many of the four trial bits are set. With WILL and TRUTH set (4 | 32 = 36),
        // the masked value has two bits, so this returns 2.
        return Integer.bitCount(flags & ALL_TRIALS);
    }

    public void setReturn(String dim, BlockPos pos, float yaw) {
        returnDim = dim;
        // The position is stored as one packed long, and returnPos unpacks it again.
        returnPos = pos.asLong();
        returnYaw = yaw;
    }

    public String returnDim() {
        return returnDim;
    }

    public BlockPos returnPos() {
        return BlockPos.of(returnPos);
    }

    public float returnYaw() {
        return returnYaw;
    }

    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Flags", flags);
        tag.putString("ReturnDim", returnDim);
        tag.putLong("ReturnPos", returnPos);
        tag.putFloat("ReturnYaw", returnYaw);
        return tag;
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider registries, CompoundTag tag) {
        // Missing keys read back as zero or the empty string, so an empty tag restores progress
        // with no flags and no return place.
        flags = tag.getInt("Flags");
        returnDim = tag.getString("ReturnDim");
        returnPos = tag.getLong("ReturnPos");
        returnYaw = tag.getFloat("ReturnYaw");
    }
}
