// Stand-in for Minecraft's ChunkGeneratorStructureState: structure placements of a generator (none).
package net.minecraft.world.level.chunk;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

public class ChunkGeneratorStructureState {
    public List<StructurePlacement> getPlacementsForStructure(Holder<Structure> structure) { return List.of(); }

    public long getLevelSeed() { return 0L; }
}
