// Stand-in for Minecraft's StructureTemplate: a size and palettes of block infos; placing writes those blocks.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.DiscreteVoxelShape;

public class StructureTemplate {
    private final List<Palette> palettes = new ArrayList<>();
    private Vec3i size = Vec3i.ZERO;

    public Vec3i getSize() { return size; }

    public boolean placeInWorld(ServerLevelAccessor level, BlockPos offset, BlockPos pivot, StructurePlaceSettings settings,
                                RandomSource random, int flags) {
        if (palettes.isEmpty()) return false;
        for (StructureBlockInfo info : palettes.get(0).blocks()) {
            // Each block is shifted by offset only, ignoring the rotation, mirror, pivot,
            // processors and saved nbt that Minecraft's placement applies.
            BlockPos pos = offset.offset(info.pos());
            if (settings.getBoundingBox() == null || settings.getBoundingBox().isInside(pos)) level.setBlock(pos, info.state(), flags);
        }
        return true;
    }

    /**
     * Empty here; Minecraft's version updates neighbouring block shapes.
     */
    public static void updateShapeAtEdge(LevelAccessor level, int flags, DiscreteVoxelShape shape, int x, int y, int z) {}

    public record StructureBlockInfo(BlockPos pos, BlockState state, @Nullable CompoundTag nbt) {}

    public static final class Palette {
        private final List<StructureBlockInfo> blocks;

        Palette(List<StructureBlockInfo> blocks) { this.blocks = blocks; }

        public List<StructureBlockInfo> blocks() { return blocks; }
    }
}
