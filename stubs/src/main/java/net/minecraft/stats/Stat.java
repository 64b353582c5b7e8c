// Stand-in for Minecraft's Stat: one statistic, a value of a StatType.
package net.minecraft.stats;

public record Stat<T>(StatType<T> type, T value) {
}
