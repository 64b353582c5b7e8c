/*
 * Builds a fixed underground structure, laid out by hand around one origin: a surface court, a
 * stair north and down, a rail tunnel, a false vault with two dressed armour stands, a chamber
 * with two daises, a sealed door and a quartz vault. postProcess runs once per chunk the piece
 * spans, and every write goes through set, sign or stand, which drop positions outside the given
 * box, so each pass fills only its own slice. Rooms are built in an order where later chamber
 * shells overwrite earlier ones, and the following fill calls carve the connecting openings again.
 * The origin is saved to NBT, and hash derives wall heights and ore from it, so every chunk pass
 * and reload gives the same layout.
 */
package com.jalmerel.world.structure;

import com.jalmerel.artifact.solomon.SolomonRaiment;
import com.jalmerel.artifact.solomon.TaoVault;
import com.jalmerel.registry.ModItems;
import com.jalmerel.registry.ModWorldgen;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/**
 * King Solomon's Tao Mines: a sandstone court at the surface, a stair and a mine
 * tunnel leading down to a false vault, the King's and Queen's chamber, and the
 * real vault behind the sealed door.
 *
 * All coordinates are relative to the piece origin; F is the mine floor level.
 */
public final class TaoMinesPiece extends StructurePiece {

    /**
     * F is the floor block layer of every room: chamber() lays its floor at ay - 1, and the rooms
     * use ay = -21 = F + 1, so the literal -21 in postProcess equals F + 1 and -22 equals F.
     */
    public static final int F = -22;
    public static final int GATE = 4;

    // The two daises in the chamber and the yaw each figure faces.
    public static final BlockPos SOLOMON_POS = new BlockPos(-4, F + 2, -55);
    public static final BlockPos SHEBA_POS = new BlockPos(4, F + 2, -55);
    public static final float SOLOMON_YAW = -90.0F;
    public static final float SHEBA_YAW = 90.0F;

    /**
     * Each pair stacks at F + 4 and F + 5 in the chamber's side wall layer (the chamber interior
     * ends at x = ±6, so its wall sits at ±7), on the z = -55 row of the daises.
     */
    public static final BlockPos[] SOLOMON_RUNE = {new BlockPos(-7, F + 4, -55), new BlockPos(-7, F + 5, -55)};
    public static final BlockPos[] SHEBA_RUNE = {new BlockPos(7, F + 4, -55), new BlockPos(7, F + 5, -55)};

    /** The carved stones set into the sealed door's wall. */
    public static final BlockPos[] GLYPHS = {
            new BlockPos(-3, F + 3, -62), new BlockPos(-3, F + 4, -62),
            new BlockPos(3, F + 3, -62), new BlockPos(3, F + 4, -62),
            new BlockPos(0, F + 6, -62)};

    /**
     * The door lies in the z = -62 layer, which is both the chamber's north wall (its az - 1) and
     * the vault's south wall (VAULT_MAX z - 1 plus its shell), so it is the only layer between the
     * two rooms.
     */
    public static final BlockPos DOOR_MIN = new BlockPos(-1, F + 1, -62);
    public static final BlockPos DOOR_MAX = new BlockPos(1, F + 4, -62);
    /**
     * These equal the literal interior passed to chamber() for the King's and Queen's chamber (F +
     * 7 = -15); change both together.
     */
    public static final BlockPos CHAMBER_MIN = new BlockPos(-6, F + 1, -61);
    public static final BlockPos CHAMBER_MAX = new BlockPos(6, F + 7, -49);
    /**
     * Matches the false vault's literal interior (F + 6 = -16).
     */
    public static final BlockPos FALSE_VAULT_MIN = new BlockPos(-5, F + 1, -45);
    public static final BlockPos FALSE_VAULT_MAX = new BlockPos(5, F + 6, -35);
    public static final BlockPos VAULT_MIN = new BlockPos(-4, F + 1, -71);
    public static final BlockPos VAULT_MAX = new BlockPos(4, F + 5, -63);
    /**
     * One block inside the chamber's south end, where the passage opening at z -49 to -48 comes
     * in.
     */
    public static final BlockPos CHAMBER_ENTRY = new BlockPos(0, F + 1, -50);
    /**
     * The gold block at F + 2 = -20, set on top of the chiseled quartz at -21.
     */
    public static final BlockPos RING_PEDESTAL = new BlockPos(0, F + 2, -67);

    private final BlockPos origin;

    public TaoMinesPiece(BlockPos origin) {
        // Worked bounds: x from -9 to +9, y from origin + F - 3 = origin - 25 up to origin + 7, z
        // from -73 to +6; the deepest block placed is the last stair step's shell at -23 and the
        // northmost the vault wall at -72.
        super(ModWorldgen.TAO_MINES_PIECE.get(), 0,
                new BoundingBox(origin.getX() - 9, origin.getY() + F - 3, origin.getZ() - 73,
                        origin.getX() + 9, origin.getY() + 7, origin.getZ() + 6));
        this.origin = origin;
    }

    public TaoMinesPiece(StructurePieceSerializationContext ctx, CompoundTag tag) {
        super(ModWorldgen.TAO_MINES_PIECE.get(), tag);
        // A tag without "Origin" falls back to BlockPos.ZERO.
        this.origin = NbtUtils.readBlockPos(tag, "Origin").orElse(BlockPos.ZERO);
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext ctx, CompoundTag tag) {
        // The key must match the one read in the NBT constructor.
        tag.put("Origin", NbtUtils.writeBlockPos(origin));
    }

    /** Deterministic per-origin noise for the ragged walls and ore veins. */
    private int hash(int a, int b) {
        // Mixes the origin with both inputs, so the same origin and inputs always give the same
        // value across chunk passes and reloads, unlike the random parameter.
        long mixed = origin.asLong() ^ a * 7146057691288625177L ^ b * 2232777461L;
        long scrambled = (mixed ^ mixed >>> 31) * -4658895280553007687L;
        // Masking to 31 bits keeps the result non-negative, so the % uses below stay in range,
        // e.g. hash % 3 is 0, 1 or 2.
        return (int) ((scrambled ^ scrambled >>> 29) & 0x7fffffffL);
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                            RandomSource random, BoundingBox box, ChunkPos chunkPos, BlockPos pivot) {
        BlockState sandStone = Blocks.SANDSTONE.defaultBlockState();
        BlockState cutSandStone = Blocks.CUT_SANDSTONE.defaultBlockState();
        BlockState smoothSandStone = Blocks.SMOOTH_SANDSTONE.defaultBlockState();
        BlockState chiseledSandStone = Blocks.CHISELED_SANDSTONE.defaultBlockState();
        BlockState air = Blocks.AIR.defaultBlockState();

        // --- the surface court: smooth floor inside a ragged cut-sandstone wall ---
        fill(level, box, -4, -1, -4, 4, -1, 4, smoothSandStone);
        // Clears the court up to y = 5 so terrain never stands inside it.
        fill(level, box, -4, 0, -4, 4, 5, 4, air);
        for (int x = -4; x <= 4; x++) {
            for (int z = -4; z <= 4; z++) {
                // Only the ring at |x| = 4 or |z| = 4 gets walls.
                if (Math.abs(x) == 4 || Math.abs(z) == 4) {
                    boolean corner = Math.abs(x) == 4 && Math.abs(z) == 4;
                    // Corners are 5 high and topped with chiseled sandstone; other wall columns
                    // are 2, 3 or 4 high from the hash.
                    int height = corner ? 5 : 2 + hash(x, z) % 3;
                    // leave the opening in the south wall
                    if (z != 4 || Math.abs(x) > 1) {
                        // Skipped for x -1 to 1 on the south row z = 4, leaving a three-wide
                        // opening lined up with the stair's three-wide air.
                        for (int y = 0; y < height; y++) {
                            set(level, box, x, y, z, y == height - 1 && corner ? chiseledSandStone : cutSandStone);
                        }
                    }
                }
            }
        }
        // Hangs on the outside of the south wall at x = 2, which is always at least 2 high, so y =
        // 1 has a block behind it.
        sign(level, box, 2, 1, 5, Direction.SOUTH, "sign.huntik.solomon.gate");

        // --- the stair going down to the north ---
        for (int i = 0; i <= 21; i++) {
            // Each step goes one block north and one down: i = 0 is (z 2, y -1), i = 21 is (z -19,
            // y -22).
            int z = 2 - i;
            int y = -1 - i;
            // Per slice: a sandstone shell 5 wide and 7 high, then a 3 wide, 4 high air passage
            // above the stair block at y.
            fill(level, box, -2, y - 1, z, 2, y + 5, z, sandStone);
            fill(level, box, -1, y + 1, z, 1, y + 4, z, air);
            for (int x = -1; x <= 1; x++) {
                set(level, box, x, y, z,
                        Blocks.SANDSTONE_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.SOUTH));
            }
            // Hangs lanterns at the ceiling (y + 4) on steps 3, 9, 15 and 21.
            if (i % 6 == 3) {
                set(level, box, 0, y + 4, z,
                        Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
            }
        }

        // --- the mine tunnel: rail, gold ore in the walls, timber frames ---
        chamber(level, box, -1, -21, -34, 1, -18, -19,
                Blocks.STONE.defaultBlockState(), Blocks.GRAVEL.defaultBlockState());
        // The tunnel shell covers z = -18 (its bz + 1) with stone, burying that stair step, so
        // this re-carves the headroom and the next lines re-lay the stairs.
        fill(level, box, -1, -20, -18, 1, -17, -18, air);
        for (int x = -1; x <= 1; x++) {
            set(level, box, x, -21, -18,
                    Blocks.SANDSTONE_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.SOUTH));
        }
        // The rail runs down the centre of the tunnel floor along its full length.
        for (int z = -34; z <= -19; z++) {
            set(level, box, 0, -21, z,
                    Blocks.RAIL.defaultBlockState().setValue(BlockStateProperties.RAIL_SHAPE, RailShape.NORTH_SOUTH));
            // x = ±2 is the tunnel's side wall layer (interior x -1 to 1), so ore replaces wall
            // stone.
            for (int x : new int[]{-2, 2}) {
                for (int y = -21; y <= -18; y++) {
                    // A wall block becomes gold ore when its hash is divisible by 9.
                    if (hash(x * 3 + y, z) % 9 == 0) {
                        set(level, box, x, y, z, Blocks.GOLD_ORE.defaultBlockState());
                    }
                }
            }
            // z + 34 is never negative here, so this picks z = -33, -29, -25 and -21: fence posts
            // at the sides, a plank beam at the ceiling and a lantern beneath it.
            if ((z + 34) % 4 == 1) {
                fill(level, box, -1, -21, z, -1, -19, z, Blocks.SPRUCE_FENCE.defaultBlockState());
                fill(level, box, 1, -21, z, 1, -19, z, Blocks.SPRUCE_FENCE.defaultBlockState());
                fill(level, box, -1, -18, z, 1, -18, z, Blocks.SPRUCE_PLANKS.defaultBlockState());
                set(level, box, 0, -19, z,
                        Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
            }
        }

        // --- the false vault, with the King's and Queen's garb in side niches ---
        chamber(level, box, -5, -21, -45, 5, -16, -35, sandStone, smoothSandStone);
        // Full-height chiseled columns in the four interior corners.
        for (int[] corner : new int[][]{{-5, -45}, {5, -45}, {-5, -35}, {5, -35}}) {
            fill(level, box, corner[0], -21, corner[1], corner[0], -16, corner[1], chiseledSandStone);
        }
        // The false vault shell covers z = -34 (its bz + 1), the tunnel's last slice, so it is
        // opened again three wide and four high.
        fill(level, box, -1, -21, -34, 1, -18, -34, air);
        for (int[] post : new int[][]{{-2, -38}, {2, -38}, {-2, -42}, {2, -42}}) {
            set(level, box, post[0], -21, post[1], Blocks.CHISELED_SANDSTONE.defaultBlockState());
            set(level, box, post[0], -20, post[1], Blocks.SMOOTH_SANDSTONE_SLAB.defaultBlockState());
        }
        set(level, box, 3, -21, -44,
                Blocks.CHEST.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH));
        fill(level, box, -4, -21, -36, -3, -21, -36, Blocks.YELLOW_GLAZED_TERRACOTTA.defaultBlockState());
        fill(level, box, 3, -21, -36, 4, -21, -36, Blocks.YELLOW_GLAZED_TERRACOTTA.defaultBlockState());
        sign(level, box, -3, -19, -45, Direction.SOUTH, "sign.huntik.solomon.false_vault");
        // Cuts niches through the side walls at x = ±6; the next two fills close them behind at x
        // = ±7.
        fill(level, box, -6, -21, -41, -6, -19, -39, air);
        fill(level, box, 6, -21, -41, 6, -19, -39, air);
        fill(level, box, -7, -22, -42, -7, -18, -38, sandStone);
        fill(level, box, 7, -22, -42, 7, -18, -38, sandStone);
        // Yaw -90 faces east and 90 faces west, so both stands look into the room from their
        // niches.
        stand(level, box, -6, -21, -40, -90.0F, true);
        stand(level, box, 6, -21, -40, 90.0F, false);
        sign(level, box, -5, -19, -42, Direction.EAST, "sign.huntik.solomon.king_garb");
        sign(level, box, 5, -19, -42, Direction.WEST, "sign.huntik.solomon.queen_garb");
        for (int[] lamp : new int[][]{{-3, -40}, {3, -40}, {0, -37}, {0, -43}}) {
            set(level, box, lamp[0], -16, lamp[1],
                    Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        }

        // --- the passage on to the chamber ---
        chamber(level, box, -1, -21, -48, 1, -18, -46, sandStone, smoothSandStone);
        // The passage shell covers z = -45, the false vault's north interior row, so the way
        // through is carved again.
        fill(level, box, -1, -21, -45, 1, -18, -45, air);

        // --- the true vault: quartz room with the ring pedestal ---
        chamber(level, box, VAULT_MIN.getX(), VAULT_MIN.getY(), VAULT_MIN.getZ(),
                VAULT_MAX.getX(), VAULT_MAX.getY(), VAULT_MAX.getZ(),
                Blocks.SMOOTH_QUARTZ.defaultBlockState(), Blocks.QUARTZ_BRICKS.defaultBlockState());
        fill(level, box, -1, -21, -63, 1, -18, -63, air);
        set(level, box, 0, -21, -67, Blocks.CHISELED_QUARTZ_BLOCK.defaultBlockState());
        set(level, box, 0, -20, -67, Blocks.GOLD_BLOCK.defaultBlockState());
        for (int[] pillar : new int[][]{{-3, -65}, {3, -65}, {-3, -69}, {3, -69}}) {
            fill(level, box, pillar[0], -21, pillar[1], pillar[0], -18, pillar[1],
                    Blocks.QUARTZ_PILLAR.defaultBlockState());
            set(level, box, pillar[0], -17, pillar[1],
                    Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        }
        // Facing south, the sign hangs on the pedestal's gold block at z = -67.
        sign(level, box, 0, -20, -66, Direction.SOUTH, "sign.huntik.solomon.vault");

        // --- the King's and Queen's chamber before the sealed door ---
        chamber(level, box, -6, -21, -61, 6, -15, -49, cutSandStone, smoothSandStone);
        // Re-opens the passage's north end, which this chamber's shell at z = -48 sealed, plus the
        // chamber's own south row.
        fill(level, box, -1, -21, -49, 1, -18, -48, air);
        // Replaces the floor row at z = -55 with gold, the row the two daises sit on.
        for (int x = -5; x <= 5; x++) {
            set(level, box, x, -22, -55, Blocks.GOLD_BLOCK.defaultBlockState());
        }
        // The platforms sit on the floor at F + 1, one below each seat at F + 2.
        dais(level, box, SOLOMON_POS, Blocks.YELLOW_GLAZED_TERRACOTTA.defaultBlockState());
        dais(level, box, SHEBA_POS, Blocks.LIGHT_BLUE_GLAZED_TERRACOTTA.defaultBlockState());
        for (BlockPos rune : SOLOMON_RUNE) {
            set(level, box, rune.getX(), rune.getY(), rune.getZ(), chiseledSandStone);
        }
        for (BlockPos rune : SHEBA_RUNE) {
            set(level, box, rune.getX(), rune.getY(), rune.getZ(), chiseledSandStone);
        }
        // All glyphs lie in the z = -62 wall layer on either side of and above the door.
        for (BlockPos glyph : GLYPHS) {
            set(level, box, glyph.getX(), glyph.getY(), glyph.getZ(), chiseledSandStone);
        }
        sign(level, box, -6, -19, -57, Direction.EAST, "sign.huntik.solomon.king");
        sign(level, box, 6, -19, -57, Direction.WEST, "sign.huntik.solomon.queen");

        // --- the sealed door, framed in gold ---
        fill(level, box, DOOR_MIN.getX(), DOOR_MIN.getY(), DOOR_MIN.getZ(),
                DOOR_MAX.getX(), DOOR_MAX.getY(), DOOR_MAX.getZ(), Blocks.CHISELED_STONE_BRICKS.defaultBlockState());
        set(level, box, 0, -20, -62, Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState());
        set(level, box, 0, -19, -62, Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState());
        // The gold frame stands at x = ±2 next to the three-wide door, with a lintel at -17 over
        // it.
        fill(level, box, -2, -21, -62, -2, -17, -62, Blocks.GOLD_BLOCK.defaultBlockState());
        fill(level, box, 2, -21, -62, 2, -17, -62, Blocks.GOLD_BLOCK.defaultBlockState());
        fill(level, box, -1, -17, -62, 1, -17, -62, Blocks.GOLD_BLOCK.defaultBlockState());
        // Hangs on the chamber side of the gold lintel.
        sign(level, box, 0, -17, -61, Direction.SOUTH, "sign.huntik.solomon.door");
        for (int[] lamp : new int[][]{{-4, -51}, {4, -51}, {-4, -59}, {4, -59}}) {
            set(level, box, lamp[0], -15, lamp[1],
                    Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        }

        // The vault's state is set up on the server thread once the chunk holding the chamber is built.
        if (box.isInside(this.origin.offset(0, -21, -55))) {
            // Queues TaoVault.create onto the server thread instead of running it from this
            // worldgen call; only the pass whose box holds the chamber's centre floor point queues
            // it.
            ServerLevel serverLevel = level.getLevel();
            // Copied into a local so the lambda captures the position rather than the piece.
            BlockPos anchor = this.origin;
            serverLevel.getServer().execute(() -> TaoVault.create(serverLevel, anchor));
        }
    }

    /** A 3x3 sandstone platform under a seat, with a coloured centre and gold corners. */
    private void dais(WorldGenLevel level, BoundingBox box, BlockPos seat, BlockState centre) {
        // The platform is one block below the seat.
        int x = seat.getX();
        int z = seat.getZ();
        int y = seat.getY() - 1;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                set(level, box, x + dx, y, z + dz, Blocks.SMOOTH_SANDSTONE.defaultBlockState());
            }
        }
        set(level, box, x, y, z, centre);
        // Corners go in after the smooth fill and overwrite it; the centre is not a corner, so it
        // stays.
        for (int[] corner : new int[][]{{-1, -1}, {1, -1}, {-1, 1}, {1, 1}}) {
            set(level, box, x + corner[0], y, z + corner[1], Blocks.GOLD_BLOCK.defaultBlockState());
        }
    }

    /** An armour stand dressed as King Solomon or as the Queen of Sheba. */
    private void stand(WorldGenLevel level, BoundingBox box, int x, int y, int z, float yaw, boolean king) {
        // Spawned only by the pass whose box holds this block, not once for every chunk the piece
        // spans.
        BlockPos pos = this.origin.offset(x, y, z);
        if (!box.isInside(pos)) return;
        ArmorStand stand = EntityType.ARMOR_STAND.create(level.getLevel());
        // create can return null, and then no stand is placed.
        if (stand == null) return;
        // Centred on the block in x and z, with the given yaw and no pitch.
        stand.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yaw, 0.0F);
        stand.setShowArms(false);
        if (king) {
            stand.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.SOLOMON_CROWN.get()));
            stand.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.SOLOMON_RAIMENT.get()));
            stand.setItemSlot(EquipmentSlot.LEGS, new ItemStack(ModItems.SOLOMON_ROBES.get()));
            stand.setItemSlot(EquipmentSlot.FEET, new ItemStack(ModItems.SOLOMON_SANDALS.get()));
        } else {
            // The Queen's outfit comes from SolomonRaiment instead of item slots set here.
            SolomonRaiment.dressAsSheba(stand);
        }
        // addFreshEntity adds the stand to the level.
        level.addFreshEntity(stand);
    }

    /**
     * Places a birch wall sign at an origin-relative spot inside box and fills its four lines with
     * translation keys.
     */
    private void sign(WorldGenLevel level, BoundingBox box, int x, int y, int z, Direction facing, String key) {
        BlockPos pos = this.origin.offset(x, y, z);
        if (!box.isInside(pos)) return;
        // Flag 2 sends the change to clients without neighbour updates, as set does.
        level.setBlock(pos, Blocks.BIRCH_WALL_SIGN.defaultBlockState()
                .setValue(WallSignBlock.FACING, facing), 2);
        // Text is written only if a sign block entity is there once the block is placed.
        if (level.getBlockEntity(pos) instanceof SignBlockEntity) {
            SignText text = new SignText();
            for (int i = 0; i < 4; i++) {
                // Lines use key.1 to key.4, e.g. "sign.huntik.solomon.gate" gives
                // "sign.huntik.solomon.gate.1" up to ".4".
                text = text.setMessage(i, Component.translatable(key + "." + (i + 1)));
            }
            WorldgenSigns.write(level, pos, text);
        }
    }

    /**
     * Converts origin-relative coordinates to world ones and writes only inside box; every block
     * placed in postProcess goes through here.
     */
    private void set(WorldGenLevel level, BoundingBox box, int x, int y, int z, BlockState state) {
        BlockPos pos = this.origin.offset(x, y, z);
        if (box.isInside(pos)) {
            level.setBlock(pos, state, 2);
        }
    }

    /**
     * Fills an inclusive box with the corners in either order; e.g. (-4, -1, -4) to (4, -1, 4)
     * covers 9 × 1 × 9 = 81 blocks.
     */
    private void fill(WorldGenLevel level, BoundingBox box, int ax, int ay, int az, int bx, int by, int bz, BlockState state) {
        for (int x = Math.min(ax, bx); x <= Math.max(ax, bx); x++) {
            for (int y = Math.min(ay, by); y <= Math.max(ay, by); y++) {
                for (int z = Math.min(az, bz); z <= Math.max(az, bz); z++) {
                    set(level, box, x, y, z, state);
                }
            }
        }
    }

    /** A room: sealed walls and floor around a carved interior. */
    private void chamber(WorldGenLevel level, BoundingBox box, int ax, int ay, int az, int bx, int by, int bz,
                         BlockState walls, BlockState floor) {
        // The wall block fills a shell one block thick around the interior first.
        fill(level, box, ax - 1, ay - 1, az - 1, bx + 1, by + 1, bz + 1, walls);
        // Carves the interior, leaving walls only on the shell.
        fill(level, box, ax, ay, az, bx, by, bz, Blocks.AIR.defaultBlockState());
        // Overwrites the bottom wall layer beneath the interior with the floor block, so the rim
        // of that layer stays wall.
        fill(level, box, ax, ay - 1, az, bx, ay - 1, bz, floor);
    }
}
