// Stand-in for Minecraft's BiomeSource: where a generator's biomes come from (every position gives one plain biome).
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

public abstract class BiomeSource {
    private final Holder<Biome> biome = Holder.direct(new Biome());

    public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) { return biome; }
}
