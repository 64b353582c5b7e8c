// Stand-in for Minecraft's StructurePiece: a box of a structure with an orientation and block-writing helpers.
package net.minecraft.world.level.levelgen.structure;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

public abstract class StructurePiece {
    protected BoundingBox boundingBox;
    @Nullable
    private Direction orientation;
    protected int genDepth;
    private final StructurePieceType type;

    protected StructurePiece(StructurePieceType type, int genDepth, BoundingBox boundingBox) {
        this.type = type;
        this.genDepth = genDepth;
        this.boundingBox = boundingBox;
    }

    public StructurePiece(StructurePieceType type, CompoundTag tag) {
        this(type, tag.getInt("GD"), readBox(tag));
        int o = tag.getInt("O");
        setOrientation(o == -1 ? null : Direction.from2DDataValue(o));
    }

    private static BoundingBox readBox(CompoundTag tag) {
        int[] bb = tag.getIntArray("BB");
        // A BB array whose length is not six gives a box at the origin here, whereas Minecraft's
        // loader fails on an invalid box.
        return bb.length == 6 ? new BoundingBox(bb[0], bb[1], bb[2], bb[3], bb[4], bb[5]) : new BoundingBox(0, 0, 0, 0, 0, 0);
    }

    protected abstract void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag);

    public abstract void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator, RandomSource random,
                                     BoundingBox box, ChunkPos chunkPos, BlockPos pivot);

    public BoundingBox getBoundingBox() { return boundingBox; }

    /**
     * Only stores the direction; Minecraft's setOrientation also sets the piece's mirror and
     * rotation from it.
     */
    public void setOrientation(@Nullable Direction orientation) { this.orientation = orientation; }

    protected int getWorldX(int x, int z) {
        if (orientation == null) return x;
        return switch (orientation) {
            case NORTH, SOUTH -> boundingBox.minX() + x;
            case WEST -> boundingBox.maxX() - z;
            case EAST -> boundingBox.minX() + z;
            default -> x;
        };
    }

    protected int getWorldY(int y) { return orientation == null ? y : y + boundingBox.minY(); }

    protected int getWorldZ(int x, int z) {
        if (orientation == null) return z;
        return switch (orientation) {
            case NORTH -> boundingBox.maxZ() - z;
            case SOUTH -> boundingBox.minZ() + z;
            case WEST, EAST -> boundingBox.minZ() + x;
            default -> z;
        };
    }

    protected BlockPos.MutableBlockPos getWorldPos(int x, int y, int z) {
        return new BlockPos.MutableBlockPos(getWorldX(x, z), getWorldY(y), getWorldZ(x, z));
    }

    protected void placeBlock(WorldGenLevel level, BlockState state, int x, int y, int z, BoundingBox box) {
        BlockPos pos = getWorldPos(x, y, z);
        // Writes the state unchanged with flag 2; Minecraft's placeBlock also mirrors and rotates
        // the state to the piece's orientation and schedules a tick where the placed position
        // holds fluid.
        if (box.isInside(pos)) level.setBlock(pos, state, 2);
    }

    protected BlockState getBlock(net.minecraft.world.level.BlockGetter level, int x, int y, int z, BoundingBox box) {
        BlockPos pos = getWorldPos(x, y, z);
        return box.isInside(pos) ? level.getBlockState(pos) : Blocks.AIR.defaultBlockState();
    }

    protected void generateBox(WorldGenLevel level, BoundingBox box, int x0, int y0, int z0, int x1, int y1, int z1,
                               BlockState edge, BlockState inside, boolean keepAir) {
        for (int y = y0; y <= y1; y++)
            for (int x = x0; x <= x1; x++)
                for (int z = z0; z <= z1; z++) {
                    if (keepAir && getBlock(level, x, y, z, box).isAir()) continue;
                    boolean isEdge = y == y0 || y == y1 || x == x0 || x == x1 || z == z0 || z == z1;
                    placeBlock(level, isEdge ? edge : inside, x, y, z, box);
                }
    }

    protected void generateAirBox(WorldGenLevel level, BoundingBox box, int x0, int y0, int z0, int x1, int y1, int z1) {
        BlockState air = Blocks.AIR.defaultBlockState();
        for (int y = y0; y <= y1; y++)
            for (int x = x0; x <= x1; x++)
                for (int z = z0; z <= z1; z++) placeBlock(level, air, x, y, z, box);
    }
}
