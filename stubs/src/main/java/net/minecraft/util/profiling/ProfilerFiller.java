// Stand-in for Minecraft's ProfilerFiller: receives profiling sections (the stand-in keeps none).
package net.minecraft.util.profiling;

/**
 * Declares no methods, unlike the game's profiler interface.
 */
public interface ProfilerFiller {
}
