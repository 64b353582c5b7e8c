package com.jalmerel.world.structure;

import com.jalmerel.registry.ModWorldgen;
import com.jalmerel.titan.behemoth.AmazonTrial;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.RotationSegment;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/**
 * The Amazon village: four huts around a log-walled arena and a stone temple
 * on its north side. Built directly with block placement, so it needs no NBT
 * template.
 */
public final class AmazonVillagePiece extends StructurePiece {
    // Local extents around the origin.
    public static final int MIN_X = -22, MAX_X = 22, MIN_Z = -30, MAX_Z = 20;
    public static final int ARENA_R = 12;
    /** Local position of the trial altar. */
    public static final BlockPos ALTAR = new BlockPos(0, 6, -23);

    private final BlockPos origin;

    public AmazonVillagePiece(BlockPos origin) {
        // The box spans origin-4 to origin+26 vertically, enough for the dirt layers at y=-3..-1
        // and the cleared air above.
        super(ModWorldgen.AMAZON_VILLAGE_PIECE.get(), 0, new BoundingBox(
                origin.getX() + MIN_X, origin.getY() - 4, origin.getZ() + MIN_Z,
                origin.getX() + MAX_X, origin.getY() + 26, origin.getZ() + MAX_Z));
        this.origin = origin;
    }

    public AmazonVillagePiece(StructurePieceSerializationContext ctx, CompoundTag tag) {
        super(ModWorldgen.AMAZON_VILLAGE_PIECE.get(), tag);
        // A missing or unreadable tag falls back to the world origin rather than failing to load.
        this.origin = NbtUtils.readBlockPos(tag, "Origin").orElse(BlockPos.ZERO);
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext ctx, CompoundTag tag) {
        tag.put("Origin", NbtUtils.writeBlockPos(origin));
    }

    private void set(WorldGenLevel level, BoundingBox box, int x, int y, int z, BlockState state) {
        BlockPos p = origin.offset(x, y, z);
        // Blocks outside the box handed to this pass are skipped, so each chunk's pass writes only
        // its own slice and no pass writes into chunks it does not own.
        if (box.isInside(p)) level.setBlock(p, state, Block.UPDATE_CLIENTS);
    }

    /** Deterministic per-column hash (varies material patterns). */
    private int hash(int x, int z) {
        // Mixes the origin with both column coordinates, so the same village always gets the same
        // pattern and two villages at different origins get different ones.
        long a = origin.asLong() ^ (x * 7146057691288625177L) ^ (z * 2232777461L);
        a = (a ^ (a >>> 31)) * -4658895280553007687L;
        // Masking off the sign bit keeps the result non-negative, so callers can use "% n"
        // directly and get 0..n-1.
        return (int) ((a ^ (a >>> 29)) & 0x7fffffff);
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                            RandomSource random, BoundingBox box, ChunkPos chunkPos, BlockPos pivot) {
        BlockState air = Blocks.AIR.defaultBlockState();

        // 1) Terrain pass: fill three blocks of dirt below, grass on top, clear the air above.
        for (int x = MIN_X; x <= MAX_X; x++) {
            for (int z = MIN_Z; z <= MAX_Z; z++) {
                for (int y = -3; y < 0; y++) set(level, box, x, y, z, Blocks.DIRT.defaultBlockState());
                set(level, box, x, 0, z, hash(x, z) % 7 == 0
                        ? Blocks.COARSE_DIRT.defaultBlockState() : Blocks.GRASS_BLOCK.defaultBlockState());
                // Clearing up to y=26 matches the top of the bounding box (origin Y + 26), so
                // nothing is cleared outside the piece.
                for (int y = 1; y <= 26; y++) set(level, box, x, y, z, air);
            }
        }

        // 2) The arena: packed-mud courtyard with a granite altar dais, ringed
        //    by a stockade of jungle logs with torches along it.
        arena(level, box);

        // 3) The temple to the north.
        temple(level, box);

        // 4) Four huts around the ring.
        int[][] huts = { {-17, -6, 1}, {17, -6, -1}, {-16, 10, 1}, {16, 10, -1} };
        for (int[] h : huts) hut(level, box, h[0], h[1], h[2]);

        // 5) Totem poles flanking both arena gates.
        for (int tx : new int[]{-4, 4}) {
            totem(level, box, tx, 15, Direction.SOUTH);
            totem(level, box, tx, -15, Direction.NORTH);
        }

        // 6) Firelight around the village.
        for (int[] f : new int[][]{{-9, 17}, {9, 17}, {-19, 2}, {19, 2}}) {
            set(level, box, f[0], 1, f[1], Blocks.CAMPFIRE.defaultBlockState().setValue(CampfireBlock.LIT, true));
        }
        // A sign at the south gate.
        sign(level, box, 2, 1, 16, Direction.SOUTH, "sign.huntik.amazon.trial");

        // 7) Hand off to the trial on the server thread, once, from the piece
        //    pass that covers the block above the origin.
        BlockPos boss = origin.above();
        // Each chunk runs its own pass with a different box, and only the one containing the block
        // above the origin sees this as true, so the trial is queued once per village.
        if (box.isInside(boss)) {
            BlockPos altar = origin.offset(ALTAR).above();
            ServerLevel sl = level.getLevel();
            // The trial is deferred to the server thread instead of being created during
            // generation.
            sl.getServer().execute(() -> AmazonTrial.create(sl, boss, altar));
        }
    }

    private void arena(WorldGenLevel level, BoundingBox box) {
        // Ground rings.
        for (int x = -ARENA_R - 2; x <= ARENA_R + 2; x++) {
            for (int z = -ARENA_R - 2; z <= ARENA_R + 2; z++) {
                double d = Math.hypot(x, z);
                // The +0.4 tolerance makes the disc look round on the block grid; stockade logs
                // fill the band from about 12.4 to 13.4 blocks out.
                if (d <= ARENA_R + 0.4) {
                    BlockState s;
                    if (d <= 1.6) s = Blocks.POLISHED_GRANITE.defaultBlockState();           // altar dais
                    else if (d >= 5.6 && d < 6.5) s = Blocks.MUD_BRICKS.defaultBlockState(); // walkway
                    else s = (hash(x, z + 9) % 3 == 0) ? Blocks.COARSE_DIRT.defaultBlockState()
                            : Blocks.PACKED_MUD.defaultBlockState();
                    set(level, box, x, 0, z, s);
                } else if (d <= ARENA_R + 1.4) {
                    // Stockade ring of logs (gaps where |x| <= 2, the north and south gates).
                    if (Math.abs(x) > 2) {
                        // Log height is 3, or 4 on about a third of columns; the optional torch
                        // sits at h+1, on top of the log.
                        int h = 3 + (hash(x, z) % 3 == 0 ? 1 : 0);
                        for (int y = 1; y <= h; y++) set(level, box, x, y, z, Blocks.STRIPPED_JUNGLE_LOG.defaultBlockState());
                        if (hash(x, z + 77) % 4 == 0) set(level, box, x, h + 1, z, Blocks.TORCH.defaultBlockState());
                    }
                }
            }
        }
        // Lantern posts flanking both gates.
        for (int side : new int[]{-1, 1}) for (int x : new int[]{-3, 3}) {
            // side picks the south (+13) or north (-13) gate row, and x is the offset of ±3, just
            // outside the gate gap of |x|<=2.
            int z = side * (ARENA_R + 1);
            for (int y = 1; y <= 5; y++) set(level, box, x, y, z, Blocks.JUNGLE_LOG.defaultBlockState());
            set(level, box, x, 6, z, Blocks.LANTERN.defaultBlockState());
        }
    }

    private void temple(WorldGenLevel level, BoundingBox box) {
        // Stepped stone-brick mound, one to five blocks high.
        int x0 = -6, x1 = 6, z0 = -28, z1 = -17;
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            // Depth is the distance to the nearest edge plus one, capped at 5, so the rim is 1
            // high and the core is 5; e.g. x=-4, z=-26 gives min(2,10,2,9)+1 = 3.
            int depth = Math.min(5, Math.min(Math.min(x - x0, x1 - x), Math.min(z - z0, z1 - z)) + 1);
            for (int y = 1; y <= depth; y++) {
                // Seeding with x*7+y gives each height its own roll, so stacked blocks in one
                // column can differ.
                int roll = hash(x * 7 + y, z) % 5;
                BlockState s = roll == 0 ? Blocks.MOSSY_STONE_BRICKS.defaultBlockState()
                        : roll == 1 ? Blocks.CRACKED_STONE_BRICKS.defaultBlockState()
                        : Blocks.STONE_BRICKS.defaultBlockState();
                set(level, box, x, y, z, s);
            }
            // Picks out the ring where the mound first reaches full height, four blocks in from
            // each edge, and marks it in chiseled brick.
            if (depth == 5 && (x == x0 + 4 || x == x1 - 4 || z == z0 + 4 || z == z1 - 4)) {
                set(level, box, x, 5, z, Blocks.CHISELED_STONE_BRICKS.defaultBlockState());
            }
        }
        // Steps up the south face.
        for (int s = 0; s <= 4; s++) for (int x = -1; x <= 1; x++) {
            set(level, box, x, 1 + s, z1 - s,
                    Blocks.STONE_BRICK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.NORTH));
        }
        // The altar: chiseled centre with emerald corners.
        int ay = ALTAR.getY(), az = ALTAR.getZ();
        set(level, box, 0, ay, az, Blocks.CHISELED_STONE_BRICKS.defaultBlockState());
        for (int[] d : new int[][]{{-1, -1}, {1, -1}, {-1, 1}, {1, 1}}) {
            set(level, box, d[0], ay, az + d[1], Blocks.EMERALD_BLOCK.defaultBlockState());
        }
        // Four mossy-wall pillars around the altar, topped with gold and a lantern.
        for (int[] p : new int[][]{{-2, -25}, {2, -25}, {-2, -21}, {2, -21}}) {
            int px = p[0], pz = p[1];
            set(level, box, px, 6, pz, Blocks.MOSSY_STONE_BRICK_WALL.defaultBlockState());
            set(level, box, px, 7, pz, Blocks.MOSSY_STONE_BRICK_WALL.defaultBlockState());
            set(level, box, px, 8, pz, Blocks.GOLD_BLOCK.defaultBlockState());
            set(level, box, px, 9, pz, Blocks.LANTERN.defaultBlockState());
        }

        // Placed at y=6, one block above the mound top, beside the altar at x=0.
        sign(level, box, 2, 6, -23, Direction.SOUTH, "sign.huntik.amazon.ring");

        // Vines along the north foot of the temple.
        for (int x = x0; x <= x1; x++) if (hash(x, 5) % 3 == 0)
            set(level, box, x, 1, z0 - 1, Blocks.VINE.defaultBlockState().setValue(BlockStateProperties.SOUTH, true));
    }

    private void hut(WorldGenLevel level, BoundingBox box, int hx, int hz, int openSide) {
        // openSide: which way the doorway faces (+1 east, -1 west).
        for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) {
            double d = Math.hypot(x, z);
            if (d > 3.0) continue;
            // Floor.
            set(level, box, hx + x, 0, hz + z, Blocks.JUNGLE_PLANKS.defaultBlockState());
            // Walls (except the doorway facing openSide).
            if (d > 2.1) {
                // Only the wall block at z=0 on the openSide edge (x=±3) is a doorway, so with
                // openSide=+1 the door faces east.
                boolean door = (x * openSide) >= 2 && Math.abs(z) <= 0;
                for (int y = 1; y <= 3; y++) {
                    // Doorway blocks skip the two lower layers but keep the top one as a lintel.
                    if (door && y <= 2) continue;
                    set(level, box, hx + x, y, hz + z, y == 1 ? Blocks.MUD_BRICKS.defaultBlockState()
                            : Blocks.JUNGLE_PLANKS.defaultBlockState());
                }
            }
            // Conical thatch roof: ring at r<=3, tapering.
            if (d <= 3.0) set(level, box, hx + x, 4, hz + z, Blocks.HAY_BLOCK.defaultBlockState());
            // Roof radii shrink from 3.0 to 1.8 to 0.5, so the top layer is the single centre
            // column.
            if (d <= 1.8) set(level, box, hx + x, 5, hz + z, Blocks.HAY_BLOCK.defaultBlockState());
            if (d <= 0.5) set(level, box, hx + x, 6, hz + z, Blocks.HAY_BLOCK.defaultBlockState());
        }
        // Furnishings.
        set(level, box, hx - openSide, 1, hz - 1, Blocks.BARREL.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.UP));
        set(level, box, hx - openSide, 1, hz + 1, Blocks.SMITHING_TABLE.defaultBlockState());
        set(level, box, hx, 3, hz, Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true));
        set(level, box, hx, 1, hz, Blocks.BROWN_CARPET.defaultBlockState());
    }

    private void totem(WorldGenLevel level, BoundingBox box, int tx, int tz, Direction face) {
        for (int y = 1; y <= 4; y++) set(level, box, tx, y, tz, Blocks.JUNGLE_LOG.defaultBlockState());
        set(level, box, tx, 5, tz, Blocks.CARVED_PUMPKIN.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, face));
        set(level, box, tx, 6, tz, Blocks.TORCH.defaultBlockState());
    }

    private void sign(WorldGenLevel level, BoundingBox box, int x, int y, int z, Direction facing, String textKey) {
        BlockPos p = origin.offset(x, y, z);
        // Same box check as set(); the sign is written only by the pass that owns its chunk.
        if (!box.isInside(p)) return;
        level.setBlock(p, Blocks.JUNGLE_SIGN.defaultBlockState()
                .setValue(StandingSignBlock.ROTATION, RotationSegment.convertToSegment(facing)), Block.UPDATE_CLIENTS);
        // The text is written only if a sign block entity actually exists at the position.
        if (level.getBlockEntity(p) instanceof SignBlockEntity sign) {
            SignText text = new SignText();
            for (int i = 0; i < 4; i++) {
                // Each of the four lines uses a translation key with the suffix .1 to .4.
                text = text.setMessage(i, Component.translatable(textKey + "." + (i + 1)));
            }
            com.jalmerel.world.structure.WorldgenSigns.write(level, p, text);
        }
    }
}
