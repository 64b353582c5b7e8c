// Stand-in for Minecraft's ChunkAccess: a chunk's position, with its block entities and structure starts (with attachments).
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.neoforged.neoforge.attachment.AttachmentHolder;

public abstract class ChunkAccess extends AttachmentHolder {
    protected final ChunkPos chunkPos;
    private final Map<Structure, StructureStart> structureStarts = new HashMap<>();
    private final Map<Structure, it.unimi.dsi.fastutil.longs.LongSet> structureReferences = new HashMap<>();
    private boolean unsaved;

    protected ChunkAccess(ChunkPos chunkPos) { this.chunkPos = chunkPos; }

    public ChunkPos getPos() { return chunkPos; }

    public abstract Map<BlockPos, BlockEntity> getBlockEntities();

    @Nullable
    public StructureStart getStartForStructure(Structure structure) { return structureStarts.get(structure); }

    /**
     * Unlike Minecraft, storing a start does not mark the chunk unsaved; only adding a reference
     * does.
     */
    public void setStartForStructure(Structure structure, StructureStart start) { structureStarts.put(structure, start); }

    /**
     * Returns the live map, which callers can change; Minecraft returns an unmodifiable view.
     */
    public Map<Structure, StructureStart> getAllStarts() { return structureStarts; }

    public void addReferenceForStructure(Structure structure, long reference) {
        structureReferences.computeIfAbsent(structure, k -> new it.unimi.dsi.fastutil.longs.LongOpenHashSet()).add(reference);
        unsaved = true;
    }

    public Map<Structure, it.unimi.dsi.fastutil.longs.LongSet> getAllReferences() { return structureReferences; }

    public void setUnsaved(boolean unsaved) { this.unsaved = unsaved; }

    /** The chunk's post-processing pass (shape updates) is world generation, which the stand-in does not run. */
    public void markPosForPostprocessing(BlockPos pos) {}
}
