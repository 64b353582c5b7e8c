// Stand-in for Minecraft's LevelChunk: a view of a Level's 16x16 column (block entities read from the level).
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    @Override
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        // This is a fresh copy on every call, unlike Minecraft's live map. Putting into it changes
        // nothing.
        Map<BlockPos, BlockEntity> out = new LinkedHashMap<>();
        for (BlockEntity be : level.blockEntities()) {
            BlockPos p = be.getBlockPos();
            if (p.getX() >> 4 == chunkPos.x && p.getZ() >> 4 == chunkPos.z) out.put(p, be);
        }
        return out;
    }
}
