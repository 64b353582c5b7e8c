// Stand-in for Minecraft's StructureStart: a structure with its pieces at a chunk.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;

public final class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(null, new ChunkPos(0, 0), 0, new PiecesContainer(List.of()));

    @Nullable
    private final Structure structure;
    private final PiecesContainer pieceContainer;
    private final ChunkPos chunkPos;
    private int references;

    public StructureStart(@Nullable Structure structure, ChunkPos chunkPos, int references, PiecesContainer pieces) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.references = references;
        this.pieceContainer = pieces;
    }

    public boolean isValid() { return !pieceContainer.isEmpty(); }

    public BoundingBox getBoundingBox() {
        BoundingBox box = pieceContainer.calculateBoundingBox();
        return box == null ? new BoundingBox(chunkPos.getWorldPosition()) : box;
    }

    public List<StructurePiece> getPieces() { return pieceContainer.pieces(); }

    public ChunkPos getChunkPos() { return chunkPos; }

    public Structure getStructure() { return structure; }

    public void placeInChunk(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator, RandomSource random,
                             BoundingBox box, ChunkPos chunkPos) {
        for (StructurePiece piece : getPieces()) {
            if (piece.getBoundingBox().intersects(box)) {
                // The pivot is the centre of the whole start's box, whereas Minecraft uses the
                // first piece's centre at that piece's minimum Y and then calls the structure's
                // afterPlace.
                piece.postProcess(level, structureManager, generator, random, box, chunkPos, getBoundingBox().getCenter());
            }
        }
    }
}
