// Stand-in for Minecraft's ServerChunkCache: hands out the level's chunks; no generation and no networking.
package net.minecraft.server.level;

import javax.annotation.Nullable;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    private final ServerLevel level;
    private final ChunkGenerator generator = new ChunkGenerator();
    private final ChunkGeneratorStructureState generatorState = new ChunkGeneratorStructureState();

    public ServerChunkCache(ServerLevel level) { this.level = level; }

    @Nullable
    public LevelChunk getChunkNow(int x, int z) { return level.getChunk(x, z); }

    public ChunkGenerator getGenerator() { return generator; }

    public ChunkGeneratorStructureState getGeneratorState() { return generatorState; }

    /**
     * Does nothing in this stub; Minecraft sends the packet to players tracking the entity.
     */
    public void broadcast(Entity entity, Packet<?> packet) {}
}
