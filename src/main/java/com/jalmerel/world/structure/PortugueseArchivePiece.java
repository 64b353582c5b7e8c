/*
 * Builds a two-storey library building block by block, placing every block, sign, lectern and item
 * frame at offsets from one stored origin with no rotation. postProcess runs once for each chunk
 * the piece touches, and all writes go through set, fill, frame or sign, which skip any position
 * outside that chunk's box, so the building is assembled chunk by chunk. Order matters. The shell
 * and the air clearing come first, then the roof, front, windows, the ground-floor chart room, the
 * study on the wooden upper floor, and the room beside the study, and each later step overwrites
 * earlier blocks. Only the origin is saved, so a reloaded piece rebuilds the same layout.
 */
package com.jalmerel.world.structure;

import com.jalmerel.batalha.BatalhaRegistry;
import com.jalmerel.registry.ModItems;
import com.jalmerel.registry.ModWorldgen;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/**
 * Uma pequena biblioteca portuguesa: paredes de azulejo, sala das cartas,
 * gabinete de estudos e sala de Camões. Textos através de chaves de tradução.
 */
public final class PortugueseArchivePiece extends StructurePiece {

    /**
     * Walls sit at local 0 and at SIZE, so the footprint is SIZE + 1 blocks (19 by 15) and the
     * interior runs from 1 to SIZE - 1 on each axis.
     */
    public static final int SIZE_X = 18;
    public static final int SIZE_Z = 14;

    /** Altura (local) do piso de madeira. */
    private static final int UPPER = 6;
    /** Altura (local) do beiral. */
    private static final int EAVE = 12;

    /**
     * World position of local (0, 0, 0); local coordinates are added to it unrotated, so the door
     * side always lies at local z = 0 with doors facing north.
     */
    private final BlockPos origin;

    /**
     * Generation depth is 0, and the box is padded beyond the walls: x from -1 to SIZE_X + 1 for
     * the roof overhang, y from -3 for the foundation up to EAVE + 9 = 21, and z from -6 in front
     * (the path reaches z = -5) to SIZE_Z + 1 for the rear overhang.
     */
    public PortugueseArchivePiece(BlockPos origin) {
        super(ModWorldgen.PORTUGUESE_ARCHIVE_PIECE.get(), 0,
                new BoundingBox(
                        origin.getX() - 1,
                        origin.getY() - 3,
                        origin.getZ() - 6,
                        origin.getX() + SIZE_X + 1,
                        origin.getY() + EAVE + 9,
                        origin.getZ() + SIZE_Z + 1));
        this.origin = origin;
    }

    /**
     * Restores a saved piece; the superclass reads the bounding box from the tag, and a missing
     * Origin entry falls back to BlockPos.ZERO.
     */
    public PortugueseArchivePiece(StructurePieceSerializationContext context, CompoundTag tag) {
        super(ModWorldgen.PORTUGUESE_ARCHIVE_PIECE.get(), tag);
        this.origin = NbtUtils.readBlockPos(tag, "Origin").orElse(BlockPos.ZERO);
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        // Saving the origin is enough, because every position the piece writes is derived from it
        // and the constants.
        tag.put("Origin", NbtUtils.writeBlockPos(this.origin));
    }

    /**
     * Converts local to world coordinates with a plain offset and no rotation or mirroring; for
     * example at(3, 1, 0) is three blocks along +x and one up from the origin.
     */
    private BlockPos at(int x, int y, int z) {
        return this.origin.offset(x, y, z);
    }

    /**
     * Every block placement in the piece goes through here, so a write outside the current chunk
     * box is dropped and that position is only written when the call for its own chunk runs.
     * Block.UPDATE_CLIENTS sends no neighbour updates, which is why connecting blocks need the
     * post-processing mark below.
     */
    private void set(WorldGenLevel level, BoundingBox box, int x, int y, int z, BlockState state) {
        BlockPos pos = at(x, y, z);
        if (box.isInside(pos)) {
            level.setBlock(pos, state, Block.UPDATE_CLIENTS);
            // Panes, bars and fences connect to their neighbours once the chunk is post-processed.
            if (state.getBlock() instanceof IronBarsBlock || state.getBlock() instanceof FenceBlock) {
                level.getChunk(pos).markPosForPostprocessing(pos);
            }
        }
    }

    /**
     * The box is inclusive on all three axes; if a start is greater than its end, that loop runs
     * zero times and nothing is placed, e.g. x0 = 1, x1 = 0.
     */
    private void fill(WorldGenLevel level, BoundingBox box,
                      int x0, int y0, int z0, int x1, int y1, int z1, BlockState state) {
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    set(level, box, x, y, z, state);
                }
            }
        }
    }

    /**
     * Only FACING is set, so the stair keeps its default bottom half and straight shape.
     */
    private static BlockState stair(Block block, Direction facing) {
        return block.defaultBlockState()
                .setValue(StairBlock.FACING, facing);
    }

    /** Azulejos azuis e brancos alternados. */
    private static BlockState azulejo(int u, int v) {
        // These four facings give the 2 by 2 repeating rotation of the glazed terracotta.
        Direction[] options = {Direction.NORTH, Direction.EAST, Direction.WEST, Direction.SOUTH};
        // The parity of u gives bit 0 and the parity of v gives bit 1, for an index from 0 to 3;
        // floorMod keeps negative inputs in range. Example: u = 3, v = 2 gives 1 + 0 = 1, so EAST.
        int index = Math.floorMod(u, 2) + 2 * Math.floorMod(v, 2);
        return Blocks.LIGHT_BLUE_GLAZED_TERRACOTTA.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, options[index]);
    }

    /** Altura local do telhado para a coordenada Z (beiral a cumeeira). */
    private static int roofY(int z) {
        // Rises one block per step from either edge toward the middle: z = 0 and z = 14 give 12, z
        // = 7 gives the peak at 19, and the overhang rows z = -1 and z = 15 give 11.
        return EAVE + Math.min(z, SIZE_Z - z);
    }

    /**
     * Called per chunk, with chunkBox limiting every write; later sections overwrite earlier ones,
     * so the order of steps decides which block survives.
     */
    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager,
                            ChunkGenerator generator, RandomSource random,
                            BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
        BlockState air = Blocks.AIR.defaultBlockState();
        BlockState wall = Blocks.CALCITE.defaultBlockState();
        BlockState trim = Blocks.SMOOTH_SANDSTONE.defaultBlockState();
        BlockState plancheado = Blocks.DARK_OAK_PLANKS.defaultBlockState();

        // Fundação + piso em xadrez diorito/andesito.
        fill(level, chunkBox, 0, -3, 0, SIZE_X, 0, SIZE_Z,
                Blocks.STONE_BRICKS.defaultBlockState());
        // The checkerboard covers only the interior and replaces the top stone-brick layer laid
        // just above; an even (x + z) gives diorite, so (1, 1) is diorite and (1, 2) is andesite.
        for (int x = 1; x < SIZE_X; x++) {
            for (int z = 1; z < SIZE_Z; z++) {
                BlockState floor = ((x + z) & 1) == 0
                        ? Blocks.POLISHED_DIORITE.defaultBlockState()
                        : Blocks.POLISHED_ANDESITE.defaultBlockState();
                set(level, chunkBox, x, 0, z, floor);
            }
        }

        // Casca interior da sala.
        fill(level, chunkBox, 0, 1, 0, SIZE_X, EAVE - 1, SIZE_Z, wall);
        // Runs after the solid shell fill and clears the interior up to EAVE + 8 = 20, one above
        // the roof peak at 19; the wooden floor, roof and ceiling written later fill parts of it
        // back in.
        fill(level, chunkBox, 1, 1, 1, SIZE_X - 1, EAVE + 8, SIZE_Z - 1, air);

        // Piso de madeira do mezanino e azulejos na parte baixa das paredes.
        fill(level, chunkBox, 1, UPPER, 1, SIZE_X - 1, UPPER, SIZE_Z - 1, plancheado);
        // Tiles run from y = 1 to UPPER - 2 = 4, just under the frieze at UPPER - 1; on the side
        // walls z serves as the horizontal tile coordinate, so the pattern continues along each
        // wall.
        for (int y = 1; y <= UPPER - 2; y++) {
            for (int x = 1; x < SIZE_X; x++) {
                set(level, chunkBox, x, y, 0, azulejo(x, y));
                set(level, chunkBox, x, y, SIZE_Z, azulejo(x, y));
            }
            for (int z = 1; z < SIZE_Z; z++) {
                set(level, chunkBox, 0, y, z, azulejo(z, y));
                set(level, chunkBox, SIZE_X, y, z, azulejo(z, y));
            }
        }

        // Pilastras nos cantos.
        for (int[] corner : new int[][]{{0, 0}, {SIZE_X, 0}, {0, SIZE_Z}, {SIZE_X, SIZE_Z}}) {
            // Each corner gets a full-height column from y = 1 to EAVE - 1, drawn over the calcite
            // shell.
            fill(level, chunkBox, corner[0], 1, corner[1], corner[0], EAVE - 1, corner[1], trim);
        }

        // Frisos.
        for (int x = 0; x <= SIZE_X; x++) {
            set(level, chunkBox, x, UPPER - 1, 0, trim);
            set(level, chunkBox, x, UPPER - 1, SIZE_Z, trim);
            set(level, chunkBox, x, EAVE - 1, 0, Blocks.CUT_SANDSTONE.defaultBlockState());
            set(level, chunkBox, x, EAVE - 1, SIZE_Z, Blocks.CUT_SANDSTONE.defaultBlockState());
        }
        // The side walls get only the lower frieze; the cut-sandstone band at EAVE - 1 is written
        // only on the front and back walls at z = 0 and z = SIZE_Z.
        for (int z = 0; z <= SIZE_Z; z++) {
            set(level, chunkBox, 0, UPPER - 1, z, trim);
            set(level, chunkBox, SIZE_X, UPPER - 1, z, trim);
        }

        // The structural parts run before the three room builders, so the rooms place their
        // furniture over the cleared interior, the wooden floor and the ceiling.
        buildRoofAndRidge(level, chunkBox, wall);
        buildExteriorFront(level, chunkBox, trim);
        buildWindows(level, chunkBox, trim);
        buildChartRoom(level, chunkBox, plancheado);
        buildStudy(level, chunkBox);
        buildCamoesRoom(level, chunkBox);
    }

    /**
     * Raises the side walls to the roof line, lays a stepped brick roof with an overhang, and
     * closes the upper storey with a flat ceiling.
     */
    private void buildRoofAndRidge(WorldGenLevel level, BoundingBox box, BlockState wall) {
        // Empenos laterais sobem em rampa até a cumeeira.
        for (int z = 0; z <= SIZE_Z; z++) {
            // The wall column stops at roofY(z) - 1 so the roof block above sits on it; at z = 0
            // and z = 14, roofY is 12 = EAVE, so the range is empty and nothing is added there.
            fill(level, box, 0, EAVE, z, 0, roofY(z) - 1, z, wall);
            fill(level, box, SIZE_X, EAVE, z, SIZE_X, roofY(z) - 1, z, wall);
        }
        // Integer half of 14 is 7, the peak row where both slopes meet.
        int ridgeZ = SIZE_Z / 2;
        // Runs one block past each wall in x and z to form eaves; roofY(-1) is 11, so the overhang
        // rows sit one block below the roof's edge rows.
        for (int x = -1; x <= SIZE_X + 1; x++) {
            for (int z = -1; z <= SIZE_Z + 1; z++) {
                int y = roofY(z);
                // Stairs on the north half face south and stairs on the south half face north, so
                // both slopes rise toward the full-brick ridge at z = 7.
                if (z < ridgeZ) {
                    set(level, box, x, y, z, stair(Blocks.BRICK_STAIRS, Direction.SOUTH));
                } else if (z > ridgeZ) {
                    set(level, box, x, y, z, stair(Blocks.BRICK_STAIRS, Direction.NORTH));
                } else {
                    set(level, box, x, y, z, Blocks.BRICKS.defaultBlockState());
                }
            }
        }
        // A flat spruce ceiling at EAVE over the whole interior tops the upper storey; hang later
        // places its chains directly under it at EAVE - 1.
        fill(level, box, 1, EAVE, 1, SIZE_X - 1, EAVE, SIZE_Z - 1,
                Blocks.SPRUCE_PLANKS.defaultBlockState());
    }

    /**
     * Builds the entrance on the z = 0 wall and the paved forecourt at negative z inside the
     * padded box. The lantern posts use EAVE - 10 to EAVE - 8, which puts fences at y 2 and 3
     * above the flower pots at y 1 and the lanterns at y 4.
     */
    private void buildExteriorFront(WorldGenLevel level, BoundingBox box, BlockState trim) {
        // Moldura da entrada.
        fill(level, box, 7, 1, 0, 7 + 4, 4, 0, trim);

        // Portada dupla em carvalho escuro.
        for (int x = 8; x <= 9; x++) {
            // The hinge sides differ so the pair works as a double door; both halves are written
            // explicitly because set writes a single block state.
            BlockState door = Blocks.DARK_OAK_DOOR.defaultBlockState()
                    .setValue(DoorBlock.FACING, Direction.NORTH)
                    .setValue(DoorBlock.HINGE, x == 8 ? DoorHingeSide.LEFT
                            : DoorHingeSide.RIGHT);
            set(level, box, x, 1, 0, door.setValue(DoorBlock.HALF,
                    DoubleBlockHalf.LOWER));
            set(level, box, x, 2, 0, door.setValue(DoorBlock.HALF,
                    DoubleBlockHalf.UPPER));
        }
        set(level, box, 8, 3, 0, Blocks.CHISELED_SANDSTONE.defaultBlockState());
        set(level, box, 9, 3, 0, Blocks.CHISELED_SANDSTONE.defaultBlockState());

        // Caminho de lajotas portuguesas diante da entrada.
        fill(level, box, 6, 0, -1, 6 + 6, 0, -1, Blocks.STONE_BRICKS.defaultBlockState());
        // The paved area covers x 3 to 15 and z -5 to -2; each column is paved at y = 0 and
        // cleared from y 1 to 4.
        for (int x = 3; x <= SIZE_X - 3; x++) {
            for (int z = -5; z <= -2; z++) {
                // A black tile appears where z plus a sine offset is a multiple of 4, which makes
                // wavy stripes. Example x = 3: sin(2.4) ≈ 0.675, times 1.6 ≈ 1.08, rounds to 1; z
                // = -5 then gives -4, floorMod 0, so blackstone, while z = -2 gives -1, floorMod
                // 3, so diorite.
                BlockState tile = (Math.floorMod(z + (int) Math.round(1.6 * Math.sin(x * 0.8)), 4) == 0)
                        ? Blocks.POLISHED_BLACKSTONE.defaultBlockState()
                        : Blocks.POLISHED_DIORITE.defaultBlockState();
                set(level, box, x, 0, z, tile);
                fill(level, box, x, 1, z, x, 4, z, Blocks.AIR.defaultBlockState());
            }
        }
        // Espaço livre diante da portada.
        fill(level, box, 6, 1, -1, 6 + 6, 4, -1, Blocks.AIR.defaultBlockState());

        // Placa com o nome.
        sign(level, box, 9, 4, -1, Direction.NORTH,
                "sign.huntik.archive.name.1", "sign.huntik.archive.name.2",
                "sign.huntik.archive.name.3", "");

        // Vasos com flores.
        set(level, box, 6, 1, -1, Blocks.POTTED_RED_TULIP.defaultBlockState());
        set(level, box, 6 + 6, 1, -1, Blocks.POTTED_AZURE_BLUET.defaultBlockState());

        // Lanternas sobre postes de cerca junto à entrada.
        set(level, box, 6, EAVE - 8, -1, Blocks.LANTERN.defaultBlockState());
        set(level, box, 6, EAVE - 9, -1, Blocks.DARK_OAK_FENCE.defaultBlockState());
        set(level, box, 6, EAVE - 10, -1, Blocks.DARK_OAK_FENCE.defaultBlockState());
        set(level, box, 6 + 6, EAVE - 8, -1, Blocks.LANTERN.defaultBlockState());
        set(level, box, 6 + 6, EAVE - 9, -1, Blocks.DARK_OAK_FENCE.defaultBlockState());
        set(level, box, 6 + 6, EAVE - 10, -1, Blocks.DARK_OAK_FENCE.defaultBlockState());

        // Pequeno pórtico de ferro sobre o caminho.
        fill(level, box, 7, UPPER, -1, 11, UPPER, -1,
                Blocks.SMOOTH_SANDSTONE_SLAB.defaultBlockState()
                        .setValue(SlabBlock.TYPE, SlabType.TOP));
        // The bars at UPPER + 1 = 7 stand on the top slabs at UPPER = 6 along z = -1, x 7 to 11.
        fill(level, box, 7, UPPER + 1, -1, 11, UPPER + 1, -1, Blocks.IRON_BARS.defaultBlockState());

        // Vão envidraçado acima da portada.
        fill(level, box, 8, UPPER + 1, 0, 10, UPPER + 3, 0, Blocks.GLASS_PANE.defaultBlockState());
    }

    /**
     * Cuts framed windows into all four walls, overwriting the azulejo, frieze and shell blocks
     * wherever the frames fall.
     */
    private void buildWindows(WorldGenLevel level, BoundingBox box, BlockState trim) {
        BlockState glass = Blocks.GLASS_PANE.defaultBlockState();
        // Janelões nas paredes compridas.
        for (int x : new int[]{3, SIZE_X - 3}) {
            for (int z : new int[]{0, SIZE_Z}) {
                // The lower frame spans x - 1 to x + 1 and y 1 to 4, with glass at y 2 and 3 in
                // its centre column; for example x = 3 gives trim from x 2 to 4.
                fill(level, box, x - 1, 1, z, x + 1, 4, z, trim);
                set(level, box, x, 2, z, glass);
                set(level, box, x, 3, z, glass);
                // The upper frame runs from y 7 to EAVE - 2 = 10, with glass from y 7 to 9 on the
                // storey above the wooden floor.
                fill(level, box, x - 1, UPPER + 1, z, x + 1, EAVE - 2, z, trim);
                fill(level, box, x, UPPER + 1, z, x, UPPER + 3, z, glass);
            }
        }
        // Janelas altas nos empenos.
        for (int z : new int[]{4, SIZE_Z - 4}) {
            for (int x : new int[]{0, SIZE_X}) {
                // The side-wall frames at x = 0 and x = 18 are centred on z = 4 and z = 10 and
                // span z - 1 to z + 1. Each also gets one pane at y = UPPER - 3 = 3, which the
                // chart room keeps clear by skipping those z rows for its shelves.
                fill(level, box, x, UPPER + 1, z - 1, x, EAVE - 2, z + 1, trim);
                fill(level, box, x, UPPER + 1, z, x, UPPER + 3, z, glass);
                set(level, box, x, UPPER - 3, z, glass);
            }
        }
    }

    // ---- sala das cartas -------------------------------------------------

    private void buildChartRoom(WorldGenLevel level, BoundingBox box, BlockState plancheado) {
        // Furnishes the ground floor between y = 0 and the wooden floor at UPPER; the plancheado
        // state passed in is reused to support the stairs.
        BlockState bookshelf = Blocks.BOOKSHELF.defaultBlockState();

        // Estantes nas paredes oeste e leste.
        for (int z = 1; z <= 11; z++) {
            // z = 4 and z = 10 match the side-wall window rows from buildWindows, so no shelf
            // covers the pane at y = 3.
            if (z == 4 || z == SIZE_Z - 4) {
                continue; // janelas
            }
            // The west shelves at x = 1 become chiseled bookshelves facing east into the room when
            // z is a multiple of 3 (z = 3, 6, 9); the east wall gets plain shelves only.
            fill(level, box, 1, 1, z, 1, UPPER - 2, z,
                    (z % 3 == 0) ? Blocks.CHISELED_BOOKSHELF.defaultBlockState()
                            .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST)
                            : bookshelf);
            fill(level, box, SIZE_X - 1, 1, z, SIZE_X - 1, UPPER - 2, z, bookshelf);
        }

        // Mesa baixa ao centro.
        fill(level, box, 6, 1, 5, 12, 1, 6,
                Blocks.DARK_OAK_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.TOP));
        // Stairs on z = 4 face south and stairs on z = 7 face north, edging the slab table on rows
        // z 5 and 6.
        for (int x = 6; x <= 12; x++) {
            set(level, box, x, 1, 4, stair(Blocks.DARK_OAK_STAIRS, Direction.SOUTH));
            set(level, box, x, 1, 7, stair(Blocks.DARK_OAK_STAIRS, Direction.NORTH));
        }
        // Mesas de cartografia e instrumentos em molduras sobre a mesa.
        set(level, box, 9, 1, 5, Blocks.CARTOGRAPHY_TABLE.defaultBlockState());
        set(level, box, 9, 1, 6, Blocks.CARTOGRAPHY_TABLE.defaultBlockState());
        // Frames facing UP lie flat on top of the table slabs.
        frame(level, box, 7, 2, 5, Direction.UP, new ItemStack(Items.MAP));
        frame(level, box, 8, 2, 6, Direction.UP, new ItemStack(Items.MAP));
        frame(level, box, 10, 2, 5, Direction.UP, new ItemStack(Items.COMPASS));
        frame(level, box, 11, 2, 6, Direction.UP, new ItemStack(Items.SPYGLASS));
        frame(level, box, 12, 2, 5, Direction.UP, new ItemStack(Items.CLOCK));

        // Dois globos improvisados: conduto sobre pedestal e magnetite com para-raios.
        set(level, box, 3, 1, 2, Blocks.ANDESITE_WALL.defaultBlockState());
        set(level, box, 3, 2, 2, Blocks.CONDUIT.defaultBlockState().setValue(BlockStateProperties.WATERLOGGED, false));
        set(level, box, SIZE_X - 3, 1, 2, Blocks.LODESTONE.defaultBlockState());
        set(level, box, SIZE_X - 3, 2, 2, Blocks.LIGHTNING_ROD.defaultBlockState());

        // Tonéis e baú com material de cartografia.
        set(level, box, SIZE_X - 2, 1, 2, Blocks.BARREL.defaultBlockState()
                .setValue(BlockStateProperties.FACING, Direction.UP));
        // The position is kept so the chest's block entity can be read right after the chest is
        // placed.
        BlockPos charts = at(SIZE_X - 2, 1, SIZE_Z - 2);
        set(level, box, SIZE_X - 2, 1, SIZE_Z - 2,
                Blocks.CHEST.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.WEST));
        // This check mirrors the one in set: outside this chunk box no chest was placed, so the
        // lookup is skipped. The instanceof pattern also skips filling when no chest entity is
        // found.
        if (box.isInside(charts)
                && level.getBlockEntity(charts) instanceof ChestBlockEntity chest) {
            // Slots count the 27-slot grid row by row, so 4 is the centre of the top row, 13 the
            // centre of the middle row, and 10 and 16 sit one in from each end of that row.
            chest.setItem(4, new ItemStack(Items.PAPER, 9));
            chest.setItem(10, new ItemStack(Items.MAP));
            chest.setItem(13, new ItemStack(Items.FEATHER, 2));
            chest.setItem(16, new ItemStack(Items.INK_SAC, 3));
        }
        set(level, box, SIZE_X - 3, 1, SIZE_Z - 2, Blocks.BARREL.defaultBlockState()
                .setValue(BlockStateProperties.FACING, Direction.UP));

        // Mapa-múndi em terracota no chão.
        fill(level, box, 4, 0, SIZE_Z - 5, SIZE_X - 4, 0, SIZE_Z - 3,
                Blocks.BLUE_TERRACOTTA.defaultBlockState());
        // The white strip along z = SIZE_Z - 4 = 10 is inset by one block inside the blue
        // rectangle, which covers x 4 to 14 and z 9 to 11.
        fill(level, box, 5, 0, SIZE_Z - 4, SIZE_X - 5, 0, SIZE_Z - 4,
                Blocks.WHITE_TERRACOTTA.defaultBlockState());

        // Placa na parede norte.
        sign(level, box, 5, 2, 1, Direction.SOUTH,
                "sign.huntik.archive.chart.1", "sign.huntik.archive.chart.2",
                "sign.huntik.archive.chart.3", "sign.huntik.archive.chart.4");

        // Escada ao mezanino.
        for (int i = 0; i < (UPPER - 1); i++) {
            // Each step moves one east and one up: i = 0 puts a stair at x 3, y 1, and i = 4 puts
            // one at x 7, y 5, just below the floor at UPPER = 6.
            int x = 3 + i;
            int y = 1 + i;
            for (int z = 12; z <= 13; z++) {
                // Planks fill under each stair from y = 1 to y - 1; for i = 0 that range is empty,
                // so the first stair sits directly on the floor.
                fill(level, box, x, 1, z, x, y - 1, z, plancheado);
                set(level, box, x, y, z, stair(Blocks.DARK_OAK_STAIRS, Direction.EAST));
            }
        }
        // Abertura no piso e guarda-corpo do mezanino sobre a escada.
        fill(level, box, 3, UPPER, 12, 3 + (UPPER - 2), UPPER, 13, Blocks.AIR.defaultBlockState());
        // The fence row at z = 11 stands on the upper floor along the north edge of the opening
        // cut in the line above.
        fill(level, box, 3, UPPER + 1, 11, 3 + (UPPER - 2), UPPER + 1, 11,
                Blocks.DARK_OAK_FENCE.defaultBlockState());

        // Lanternas penduradas sob o mezanino.
        for (int[] lan : new int[][]{{5, 3}, {SIZE_X - 5, 3}, {9, SIZE_Z - 5}, {4, 7}, {SIZE_X - 4, 8}}) {
            set(level, box, lan[0], UPPER - 1, lan[1], Blocks.LANTERN.defaultBlockState()
                    .setValue(LanternBlock.HANGING, true));
        }
    }

    // ---- gabinete de estudos ----------------------------------------------

    private void buildStudy(WorldGenLevel level, BoundingBox box) {
        // The upper storey starts at UPPER + 1 = 7, on top of the planks. This room lies west of
        // the bookshelf partition at x = SIZE_X - 6 = 12, and the room east of it starts at x =
        // 13.
        int y = UPPER + 1;
        // Parede de estantes que separa o gabinete da sala de Camões.
        fill(level, box, SIZE_X - 6, y, 1, SIZE_X - 6, y + 4, SIZE_Z - 1,
                Blocks.BOOKSHELF.defaultBlockState());
        // Passagem para a sala ao lado.
        fill(level, box, SIZE_X - 6, y, 7, SIZE_X - 6, y + 1, 7, Blocks.AIR.defaultBlockState());
        set(level, box, SIZE_X - 6, y + 2, 7, Blocks.CHISELED_SANDSTONE.defaultBlockState());

        // Mapas emoldurados na parede oeste.
        for (int z = 6; z <= 8; z++) {
            // Six maps form a 3 by 2 grid on the west wall, at z 6 to 8 and y 8 to 9.
            for (int dy = 1; dy <= 2; dy++) {
                frame(level, box, 1, y + dy, z, Direction.EAST, new ItemStack(Items.MAP));
            }
        }
        // The sign sits at y = 7, directly below the middle column of frames.
        sign(level, box, 1, y, 7, Direction.EAST,
                "sign.huntik.archive.charts.1", "sign.huntik.archive.charts.2",
                "sign.huntik.archive.charts.3", "");

        // Escrivaninha de canto com vela e livro.
        fill(level, box, 2, y, 1, 5, y, 1,
                Blocks.SPRUCE_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.TOP));
        set(level, box, 3, y, 2, stair(Blocks.SPRUCE_STAIRS, Direction.SOUTH));
        set(level, box, 2, y + 1, 1, Blocks.CANDLE.defaultBlockState().setValue(BlockStateProperties.LIT, true));
        // The book lies flat on the slab at x 4, y 7, z 1 of the desk row.
        frame(level, box, 4, y + 1, 1, Direction.UP, new ItemStack(Items.WRITABLE_BOOK));

        // Mesas de cartografia e um tonel.
        set(level, box, SIZE_X - 10, y, 1, Blocks.CARTOGRAPHY_TABLE.defaultBlockState());
        set(level, box, SIZE_X - 9, y, 1, Blocks.CARTOGRAPHY_TABLE.defaultBlockState());
        set(level, box, SIZE_X - 8, y, 1, Blocks.BARREL.defaultBlockState()
                .setValue(BlockStateProperties.FACING, Direction.UP));

        // Tapete vermelho.
        fill(level, box, 4, y, 5, SIZE_X - 9, y, SIZE_Z - 6, Blocks.RED_CARPET.defaultBlockState());

        // Placa sobre uma estante na parede sul.
        sign(level, box, 7, y + 1, SIZE_Z - 1, Direction.NORTH,
                "sign.huntik.archive.study.1", "sign.huntik.archive.study.2",
                "sign.huntik.archive.study.3", "sign.huntik.archive.study.4");
        set(level, box, 7, y, SIZE_Z - 1, Blocks.BOOKSHELF.defaultBlockState());

        // Atril com a crónica.
        BlockPos atril = at(6, y, 3);
        // The lectern is placed with setBlock directly instead of through set so its block entity
        // can be fetched immediately; HAS_BOOK is set in the state, and the book stack is then
        // handed to the block entity.
        if (box.isInside(atril)) {
            level.setBlock(atril,
                    Blocks.LECTERN.defaultBlockState()
                            .setValue(LecternBlock.FACING, Direction.SOUTH)
                            .setValue(LecternBlock.HAS_BOOK, true),
                    Block.UPDATE_CLIENTS);
            if (level.getBlockEntity(atril) instanceof LecternBlockEntity lectern) {
                lectern.setBook(new ItemStack(BatalhaRegistry.CHRONICLE.get()));
            }
        }

        // Lanternas da sala.
        for (int[] lan : new int[][]{{4, 4}, {9, 9}, {7, 2}}) {
            // Each entry is an x, z pair; hang supplies the heights.
            hang(level, box, lan[0], lan[1]);
        }
    }

    // ---- sala de Camões ----------------------------------------------------

    private void buildCamoesRoom(WorldGenLevel level, BoundingBox box) {
        // cx = 17 is the last interior column against the east wall, and cz = 7 is the centre row.
        int y = UPPER + 1;
        int cx = SIZE_X - 1;
        int cz = SIZE_Z / 2;

        // Mural em lã branca com uma cruz de terracota vermelha.
        fill(level, box, cx, y, cz - 2, cx, y + 4, cz + 2, Blocks.WHITE_WOOL.defaultBlockState());
        // The vertical bar at z = 7 spans y 7 to 11 and the horizontal bar at y = 9 spans z 5 to
        // 9, both on the wool panel. The next loop widens each end; for example head {2, -1} adds
        // y 11, z 6 and y 8, z 9.
        for (int d = -2; d <= 2; d++) {
            set(level, box, cx, y + 2 + d, cz, Blocks.RED_TERRACOTTA.defaultBlockState());
            set(level, box, cx, y + 2, cz + d, Blocks.RED_TERRACOTTA.defaultBlockState());
        }
        // Pontas alargadas da cruz.
        for (int[] head : new int[][]{{2, -1}, {2, 1}, {-2, -1}, {-2, 1}}) {
            set(level, box, cx, y + 2 + head[0], cz + head[1],
                    Blocks.RED_TERRACOTTA.defaultBlockState());
            set(level, box, cx, y + 2 + head[1], cz + head[0],
                    Blocks.RED_TERRACOTTA.defaultBlockState());
        }

        // Tapete azul e atril com Os Lusíadas diante do mural.
        fill(level, box, cx - 4, y, cz - 1, cx - 1, y, cz + 1, Blocks.BLUE_CARPET.defaultBlockState());
        // The lectern stands at x 15, z 7, in the centre row of the blue carpet, and uses the same
        // direct setBlock and block-entity steps as the study.
        BlockPos atril = at(cx - 2, y, cz);
        if (box.isInside(atril)) {
            level.setBlock(atril,
                    Blocks.LECTERN.defaultBlockState()
                            .setValue(LecternBlock.FACING, Direction.WEST)
                            .setValue(LecternBlock.HAS_BOOK, true),
                    Block.UPDATE_CLIENTS);
            if (level.getBlockEntity(atril) instanceof LecternBlockEntity lectern) {
                lectern.setBook(new ItemStack(ModItems.OS_LUSIADAS.get()));
            }
        }

        // Castiçais com três velas.
        for (int z : new int[]{5, SIZE_Z - 5}) {
            set(level, box, cx - 2, y, z, Blocks.ANDESITE_WALL.defaultBlockState());
            set(level, box, cx - 2, y + 1, z, Blocks.CANDLE.defaultBlockState()
                    .setValue(BlockStateProperties.CANDLES, 3)
                    .setValue(BlockStateProperties.LIT, true));
        }

        // Aparador ao fundo com mapa, bússola e vaso.
        fill(level, box, cx - 3, y, SIZE_Z - 2, cx - 1, y, SIZE_Z - 2,
                Blocks.SPRUCE_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.TOP));
        // The frames go on the two end slabs, x 14 and x 16; the pot stands between them at x 15.
        frame(level, box, cx - 3, y + 1, SIZE_Z - 2, Direction.UP, new ItemStack(Items.MAP));
        frame(level, box, cx - 1, y + 1, SIZE_Z - 2, Direction.UP, new ItemStack(Items.COMPASS));
        set(level, box, cx - 2, y + 1, SIZE_Z - 2, Blocks.DECORATED_POT.defaultBlockState());

        // Estantes laterais.
        fill(level, box, cx - 4, y, 1, cx, y + 3, 1, Blocks.BOOKSHELF.defaultBlockState());
        // The north shelf row spans x 13 to 17 at z = 1, while the south side gets only a single
        // column at x = 13, z = 13.
        fill(level, box, cx - 4, y, SIZE_Z - 1, cx - 4, y + 3, SIZE_Z - 1, Blocks.BOOKSHELF.defaultBlockState());

        // Placa com a inscrição de Camões.
        sign(level, box, cx - 3, y + 1, 2, Direction.SOUTH,
                "sign.huntik.archive.camoes.1", "sign.huntik.archive.camoes.2",
                "sign.huntik.archive.camoes.3", "sign.huntik.archive.camoes.4");

        // Lanternas suspensas.
        for (int z : new int[]{4, SIZE_Z - 4}) {
            // Puts the two lanterns at x 15, z 4 and z 10.
            hang(level, box, cx - 2, z);
        }
    }

    /**
     * Puts a chain at EAVE - 1 = 11, directly under the ceiling at EAVE, with a hanging lantern at
     * 10 below it; each block is clipped to the chunk box separately by set.
     */
    private void hang(WorldGenLevel level, BoundingBox box, int x, int z) {
        set(level, box, x, EAVE - 1, z, Blocks.CHAIN.defaultBlockState().setValue(ChainBlock.AXIS, Direction.Axis.Y));
        set(level, box, x, EAVE - 2, z, Blocks.LANTERN.defaultBlockState()
                .setValue(LanternBlock.HANGING, true));
    }

    /**
     * Item frames are entities rather than blocks, so they are added here instead of through set;
     * the chunk-box check means each frame is added only while processing the chunk that holds its
     * position.
     */
    private void frame(WorldGenLevel level, BoundingBox box, int x, int y, int z,
                       Direction facing, ItemStack item) {
        BlockPos pos = at(x, y, z);
        if (!box.isInside(pos)) {
            return;
        }
        // The frame is created on the level returned by getLevel(), at pos with the given facing;
        // with facing UP it lies flat on the block below.
        ItemFrame frame = new ItemFrame(level.getLevel(), pos, facing);
        frame.setItem(item, false);
        level.addFreshEntity(frame);
    }

    private void sign(WorldGenLevel level, BoundingBox box, int x, int y, int z,
                      Direction facing, String l1, String l2, String l3, String l4) {
        BlockPos pos = at(x, y, z);
        if (!box.isInside(pos)) {
            return;
        }
        // A wall sign rests on the block opposite its FACING; for example the name sign facing
        // NORTH at z = -1 rests on the entrance frame at z = 0.
        level.setBlock(pos,
                Blocks.DARK_OAK_WALL_SIGN.defaultBlockState().setValue(WallSignBlock.FACING, facing),
                Block.UPDATE_CLIENTS);
        if (level.getBlockEntity(pos) instanceof SignBlockEntity sign) {
            SignText text = new SignText();
            String[] lines = {l1, l2, l3, l4};
            for (int i = 0; i < 4; i++) {
                // setMessage returns a new SignText, so the result is reassigned on each pass. An
                // empty string becomes an empty line and any other string becomes a translatable
                // key.
                text = text.setMessage(i,
                        lines[i].isEmpty() ? Component.empty() : Component.translatable(lines[i]));
            }
            // The finished text goes to WorldgenSigns.write instead of being set on the block
            // entity here.
            WorldgenSigns.write(level, pos, text);
        }
    }
}
