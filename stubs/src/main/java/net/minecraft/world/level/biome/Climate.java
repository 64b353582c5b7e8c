// Stand-in for Minecraft's Climate: the sampler handed to biome lookups (no noise is modelled).
package net.minecraft.world.level.biome;

public class Climate {
    public static class Sampler {
    }
}
