/*
 * Builds a stone library above ground and a blackstone vault beneath it, block by block. The
 * constructor fixes a bounding box facing north. postProcess runs for each chunk the piece
 * touches, with that chunk's box. It lays the floor, walls, shelves and lectern, calls buildVault,
 * and spawns Klaus only in the chunk that contains his spot. Nothing extra is saved, so a reloaded
 * piece depends on the bounding box and orientation that the base class reads back from the tag.
 */
package com.jalmerel.world.structure;

import com.jalmerel.block.RelicDisplayBlock;
import com.jalmerel.block.entity.RelicDisplayBlockEntity;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.registry.ModBlocks;
import com.jalmerel.registry.ModItems;
import com.jalmerel.registry.ModNpcEntities;
import com.jalmerel.registry.ModWorldgen;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

public final class KlausLibraryPiece extends StructurePiece {
    /**
     * Both the box and generateBox are inclusive, so local 0 to 16 gives 17 blocks per side.
     */
    private static final int SIZE_X = 16;
    private static final int SIZE_Z = 16;

    public KlausLibraryPiece(BlockPos pos) {
        // getWorldY adds the box's minimum y, so local y 0 is pos.getY() - 1. The floor layer
        // therefore sits one block below pos, and the room starts at pos's own height.
        super(ModWorldgen.KLAUS_LIBRARY_PIECE.get(), 0, new BoundingBox(
                pos.getX(), pos.getY() - 1, pos.getZ(),
                pos.getX() + SIZE_X, pos.getY() + 8, pos.getZ() + SIZE_Z));
        // With NORTH the base class neither rotates nor mirrors block states. It maps local x to
        // minX + x and local z to maxZ - z, so local z 0 is the box's south edge.
        setOrientation(Direction.NORTH);
    }

    /**
     * Used on load: the base constructor restores the type, bounding box and orientation from the
     * tag.
     */
    public KlausLibraryPiece(StructurePieceSerializationContext unused, CompoundTag tag) {
        super(ModWorldgen.KLAUS_LIBRARY_PIECE.get(), tag);
    }

    /**
     * Nothing is written, because the whole layout is derived from the restored bounding box.
     */
    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext unused, CompoundTag tag) {
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager manager, ChunkGenerator generator, RandomSource random,
            BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pos) {
        // The floor covers the full 17 by 17 square. The air box then hollows a 15 by 15 space,
        // six blocks high, inside the walls.
        generateBox(level, chunkBox, 0, 0, 0, SIZE_X, 0, SIZE_Z,
                Blocks.POLISHED_ANDESITE.defaultBlockState(), Blocks.POLISHED_ANDESITE.defaultBlockState(), false);
        generateAirBox(level, chunkBox, 1, 1, 1, SIZE_X - 1, 6, SIZE_Z - 1);

        // The z walls run the full width, while the x walls stop at z 1 and 15, so each corner is
        // placed once.
        generateBox(level, chunkBox, 0, 1, 0, SIZE_X, 5, 0, Blocks.STONE_BRICKS.defaultBlockState(), Blocks.STONE_BRICKS.defaultBlockState(), false);
        generateBox(level, chunkBox, 0, 1, SIZE_Z, SIZE_X, 5, SIZE_Z, Blocks.STONE_BRICKS.defaultBlockState(), Blocks.STONE_BRICKS.defaultBlockState(), false);
        generateBox(level, chunkBox, 0, 1, 1, 0, 5, SIZE_Z - 1, Blocks.STONE_BRICKS.defaultBlockState(), Blocks.STONE_BRICKS.defaultBlockState(), false);
        generateBox(level, chunkBox, SIZE_X, 1, 1, SIZE_X, 5, SIZE_Z - 1, Blocks.STONE_BRICKS.defaultBlockState(), Blocks.STONE_BRICKS.defaultBlockState(), false);

        // Shelves stand against the walls up to y 4. The side runs cover only z 2 to 14 because
        // the end runs already fill the corners.
        generateBox(level, chunkBox, 1, 1, 1, SIZE_X - 1, 4, 1, Blocks.BOOKSHELF.defaultBlockState(), Blocks.BOOKSHELF.defaultBlockState(), false);
        generateBox(level, chunkBox, 1, 1, SIZE_Z - 1, SIZE_X - 1, 4, SIZE_Z - 1, Blocks.BOOKSHELF.defaultBlockState(), Blocks.BOOKSHELF.defaultBlockState(), false);
        generateBox(level, chunkBox, 1, 1, 2, 1, 4, SIZE_Z - 2, Blocks.BOOKSHELF.defaultBlockState(), Blocks.BOOKSHELF.defaultBlockState(), false);
        generateBox(level, chunkBox, SIZE_X - 1, 1, 2, SIZE_X - 1, 4, SIZE_Z - 2, Blocks.BOOKSHELF.defaultBlockState(), Blocks.BOOKSHELF.defaultBlockState(), false);

        // This must come after the walls and shelves. It cuts a doorway three wide and three high
        // through the wall at z 0 and the shelf row at z 1; placed earlier, those boxes would fill
        // it back in.
        generateAirBox(level, chunkBox, 7, 1, 0, 9, 3, 1);

        int centerX = SIZE_X / 2;
        int centerZ = SIZE_Z / 2;
        // At the centre (8, 8), a plank block holds the lectern, with a lantern on top.
        placeBlock(level, Blocks.DARK_OAK_PLANKS.defaultBlockState(), centerX, 1, centerZ, chunkBox);
        placeBlock(level, Blocks.LECTERN.defaultBlockState(), centerX, 2, centerZ, chunkBox);
        placeBlock(level, Blocks.LANTERN.defaultBlockState(), centerX, 3, centerZ, chunkBox);

        // the vault with the Spear of Vlad, below the floor
        buildVault(level, chunkBox);

        // Klaus spawns beside the lectern, only in the chunk that holds his spot
        BlockPos klausPos = getWorldPos(centerX, 1, centerZ - 2);
        // Testing against the chunk box means that, of all the chunks this piece spans, only the
        // one holding (8, 1, 6) spawns him. If create returns null, the spawn is skipped.
        if (chunkBox.isInside(klausPos)) {
            SeekerNpcEntity klaus = ModNpcEntities.KLAUS.get().create(level.getLevel());
            if (klaus != null) {
                klaus.moveTo(klausPos.getX() + 0.5D, klausPos.getY(), klausPos.getZ() + 0.5D, 0.0F, 0.0F);
                // Persistence stops him from despawning when no player is near.
                klaus.setPersistenceRequired();
                klaus.addTag("huntik.klaus_library");
                level.addFreshEntityWithPassengers(klaus);
            }
        }
    }

    /**
     * Builds the vault under the library floor: a blackstone chamber, the stairs
     * down from the floor with fence rails around the opening, furnishings, and the
     * relic display holding the Spear of Vlad. Coordinates are piece-local; blocks
     * go through {@link #placeBlock}, which skips those outside the given box.
     */
    private void buildVault(WorldGenLevel level, BoundingBox b) {
        // plinth fills every solid vault block. tile is the north-facing stair used for each step.
        BlockState plinth = Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
        BlockState tile = Blocks.POLISHED_BLACKSTONE_BRICK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.NORTH);

        // the vault proper
        generateBox(level, b, 1, -7, 1, 15, -1, 10, plinth, plinth, false);
        // Hollowing leaves one-block shells: the floor at y -7, the ceiling at -1 just under the
        // library floor, walls at x 1 and 15, and walls at z 1 and 10.
        generateAirBox(level, b, 2, -6, 2, 14, -2, 9);

        // the stairwell room at the vault's corner
        generateBox(level, b, 11, -7, 10, 14, -1, 13, plinth, plinth, false);
        // steps from floor level down into the vault, with headroom cleared above each
        for (int s = 0; s <= 6; s++) {
            // Each step drops one block and moves one toward smaller z. For s 0 the stair sits at
            // y 0, z 12, in the library floor; for s 6 it sits at y -6, z 6, on the vault floor.
            // Clearing three blocks above each step opens the library floor at z 9 to 11. It also
            // cuts through the solid stairwell fill and the shared wall at z 10.
            int y = -s, z = 12 - s;
            for (int x = 12; x <= 13; x++) {
                placeBlock(level, tile, x, y, z, b);
                for (int c = 1; c <= 3; c++) placeBlock(level, Blocks.AIR.defaultBlockState(), x, y + c, z, b);
            }
        }

        // fence rails around the stairwell opening
        BlockState rail = Blocks.DARK_OAK_FENCE.defaultBlockState();
        // Rails stand at y 1 along x 11 and 14 from z 8 to 12. The two posts below close the z 8
        // end, and the end past z 12 stays open onto the top step.
        for (int z = 8; z <= 12; z++) {
            placeBlock(level, rail, 11, 1, z, b);
            placeBlock(level, rail, 14, 1, z, b);
        }
        placeBlock(level, rail, 12, 1, 8, b);
        placeBlock(level, rail, 13, 1, 8, b);

        // carpet runner up to the relic display
        for (int z = 3; z <= 8; z++) placeBlock(level, Blocks.RED_CARPET.defaultBlockState(), 7, -6, z, b);
        // gilded floor stones, and lanterns hung on chains from the ceiling
        for (int x = 5; x <= 9; x += 4) {
            placeBlock(level, Blocks.GILDED_BLACKSTONE.defaultBlockState(), x, -7, 4, b);
            placeBlock(level, Blocks.CHAIN.defaultBlockState(), x, -2, 6, b);
            placeBlock(level, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true), x, -3, 6, b);
        }
        // This lantern is placed after the steps cleared its column at x 12, z 8, so the clearing
        // does not erase it.
        placeBlock(level, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true), 12, -2, 8, b);

        // two rows of bookshelves along the wall
        for (int z = 3; z <= 8; z++) {
            // Shelves stand two high against the wall at x 2. The skull at y -4 rests on top of
            // the stack at z 5.
            placeBlock(level, Blocks.BOOKSHELF.defaultBlockState(), 2, -6, z, b);
            placeBlock(level, Blocks.BOOKSHELF.defaultBlockState(), 2, -5, z, b);
        }
        // decorated pots and a skull on the shelves
        placeBlock(level, Blocks.DECORATED_POT.defaultBlockState(), 3, -6, 2, b);
        placeBlock(level, Blocks.DECORATED_POT.defaultBlockState(), 4, -6, 2, b);
        placeBlock(level, Blocks.SKELETON_SKULL.defaultBlockState(), 2, -4, 5, b);
        // a lit cluster of candles
        placeBlock(level, Blocks.CANDLE.defaultBlockState().setValue(CandleBlock.CANDLES, 3).setValue(CandleBlock.LIT, true), 10, -6, 2, b);

        // the relic display holding the Spear of Vlad
        BlockPos show = getWorldPos(7, -6, 3);
        // setBlock bypasses placeBlock's clipping, so this box test keeps the display and its
        // block entity inside the chunk being processed. The display replaces the carpet already
        // laid at z 3.
        if (b.isInside(show)) {
            level.setBlock(show, ModBlocks.RELIC_DISPLAY.get().defaultBlockState()
                    .setValue(RelicDisplayBlock.FACING, Direction.NORTH), Block.UPDATE_CLIENTS);
            // The block entity exists only once setBlock has run. The type check skips filling it
            // if it is absent or of another class.
            if (level.getBlockEntity(show) instanceof RelicDisplayBlockEntity display) {
                display.setRelic(new ItemStack(ModItems.SPEAR_OF_VLAD.get()));
            }
        }
    }
}
