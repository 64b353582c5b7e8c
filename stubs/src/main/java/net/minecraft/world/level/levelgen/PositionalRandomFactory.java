// Stand-in for Minecraft's PositionalRandomFactory: a random per position, derived from a seed.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public interface PositionalRandomFactory {
    RandomSource at(int x, int y, int z);
}
