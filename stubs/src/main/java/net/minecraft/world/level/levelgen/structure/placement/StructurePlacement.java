// Stand-in for Minecraft's StructurePlacement: where a structure set may start.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public abstract class StructurePlacement {
    /** Whether a start of this placement falls on chunk (x, z) (frequency and exclusion zones are not modelled). */
    public boolean isStructureChunk(ChunkGeneratorStructureState state, int x, int z) { return isPlacementChunk(state, x, z); }

    protected abstract boolean isPlacementChunk(ChunkGeneratorStructureState state, int x, int z);
}
