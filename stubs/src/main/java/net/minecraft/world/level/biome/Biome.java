// Stand-in for Minecraft's Biome: a biome value (no climate or generation settings are modelled).
package net.minecraft.world.level.biome;

public class Biome {
}
