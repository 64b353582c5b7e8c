// Stand-in for Minecraft's NeutralMob: a mob that only turns hostile when angered.
package net.minecraft.world.entity;

public interface NeutralMob {
    int getRemainingPersistentAngerTime();

    void setRemainingPersistentAngerTime(int ticks);

    default boolean isAngry() {
        return getRemainingPersistentAngerTime() > 0;
    }
}
