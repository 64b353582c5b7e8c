// Stand-in for Minecraft's DimensionType: sky light, ceiling and build height of a dimension.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasSkyLight, boolean hasCeiling, int minY, int height) {
}
