// Stand-in for Minecraft's NbtAccounter: a byte budget for NBT reading (not kept or enforced here).
package net.minecraft.nbt;

public class NbtAccounter {
    public NbtAccounter(long quota) {
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE);
    }
}
