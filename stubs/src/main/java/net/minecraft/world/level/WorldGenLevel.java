// Stand-in for Minecraft's WorldGenLevel: the level structure pieces place into.
package net.minecraft.world.level;

public interface WorldGenLevel extends ServerLevelAccessor {
    long getSeed();
}
