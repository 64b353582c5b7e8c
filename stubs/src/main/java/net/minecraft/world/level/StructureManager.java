// Stand-in for Minecraft's StructureManager: finds structure starts through the references and starts that chunks hold (nothing is generated).
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
    private final LevelAccessor level;

    public StructureManager(LevelAccessor level) { this.level = level; }

    private Registry<Structure> registry() { return level.registryAccess().registryOrThrow(Registries.STRUCTURE); }

    /** Valid starts referenced by the chunk at pos whose structure passes the predicate. */
    public List<StructureStart> startsForStructure(ChunkPos pos, Predicate<Structure> predicate) {
        List<StructureStart> out = new ArrayList<>();
        for (Map.Entry<Structure, LongSet> e : getAllStructuresAt(pos.getWorldPosition()).entrySet()) {
            if (!predicate.test(e.getKey())) continue;
            for (long ref : e.getValue()) {
                StructureStart start = level.getChunk(ChunkPos.getX(ref), ChunkPos.getZ(ref)).getStartForStructure(e.getKey());
                if (start != null && start.isValid()) out.add(start);
            }
        }
        return out;
    }

    public StructureStart getStructureAt(BlockPos pos, Structure structure) {
        for (StructureStart start : startsForStructure(new ChunkPos(pos), s -> s == structure))
            if (start.getBoundingBox().isInside(pos)) return start;
        return StructureStart.INVALID_START;
    }

    public StructureStart getStructureWithPieceAt(BlockPos pos, Structure structure) {
        return getStructureWithPieceAt(pos, holder -> holder.value() == structure);
    }

    public StructureStart getStructureWithPieceAt(BlockPos pos, Predicate<Holder<Structure>> predicate) {
        Registry<Structure> registry = registry();
        for (StructureStart start : startsForStructure(new ChunkPos(pos), s -> predicate.test(registry.wrapAsHolder(s))))
            for (StructurePiece piece : start.getPieces())
                if (piece.getBoundingBox().isInside(pos)) return start;
        return StructureStart.INVALID_START;
    }

    public boolean hasAnyStructureAt(BlockPos pos) { return !getAllStructuresAt(pos).isEmpty(); }

    public Map<Structure, LongSet> getAllStructuresAt(BlockPos pos) {
        return level.getChunk(pos.getX() >> 4, pos.getZ() >> 4).getAllReferences();
    }
}
