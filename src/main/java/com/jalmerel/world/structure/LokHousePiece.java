package com.jalmerel.world.structure;

import com.jalmerel.journal.EathonsVase;
import com.jalmerel.registry.ModWorldgen;
import com.jalmerel.world.DeferredWorldTasks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/**
 * The stand-alone Lok's House, built procedurally from vanilla blocks, so it
 * needs no structure NBT file.
 *
 * <p>Terracotta walls on a stone-brick foundation, smooth quartz trim, spruce
 * floors and a brick gable roof. Coordinates are relative to {@link #origin};
 * the front of the house faces {@code -Z}.
 */
public final class LokHousePiece extends StructurePiece {

    /** Footprint. */
    public static final int SIZE_X = 12;
    /**
     * Footprint spans local x 0..SIZE_X and z 0..SIZE_Z inclusive, so the walls are 13 by 11
     * blocks; the interior runs 1..SIZE_X-1 and 1..SIZE_Z-1.
     */
    public static final int SIZE_Z = 10;

    /**
     * Topmost local y any block reaches; the bounding box adds one more so the ridge cap is always
     * inside it.
     */
    private static final int RIDGE = 16;

    private final BlockPos origin;

    public LokHousePiece(BlockPos origin) {
        // The box grows one block past the sides for roof overhang, three below for the sunken
        // foundation, and three in front for the stoop at z -2 plus one spare. Blocks placed
        // outside it are dropped by set.
        super(ModWorldgen.LOK_HOUSE_PIECE.get(), 0,
                new BoundingBox(origin.getX() - 1, origin.getY() - 3, origin.getZ() - 3,
                        origin.getX() + SIZE_X + 1, origin.getY() + RIDGE + 1, origin.getZ() + SIZE_Z + 1));
        this.origin = origin;
    }

    public LokHousePiece(StructurePieceSerializationContext context, CompoundTag tag) {
        super(ModWorldgen.LOK_HOUSE_PIECE.get(), tag);
        // A tag without "Origin" falls back to the world origin, so the piece would rebuild there.
        this.origin = NbtUtils.readBlockPos(tag, "Origin").orElse(BlockPos.ZERO);
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        // Only the origin is saved; every block position is derived from it and the constants, so
        // changing them moves houses already in the world.
        tag.put("Origin", NbtUtils.writeBlockPos(origin));
    }

    public BlockPos origin() {
        return origin;
    }

    private BlockPos at(int x, int y, int z) {
        return origin.offset(x, y, z);
    }

    /** Sets a single block in local coordinates, clipped to the generating chunk. */
    private void set(WorldGenLevel level, BoundingBox box, int x, int y, int z, BlockState state) {
        BlockPos p = at(x, y, z);
        // Each postProcess call covers one chunk, so writes outside chunkBox are skipped and made
        // by the neighbouring chunk's call instead.
        if (box.isInside(p)) {
            level.setBlock(p, state, Block.UPDATE_CLIENTS);
            // Panes, bars and fences connect to their neighbours once the chunk is post-processed.
            if (state.getBlock() instanceof IronBarsBlock || state.getBlock() instanceof FenceBlock) {
                level.getChunk(p).markPosForPostprocessing(p);
            }
        }
    }

    /** Fills an inclusive local-coordinate region with one block state. */
    private void fill(WorldGenLevel level, BoundingBox box, int x0, int y0, int z0, int x1, int y1, int z1,
                      BlockState state) {
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    set(level, box, x, y, z, state);
                }
            }
        }
    }

    /** A stair block facing {@code facing}. */
    private static BlockState stair(Block block, Direction facing) {
        return block.defaultBlockState().setValue(StairBlock.FACING, facing);
    }

    /** Roof height at depth {@code z} — a gable, tallest at the centre. */
    private static int roofY(int z) {
        // Example with SIZE_Z 10: z -1 gives 10, z 0 gives 11, z 5 gives 16 (RIDGE), z 10 gives
        // 11, z 11 gives 10. The slopes are symmetric about z = SIZE_Z / 2.
        return 10 + Math.min(z + 1, SIZE_Z + 1 - z);
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                            RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
        final BlockState air = Blocks.AIR.defaultBlockState();
        final BlockState plaster = Blocks.TERRACOTTA.defaultBlockState();
        final BlockState corner = Blocks.STONE_BRICKS.defaultBlockState();
        final BlockState trim = Blocks.SMOOTH_QUARTZ.defaultBlockState();
        final BlockState floor = Blocks.SPRUCE_PLANKS.defaultBlockState();

        // Foundation, sunken into the ground.
        fill(level, chunkBox, 0, -3, 0, SIZE_X, 0, SIZE_Z, corner);
        // Overwrites the top layer of the foundation inside the walls, leaving a stone-brick rim.
        fill(level, chunkBox, 1, 0, 1, SIZE_X - 1, 0, SIZE_Z - 1, floor);

        // Hollow walls (solid body, carved interior) standing on floor level.
        fill(level, chunkBox, 0, 1, 0, SIZE_X, 9, SIZE_Z, plaster);

        // Knee wall at the eaves along the front and back.
        fill(level, chunkBox, 1, 10, 0, SIZE_X - 1, 10, 0, plaster);
        // The knee wall sits at y 10, which roofY never goes below, so it meets the lowest roof
        // course.
        fill(level, chunkBox, 1, 10, SIZE_Z, SIZE_X - 1, 10, SIZE_Z, plaster);

        // Interior air.
        fill(level, chunkBox, 1, 1, 1, SIZE_X - 1, 15, SIZE_Z - 1, air);

        // Gable triangles on both side walls.
        for (int z = 0; z <= SIZE_Z; z++) {
            // Fills up to one below the roof, so the gable never overlaps the stair course laid by
            // buildRoof.
            fill(level, chunkBox, 0, 10, z, 0, roofY(z) - 1, z, plaster);
            fill(level, chunkBox, SIZE_X, 10, z, SIZE_X, roofY(z) - 1, z, plaster);
        }
        // Quartz quoins on the corners.
        for (int[] post : new int[][] {{0, 0}, {SIZE_X, 0}, {0, SIZE_Z}, {SIZE_X, SIZE_Z}}) {
            // Odd heights only, so quoins alternate with plaster between y 1 and 9.
            for (int y = 1; y <= 9; y += 2) {
                set(level, chunkBox, post[0], y, post[1], trim);
            }
        }

        // Quartz band around all four walls at the upper floor.
        for (int x = 0; x <= SIZE_X; x++) {
            set(level, chunkBox, x, 5, 0, trim);
            set(level, chunkBox, x, 5, SIZE_Z, trim);
        }
        // Corners are set by both loops; the trim is identical, so the repeat is harmless.
        for (int z = 0; z <= SIZE_Z; z++) {
            set(level, chunkBox, 0, 5, z, trim);
            set(level, chunkBox, SIZE_X, 5, z, trim);
        }

        // Upper floor.
        fill(level, chunkBox, 1, 5, 1, SIZE_X - 1, 5, SIZE_Z - 1, floor);

        // Order matters: the shell is laid first and each later step carves or replaces blocks in
        // it, so moving these calls above the fills would have them overwritten.
        buildRoof(level, chunkBox);
        buildFront(level, chunkBox, trim);
        buildWindows(level, chunkBox);
        buildGroundFloor(level, chunkBox, floor);
        buildUpperFloor(level, chunkBox, floor);
    }

    /** Brick gable roof: stairs on both slopes, full bricks along the ridge. */
    private void buildRoof(WorldGenLevel level, BoundingBox box) {
        // Spans one block past the walls on every side for an overhang.
        for (int x = -1; x <= SIZE_X + 1; x++) {
            for (int z = -1; z <= SIZE_Z + 1; z++) {
                int y = roofY(z);
                // With SIZE_Z even, z = 5 is the single ridge row; an odd SIZE_Z would leave no
                // row with z equal to SIZE_Z / 2 and so no ridge cap.
                if (z < SIZE_Z / 2) {
                    set(level, box, x, y, z, stair(Blocks.BRICK_STAIRS, Direction.SOUTH));   // front slope
                } else if (z > SIZE_Z / 2) {
                    set(level, box, x, y, z, stair(Blocks.BRICK_STAIRS, Direction.NORTH));   // back slope
                } else {
                    set(level, box, x, y, z, Blocks.BRICKS.defaultBlockState());              // ridge cap
                }
            }
        }
    }

    /** Centre door with a stone stoop, flower pots, a railed ledge and a window above. */
    private void buildFront(WorldGenLevel level, BoundingBox box, BlockState trim) {
        // Door in the middle of the front, facing out.
        set(level, box, SIZE_X / 2, 1, 0,
                Blocks.SPRUCE_DOOR.defaultBlockState().setValue(DoorBlock.FACING, Direction.NORTH)
                        .setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER));
        set(level, box, SIZE_X / 2, 2, 0,
                Blocks.SPRUCE_DOOR.defaultBlockState().setValue(DoorBlock.FACING, Direction.NORTH)
                        .setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
        // Trim block above the door.
        set(level, box, SIZE_X / 2, 3, 0, trim);

        // Stone stoop stepping down onto the path.
        fill(level, box, 5, 0, -2, 7, 0, -1, Blocks.STONE_BRICKS.defaultBlockState());

        // Clear the porch and set flower pots either side of the stoop.
        fill(level, box, 4, 1, -2, 8, 4, -1, Blocks.AIR.defaultBlockState());
        set(level, box, 5, 1, -1, Blocks.POTTED_RED_TULIP.defaultBlockState());
        set(level, box, 7, 1, -1, Blocks.POTTED_AZURE_BLUET.defaultBlockState());
        // Slab ledge with an iron-bar railing, and the window behind it.
        fill(level, box, 4, 5, -1, 8, 5, -1,
                Blocks.SMOOTH_QUARTZ_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.TOP));
        // Bars stand on the top-half slab one block in front of the wall.
        fill(level, box, 4, 6, -1, 8, 6, -1, Blocks.IRON_BARS.defaultBlockState());
        // Replaces the plaster behind the railing, cutting a three-wide, three-tall window above
        // the door.
        fill(level, box, 5, 6, 0, 7, 8, 0, Blocks.GLASS_PANE.defaultBlockState());
    }

    /** Ground-floor and upper windows, with trapdoor shutters on the front. */
    private void buildWindows(WorldGenLevel level, BoundingBox box) {
        BlockState glass = Blocks.GLASS_PANE.defaultBlockState();

        // Front windows, ground and upper floor.
        for (int x : new int[] {2, 3, 9, 10}) {
            // Each window is two blocks tall, on both floors.
            fill(level, box, x, 2, 0, x, 3, 0, glass);
            fill(level, box, x, 7, 0, x, 8, 0, glass);
        }
        // Back windows.
        for (int x : new int[] {3, 9}) {
            fill(level, box, x, 2, SIZE_Z, x, 3, SIZE_Z, glass);
            fill(level, box, x, 7, SIZE_Z, x, 8, SIZE_Z, glass);
        }
        // Side windows.
        fill(level, box, 0, 2, 3, 0, 3, 3, glass);
        fill(level, box, 0, 7, 3, 0, 8, 3, glass);
        fill(level, box, 0, 2, 7, 0, 3, 7, glass);
        fill(level, box, SIZE_X, 2, 3, SIZE_X, 3, 3, glass);
        // This side has only two windows, and the upper one sits at z 6 rather than 3.
        fill(level, box, SIZE_X, 7, 6, SIZE_X, 8, 6, glass);

        // Shutters: open spruce trapdoors beside the front windows.
        for (int x : new int[] {1, 4, 8, 11}) {
            set(level, box, x, 2, -1,
                    Blocks.SPRUCE_TRAPDOOR.defaultBlockState()
                            .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH)
                            .setValue(BlockStateProperties.OPEN, true));
            set(level, box, x, 3, -1,
                    Blocks.SPRUCE_TRAPDOOR.defaultBlockState()
                            .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH)
                            .setValue(BlockStateProperties.OPEN, true)
                            .setValue(BlockStateProperties.HALF, Half.TOP));
        }
    }

    /** The living room: a staircase to the loft, a table, carpet, and a kitchen corner. */
    private void buildGroundFloor(WorldGenLevel level, BoundingBox box, BlockState floor) {
        // Staircase along the east wall rising north to the loft, through an opening in the floor.
        for (int step = 0; step < 4; step++) {
            // Each step rises one block and moves one block north, so the flight climbs from y 1
            // at z 8 to y 4 at z 5, and the next step up is the loft floor at y 5.
            int y = 1 + step;
            int z = (SIZE_Z - 2) - step;
            for (int x = SIZE_X - 2; x <= SIZE_X - 1; x++) {
                // Fills beneath each step so the flight is solid; for the first step y - 1 is 0
                // and the loop writes nothing.
                fill(level, box, x, 1, z, x, y - 1, z, floor);
                set(level, box, x, y, z, stair(Blocks.SPRUCE_STAIRS, Direction.NORTH));
            }
        }
        // Clears the space behind the lowest step at the back wall.
        fill(level, box, SIZE_X - 2, 1, SIZE_Z - 1, SIZE_X - 1, 4, SIZE_Z - 1, Blocks.AIR.defaultBlockState());
        // Cuts the stairwell through the loft floor over the upper steps; without it the flight
        // runs into the floor.
        fill(level, box, SIZE_X - 2, 5, SIZE_Z / 2, SIZE_X - 1, 5, SIZE_Z - 2, Blocks.AIR.defaultBlockState());
        // Fence rail along the west edge of the stairwell opening.
        fill(level, box, SIZE_X - 3, 6, SIZE_Z / 2, SIZE_X - 3, 6, SIZE_Z - 2,
                Blocks.SPRUCE_FENCE.defaultBlockState());

        // Table with stair benches and a candle.
        BlockState topSlab = Blocks.SPRUCE_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.TOP);
        set(level, box, 4, 1, SIZE_Z / 2, topSlab);
        set(level, box, 5, 1, SIZE_Z / 2, topSlab);
        set(level, box, 3, 1, SIZE_Z / 2, stair(Blocks.SPRUCE_STAIRS, Direction.WEST));
        set(level, box, 6, 1, SIZE_Z / 2, stair(Blocks.SPRUCE_STAIRS, Direction.EAST));
        set(level, box, 4, 2, SIZE_Z / 2, Blocks.CANDLE.defaultBlockState());

        // Carpet, a bookshelf column and a potted fern.
        fill(level, box, 2, 1, 2, 4, 1, 3, Blocks.RED_CARPET.defaultBlockState());
        // Three-tall bookshelf column in the front-west corner.
        fill(level, box, 1, 1, 1, 1, 3, 1, Blocks.BOOKSHELF.defaultBlockState());
        set(level, box, 1, 1, 4, Blocks.POTTED_FERN.defaultBlockState());

        // Kitchen corner along the back wall.
        set(level, box, 1, 1, SIZE_Z - 1,
                Blocks.SMOKER.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH));
        set(level, box, 2, 1, SIZE_Z - 1, Blocks.BARREL.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.UP));
        set(level, box, 3, 1, SIZE_Z - 1, Blocks.WATER_CAULDRON.defaultBlockState().setValue(BlockStateProperties.LEVEL_CAULDRON, 3));
        set(level, box, 4, 1, SIZE_Z - 1, Blocks.CRAFTING_TABLE.defaultBlockState());
        set(level, box, 5, 1, SIZE_Z - 1, Blocks.BARREL.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.NORTH));
        set(level, box, 1, 1, SIZE_Z - 2, Blocks.BARREL.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.EAST));

        // Lanterns hanging from the loft floor.
        set(level, box, 4, 4, 3, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        set(level, box, 4, 4, SIZE_Z - 2, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        set(level, box, SIZE_X - 4, 4, 2, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
    }

    /** The loft: bookshelves, bed, chest, desks, a lectern, and Eathon's vase. */
    private void buildUpperFloor(WorldGenLevel level, BoundingBox box, BlockState floor) {
        // Bookshelf partition across the loft.
        fill(level, box, 6, 6, 1, 6, 8, SIZE_Z - 5, Blocks.BOOKSHELF.defaultBlockState());

        // Little bed, chest and a candle on a fence post.
        set(level, box, 2, 6, SIZE_Z - 1,
                Blocks.BLUE_BED.defaultBlockState().setValue(BedBlock.FACING, Direction.SOUTH).setValue(BedBlock.PART, BedPart.HEAD));
        set(level, box, 2, 6, SIZE_Z - 2,
                Blocks.BLUE_BED.defaultBlockState().setValue(BedBlock.FACING, Direction.SOUTH).setValue(BedBlock.PART, BedPart.FOOT));
        set(level, box, 4, 6, SIZE_Z - 1, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.NORTH));
        set(level, box, 1, 6, SIZE_Z - 1, Blocks.SPRUCE_FENCE.defaultBlockState());
        set(level, box, 1, 7, SIZE_Z - 1, Blocks.CANDLE.defaultBlockState());

        // Writing desk with a stair chair, and a carpet.
        BlockState deskTop = Blocks.SPRUCE_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.TOP);
        set(level, box, 2, 6, 1, deskTop);
        set(level, box, 3, 6, 1, deskTop);
        set(level, box, 2, 6, 2, stair(Blocks.SPRUCE_STAIRS, Direction.SOUTH));
        // The carpet covers x 2..4 and z 4..6 of the loft.
        fill(level, box, 2, 6, 4, 4, 6, 6, Blocks.LIGHT_BLUE_CARPET.defaultBlockState());

        // Second desk with a candle, and a lectern.
        set(level, box, 7, 6, 1, deskTop);
        set(level, box, 8, 6, 1, deskTop);
        set(level, box, 8, 6, 2, stair(Blocks.SPRUCE_STAIRS, Direction.SOUTH));
        set(level, box, 7, 7, 1, Blocks.CANDLE.defaultBlockState());
        set(level, box, 7, 6, 3, Blocks.LECTERN.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST));

        // Bookshelves against the east wall, and a carpet in front of the desk.
        fill(level, box, SIZE_X - 1, 6, 1, SIZE_X - 1, 8, 3, Blocks.BOOKSHELF.defaultBlockState());
        // Carpet sits on the loft floor in front of the east bookshelves.
        fill(level, box, SIZE_X - 4, 6, 3, SIZE_X - 3, 6, 4, Blocks.BROWN_CARPET.defaultBlockState());

        // Eathon's vase, registered with the journal once its chunk is loaded.
        BlockPos vase = at(SIZE_X - 2, 6, 1);
        // Only the chunk that holds the vase places it and registers it, so registration happens
        // once per house.
        if (box.isInside(vase)) {
            level.setBlock(vase,
                    Blocks.DECORATED_POT.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.WEST),
                    Block.UPDATE_CLIENTS);
            ServerLevel serverLevel = level.getLevel();
            // Shifting right by 4 turns block coordinates into chunk coordinates. Registration
            // waits until that chunk is loaded in the server level.
            DeferredWorldTasks.whenLoaded(serverLevel, vase.getX() >> 4, vase.getZ() >> 4,
                    () -> EathonsVase.registerHouse(serverLevel, vase));
        }

        // Lanterns hung on chains from the roof.
        for (int[] anchor : new int[][] {{3, SIZE_Z / 2}, {SIZE_X - 3, 3}}) {
            int x = anchor[0];
            int z = anchor[1];
            // Chains run from y 10 to one below the roof at that z, so the chain meets the roof
            // underside.
            int ridge = roofY(z) - 1;
            fill(level, box, x, 10, z, x, ridge, z, Blocks.CHAIN.defaultBlockState().setValue(ChainBlock.AXIS, Direction.Axis.Y));
            set(level, box, x, 9, z, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        }
    }
}
