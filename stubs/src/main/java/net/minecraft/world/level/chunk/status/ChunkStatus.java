// Stand-in for Minecraft's ChunkStatus: chunk generation stages by name.
package net.minecraft.world.level.chunk.status;

public class ChunkStatus {
    public static final ChunkStatus STRUCTURE_STARTS = new ChunkStatus("structure_starts");

    private final String name;

    private ChunkStatus(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
