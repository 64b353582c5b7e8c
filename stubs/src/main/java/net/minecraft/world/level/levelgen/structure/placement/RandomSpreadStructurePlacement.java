// Stand-in for Minecraft's RandomSpreadStructurePlacement: one start per spacing-sized cell, offset by a seeded random.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;

public class RandomSpreadStructurePlacement extends StructurePlacement {
    private final int spacing;
    private final int separation;
    private final int salt;

    public RandomSpreadStructurePlacement(int spacing, int separation, int salt) {
        this.spacing = spacing;
        this.separation = separation;
        this.salt = salt;
    }

    public int spacing() { return spacing; }

    @Override
    protected boolean isPlacementChunk(net.minecraft.world.level.chunk.ChunkGeneratorStructureState state, int x, int z) {
        ChunkPos start = getPotentialStructureChunk(state.getLevelSeed(), x, z);
        return start.x == x && start.z == z;
    }

    public ChunkPos getPotentialStructureChunk(long seed, int x, int z) {
        int cellX = Math.floorDiv(x, spacing);
        int cellZ = Math.floorDiv(z, spacing);
        // Seeds a plain RandomSource rather than Minecraft's salted large-feature WorldgenRandom,
        // so the chosen chunks differ; only linear spread is modelled.
        RandomSource random = RandomSource.create(seed + cellX * 341873128712L + cellZ * 132897987541L + salt);
        int range = Math.max(1, spacing - separation);
        return new ChunkPos(cellX * spacing + random.nextInt(range), cellZ * spacing + random.nextInt(range));
    }
}
