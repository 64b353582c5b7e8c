// Stand-in for Minecraft's NeutralMob: a mob that only turns hostile when angered.
package net.minecraft.world.entity;

public interface NeutralMob {
}
