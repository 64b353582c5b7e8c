/*
 * Builds a basalt headland structure in a sea-aligned frame: u runs across the headland, positive
 * toward the clockwise side of the sea direction, and v runs from the origin out to sea. at() maps
 * that frame to world x/z, and postProcess maps world columns back to it. postProcess first shapes
 * every column in the chunk's slice through column(), which takes land, height and materials from
 * halfWidth, top and the seeded hash. It then lays the authored features on top and, in one chunk,
 * schedules the titan. Features go through set, sign and frame, which drop blocks outside the
 * chunk box, and they take heights from top() instead of reading the world, so slices built in
 * different chunks line up.
 */
package com.jalmerel.world.structure;

import com.jalmerel.registry.ModWorldgen;
import com.jalmerel.titan.adamastor.CapeOfStorms;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.LightningRodBlock;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.RotationSegment;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/**
 * The Cape of Storms: a dark basalt headland reaching out to sea, carrying a padrao, a camp,
 * footprints, ruins, a bridge over a channel and a storm shrine at its crown, where the titan
 * is spawned.
 *
 * <p>Everything is a pure function of the piece seed and world coordinates, so each chunk builds its
 * own slice and they agree at chunk borders with no shared mutable state.
 */
public final class CapeOfStormsPiece extends StructurePiece {
    /** Local-v coordinate of the shrine, on the centre axis. */
    public static final int SHRINE_V = 46;
    /** Local-v of the titan's spawn point, on the centre axis. */
    public static final int SPAWN_V = 69;

    /** Half-width (in u) of the ramp. */
    private static final int RAMP_U = 5;
    /**
     * Last row of the ramp; onRamp covers the fourteen rows v = 52..65, ending four rows short of
     * the spawn point at v = 69.
     */
    private static final int RAMP_END = SPAWN_V - 4;
    /**
     * Landward limit of the piece; onLand begins at MIN_V + 2 = -8, and column() blends land into
     * the existing sea floor across v = -10..0.
     */
    private static final int MIN_V = -10;
    /**
     * Seaward limit, one row past the spawn point, so the spawn column still gets its water band.
     */
    private static final int MAX_V = SPAWN_V + 1;
    /**
     * Half-width of the bounding box; it exceeds the widest flank (12 plus at most 1.9 of wobble),
     * leaving room for open water and spires on both sides.
     */
    private static final int HALF_U = 19;

    /**
     * Local (u = 0, v = 0) point that every layout coordinate is measured from.
     */
    private final BlockPos origin;
    /**
     * Direction of increasing v; its clockwise neighbour is the direction of increasing u.
     */
    private final Direction sea;
    /**
     * Reference height for all terrain and feature heights.
     */
    private final int seaLevel;
    /**
     * Per-piece hash seed, derived from origin alone so it never needs to be saved.
     */
    private final long seed;

    /**
     * The bounding box is computed statically from the same arguments before any field is
     * assigned, because super() must run first.
     */
    public CapeOfStormsPiece(BlockPos origin, Direction sea, int seaLevel) {
        super(ModWorldgen.CAPE_OF_STORMS_PIECE.get(), 0, box(origin, sea, seaLevel));
        this.origin = origin;
        this.sea = sea;
        this.seaLevel = seaLevel;
        // Both constructors use this identical formula, so a piece reloaded from NBT produces
        // exactly the same hash values and therefore the same blocks.
        this.seed = origin.asLong() * -7046029254386353131L;
    }

    /**
     * Rebuilds a saved piece; the superclass restores the bounding box from the tag, and a missing
     * Origin falls back to BlockPos.ZERO.
     */
    public CapeOfStormsPiece(StructurePieceSerializationContext context, CompoundTag tag) {
        super(ModWorldgen.CAPE_OF_STORMS_PIECE.get(), tag);
        this.origin = NbtUtils.readBlockPos(tag, "Origin").orElse(BlockPos.ZERO);
        // Inverse of get2DDataValue in addAdditionalSaveData.
        this.sea = Direction.from2DDataValue(tag.getInt("Sea"));
        this.seaLevel = tag.getInt("SeaLevel");
        this.seed = origin.asLong() * -7046029254386353131L;
    }

    /**
     * Writes exactly the three values the NBT constructor reads back; the seed is left out because
     * it is recomputed from Origin.
     */
    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.put("Origin", NbtUtils.writeBlockPos(origin));
        tag.putInt("Sea", sea.get2DDataValue());
        tag.putInt("SeaLevel", seaLevel);
    }

    /**
     * Takes the min and max over the four layout corners, so the box is correct for any sea
     * direction. Example: with sea SOUTH and right WEST, x = ox - u gives ox-19..ox+19 and z = oz
     * + v gives oz-10..oz+70.
     */
    private static BoundingBox box(BlockPos pos, Direction sea, int seaLevel) {
        Direction right = sea.getClockWise();
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (int v : new int[]{MIN_V, MAX_V}) {
            for (int u : new int[]{-HALF_U, HALF_U}) {
                int x = pos.getX() + sea.getStepX() * v + right.getStepX() * u;
                int z = pos.getZ() + sea.getStepZ() * v + right.getStepZ() * u;
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minZ = Math.min(minZ, z);
                maxZ = Math.max(maxZ, z);
            }
        }
        // The vertical span of seaLevel-14..seaLevel+32 encloses column()'s y range of
        // seaLevel-10..seaLevel+30 and every feature height.
        return new BoundingBox(minX, seaLevel - 14, minZ, maxX, seaLevel + 32, maxZ);
    }

    /**
     * Layout-to-world mapping: x/z = origin + v·sea + u·right, with y passed through unchanged.
     * Example: with sea NORTH and right EAST, x = ox + u and z = oz - v.
     */
    private BlockPos at(int u, int y, int v) {
        Direction right = sea.getClockWise();
        return new BlockPos(origin.getX() + sea.getStepX() * v + right.getStepX() * u,
                y,
                origin.getZ() + sea.getStepZ() * v + right.getStepZ() * u);
    }

    /**
     * dv takes priority: any positive dv faces the sea and any negative dv faces land. With dv = 0
     * a positive du faces right; otherwise the result is counter-clockwise, including for dir(0,
     * 0).
     */
    private Direction dir(int du, int dv) {
        if (dv > 0) return sea;
        if (dv < 0) return sea.getOpposite();
        return du > 0 ? sea.getClockWise() : sea.getCounterClockWise();
    }

    /**
     * Drops any block outside the given chunk box, which lets each chunk run the full feature code
     * and write only its own part. Flag 2 sends the change to clients without neighbour updates.
     */
    private void set(WorldGenLevel level, BoundingBox box, int u, int y, int v, BlockState state) {
        BlockPos pos = at(u, y, v);
        if (box.isInside(pos)) {
            level.setBlock(pos, state, 2);
        }
    }

    // ─── Seeded hash ────────────────────────────────────────────────────────────
    private int hash(int x, int z) {
        // Depends only on seed, x and z. Callers add fixed offsets to the inputs (+777, +300 and
        // so on) to draw separate streams from the same column.
        long h = seed ^ (x * 7146057691288625177L) ^ (z * 2232777461L);
        h = (h ^ (h >>> 31)) * -4658895280553007687L;
        h = h ^ (h >>> 29);
        // The mask keeps the result non-negative, so every "% n" taken by callers lands in 0..n-1.
        return (int) (h & 0x7FFFFFFFL);
    }

    /**
     * Returns a value in 0.00..6.27, roughly one full sine period; each index i gives an
     * independent phase for this piece.
     */
    private double phase(int i) {
        return (hash(i, 99) % 628) / 100.0;
    }

    // ─── Headland geometry ──────────────────────────────────────────────────────
    /** Half-width of the headland at a given {@code v} on one flank; each flank has its own wobble. */
    private double halfWidth(int v, int side) {
        // Width tapers linearly from the shore to the shrine: v <= 0 gives 12, v = 20 gives 10, v
        // = 46 gives 7.4. Beyond the shrine the term is zero.
        double dome = v <= SHRINE_V ? 12.0 - Math.max(0, v) * 0.10 : 0.0;
        // A radius-9 circle around the shrine, non-zero for v = 37..55, giving 9 at v = 46; it
        // rounds off the headland's tip.
        double arc = Math.sqrt(Math.max(0.0, 81.0 - (v - SHRINE_V) * (v - SHRINE_V)));
        double width = Math.max(dome, arc);
        // -1 as the off-land sentinel, so that |u| <= hw fails even for u = 0.
        if (width <= 0) return -1;
        // The left flank uses phases 1 and 2 and the right flank uses phases 4 and 5, so the two
        // coastlines wobble independently, by at most ±1.9 blocks.
        double wobble = side < 0 ? 0 : 3;
        return width + 1.3 * Math.sin(v * 0.42 + phase(1 + (int) wobble))
                + 0.6 * Math.sin(v * 1.17 + phase(2 + (int) wobble));
    }

    /**
     * An 11-wide strip (|u| <= 5) covering rows v = 52..65.
     */
    private boolean onRamp(int u, int v) {
        return Math.abs(u) <= RAMP_U && v > RAMP_END - 14 && v <= RAMP_END;
    }

    /**
     * The ramp is tested first because it runs past the v > 56 cutoff, where halfWidth is already
     * negative.
     */
    private boolean onLand(int u, int v) {
        if (onRamp(u, v)) return true;
        if (v < MIN_V + 2 || v > SHRINE_V + 10) return false;
        double hw = halfWidth(v, u < 0 ? -1 : 1);
        return Math.abs(u) <= hw;
    }

    /** The headland's surface height at a column. */
    private int top(int u, int v) {
        // The shrine deck is level; the ramp steps down toward the sea.
        if (Math.hypot(u, v - SHRINE_V) <= 6.5) return seaLevel + 6;
        // The ramp drops one block every two rows: v = 52..53 give t = 0 (seaLevel+6), and v =
        // 64..65 give t = 6 (seaLevel).
        if (onRamp(u, v)) {
            int t = Math.floorDiv(v - (RAMP_END - 14), 2);
            return seaLevel + 6 - t;
        }
        // The crest rises from seaLevel+3 at v <= 0 to seaLevel+6 at v = 46 (46·0.07 = 3.22,
        // truncated to 3), so it meets the shrine deck.
        int slope = seaLevel + 3 + (int) (Mth.clamp(v, 0, SHRINE_V) * 0.07);
        double edge = halfWidth(v, u < 0 ? -1 : 1) - Math.abs(u);
        // Columns within one block of the flank drop two below the crest, and some within 2.5
        // blocks drop one, so the edge reads as a broken lip.
        if (edge < 1.0) return slope - 2;
        if (edge < 2.5 && hash(u, v) % 3 == 0) return slope - 1;
        return slope;
    }

    /**
     * Rows v = 19..21, which split the headland between the camp and the shrine.
     */
    private boolean channel(int v) {
        return v >= SHRINE_V - 27 && v <= SHRINE_V - 25;
    }

    /**
     * Distance inside the flank: positive on land, negative over water. Callers use it as a
     * margin, e.g. >= 2.5 keeps footprints off the edge.
     */
    private double inset(int u, int v) {
        double hw = halfWidth(v, u < 0 ? -1 : 1);
        return hw - Math.abs(u);
    }

    // ─── Material palette ───────────────────────────────────────────────────────
    private BlockState rock(int u, int y, int v) {
        // Mixing y into the hash input lets the material vary down each column. Below sea level 1
        // in 3 blocks is tuff; above it the split is 1/5 basalt, 1/5 smooth basalt, 1/5 deepslate
        // and 2/5 blackstone.
        int h = hash(u * 31 + y, v);
        if (y < seaLevel) {
            return h % 3 == 0 ? Blocks.TUFF.defaultBlockState() : Blocks.DEEPSLATE.defaultBlockState();
        }
        return switch (h % 5) {
            case 0 -> Blocks.BASALT.defaultBlockState();
            case 1 -> Blocks.SMOOTH_BASALT.defaultBlockState();
            case 2 -> Blocks.DEEPSLATE.defaultBlockState();
            default -> Blocks.BLACKSTONE.defaultBlockState();
        };
    }

    private BlockState surface(int u, int v) {
        // Out of 20 buckets: 7 smooth basalt, 5 blackstone, 3 tuff, 2 cobbled deepslate, 2 basalt
        // and 1 moss.
        int h = hash(u, v * 7 + 3) % 20;
        if (h < 7) return Blocks.SMOOTH_BASALT.defaultBlockState();
        if (h < 12) return Blocks.BLACKSTONE.defaultBlockState();
        if (h < 15) return Blocks.TUFF.defaultBlockState();
        if (h < 17) return Blocks.COBBLED_DEEPSLATE.defaultBlockState();
        if (h < 19) return Blocks.BASALT.defaultBlockState();
        return Blocks.MOSS_BLOCK.defaultBlockState();
    }

    /**
     * Picks 1/4 cracked, 1/4 mossy and 1/2 plain; callers shift the arguments to get a different
     * pattern from the same cells.
     */
    private BlockState ruinBrick(int u, int v) {
        return switch (hash(u, v + 777) % 4) {
            case 0 -> Blocks.CRACKED_STONE_BRICKS.defaultBlockState();
            case 1 -> Blocks.MOSSY_STONE_BRICKS.defaultBlockState();
            default -> Blocks.STONE_BRICKS.defaultBlockState();
        };
    }

    // ─── Build ──────────────────────────────────────────────────────────────────
    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                            RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos below) {
        // Clamps the loop to the overlap of this chunk and the piece, so each chunk shapes only
        // its own columns; with no overlap the loops run zero times.
        BoundingBox boundingBox = this.getBoundingBox();
        int minX = Math.max(chunkBox.minX(), boundingBox.minX());
        int maxX = Math.min(chunkBox.maxX(), boundingBox.maxX());
        int minZ = Math.max(chunkBox.minZ(), boundingBox.minZ());
        int maxZ = Math.min(chunkBox.maxZ(), boundingBox.maxZ());
        Direction right = sea.getClockWise();
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                int dx = x - origin.getX();
                int dz = z - origin.getZ();
                // Dot products with the unit sea and right steps invert at(), giving this column's
                // layout coordinates.
                int v = dx * sea.getStepX() + dz * sea.getStepZ();
                int u = dx * right.getStepX() + dz * right.getStepZ();
                column(level, chunkBox, x, z, u, v);
            }
        }

        // Authored builds on top of the terrain.
        padrao(level, chunkBox, RAMP_U, 2);
        // Features run only after all the columns in the slice are shaped, so they overwrite
        // terrain, and a later call wins where two touch.
        camp(level, chunkBox);
        // Three footprints along the headland.
        for (int[] pt : new int[][]{{3, 36}, {-2, 28}, {2, 13}}) {
            // Each footprint is centred on one of these (u, v) pairs, with its toes toward lower
            // v.
            footprint(level, chunkBox, pt[0], pt[1]);
        }
        ruins(level, chunkBox);
        bridge(level, chunkBox);
        shrine(level, chunkBox);
        debris(level, chunkBox);

        // Only the chunk holding the shrine centre spawns the titan, on the server thread.
        BlockPos stormPos = at(0, seaLevel + 8, SHRINE_V);
        // Only the chunk whose box contains the shrine centre column passes this test; the storm
        // point is two blocks above the deck, and the spawn point is at sea level at v = 69.
        if (chunkBox.isInside(at(0, seaLevel + 6, SHRINE_V))) {
            BlockPos spawnPos = at(0, seaLevel, SPAWN_V);
            ServerLevel serverLevel = level.getLevel();
            // execute queues creation on the server's main thread instead of running it inside
            // generation.
            serverLevel.getServer().execute(() -> CapeOfStorms.create(serverLevel, stormPos, spawnPos));
        }
    }

    /** One column of the headland: land, channel, or open water. */
    private void column(WorldGenLevel level, BoundingBox box, int x, int z, int u, int v) {
        // One mutable position is reused for the whole column, with only y changing.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, 0, z);
        BlockState water = Blocks.WATER.defaultBlockState();
        BlockState air = Blocks.AIR.defaultBlockState();
        // Land covers the ramp and the headland between its flanks; any other column falls through
        // to the open-water branch.
        if (onLand(u, v)) {
            int top = top(u, v);
            // For v < 0 the surface blends down into the existing ocean floor over ten blocks.
            if (v < 0) {
                // Example: floor 53, top 66, v = -5 gives t = 0.5 and 53 + 6.5 = 59.5, rounded to
                // 60; at v = -8, t = 0.2 keeps the surface near the floor.
                int floor = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z) - 1;
                double t = Mth.clamp((v - MIN_V) / 10.0, 0.0, 1.0);
                top = (int) Math.round(floor + (top - floor) * t);
            }
            // The channel rows split in two: the sides (|u| > 2) become open water, and the middle
            // five columns carry the brick crossing.
            boolean channel = channel(v) && Math.abs(u) > 2;
            boolean channelGap = channel(v) && Math.abs(u) <= 2;
            for (int y = seaLevel - 10; y <= seaLevel + 30; y++) {
                pos.setY(y);
                // Skips heights outside the chunk box, since the loop covers the full vertical
                // span.
                if (!box.isInside(pos)) continue;
                BlockState state = air;
                // Channel columns ignore the headland's fill. Rock goes up to seaLevel-4, then
                // water to seaLevel-1, and for the crossing a brick course at top plus one beneath
                // it, except in the middle row v = 20. Everything else is air.
                if (channel || channelGap) {
                    // The channel: rock bed, water, and a brick crossing in the middle.
                    if (y <= seaLevel - 4) state = rock(u, y, v);
                    else if (y < seaLevel) state = water;
                    else if (channelGap && y == top) state = ruinBrick(u, v);
                    else if (channelGap && y == top - 1 && v != SHRINE_V - 26) state = ruinBrick(u + 5, v);
                } else if (y < top) {
                    // Below the surface every block is rock, except the pier rows beside the
                    // channel.
                    state = rock(u, y, v);
                    // Brick piers on either side of the channel.
                    if ((v == SHRINE_V - 28 || v == SHRINE_V - 24) && y >= seaLevel - 3) {
                        // Passing y as the hash's v argument varies the pier bricks with height.
                        state = ruinBrick(u, y);
                    }
                } else if (y == top) {
                    // Only the top block uses the surface palette.
                    state = surface(u, v);
                } else if (v < -4 && y > top + 4) {
                    // Far out on the blended shore, blocks more than four above the surface are
                    // left as they are; everywhere else the column is cleared.
                    continue;
                }
                // Air is written too, which clears any existing terrain above the headland up to
                // seaLevel+30.
                level.setBlock(pos, state, 2);
            }
            // Land columns never fall through to the water branch.
            return;
        }
        // Open water around the headland, with rare basalt spires.
        if (v >= 2 && v <= MAX_V && Math.abs(u) <= HALF_U) {
            // floorDiv groups columns into 2×2 cells, also for negative u (u = -1 and -2 both give
            // -1), so a spire can be up to two blocks thick.
            int cu = Math.floorDiv(u, 2);
            int cv = Math.floorDiv(v, 2);
            // About 1 cell in 37 becomes a spire, only past v = 8 and more than 2.5 blocks beyond
            // the flank.
            boolean spire = v > 8
                    && inset(u, v) < -2.5
                    && hash(cu + 2000, cv) % 37 == 0;
            // Spire tops fall between seaLevel+1 and seaLevel+6.
            int spireTop = seaLevel + 1 + (hash(cu, cv + 2000) % 6);
            // Water is written only from seaLevel-3 to seaLevel-1; blocks below that are left
            // alone unless a spire fills them.
            for (int y = seaLevel - 6; y <= seaLevel + 24; y++) {
                pos.setY(y);
                if (!box.isInside(pos)) continue;
                if (spire && y <= spireTop) {
                    level.setBlock(pos, y == spireTop ? Blocks.SMOOTH_BASALT.defaultBlockState() : Blocks.BASALT.defaultBlockState(), 2);
                } else if (y >= seaLevel - 3 && y < seaLevel) {
                    level.setBlock(pos, water, 2);
                } else if (y >= seaLevel && (!level.getBlockState(pos).isAir())) {
                    // Solid blocks at or above sea level are cleared, while blocks that are
                    // already air are not rewritten.
                    level.setBlock(pos, air, 2);
                }
            }
        }
    }

    // ─── Padrao: a stone pillar on an andesite base ────────────────────────────
    private void padrao(WorldGenLevel level, BoundingBox box, int u, int v) {
        // Every block of the monument is placed relative to the centre's height, so the 3×3 base
        // overwrites its neighbours' surface at that one level.
        int top = top(u, v);
        for (int du = -1; du <= 1; du++) {
            for (int dv = -1; dv <= 1; dv++) {
                set(level, box, u + du, top, v + dv, Blocks.POLISHED_ANDESITE.defaultBlockState());
            }
        }
        // A four-block shaft and a chiseled block come first; the upper shaft and cross-arm then
        // reach top+7.
        for (int dy = 1; dy <= 4; dy++) {
            set(level, box, u, top + dy, v, Blocks.POLISHED_DIORITE.defaultBlockState());
        }
        set(level, box, u, top + 5, v, Blocks.CHISELED_STONE_BRICKS.defaultBlockState());
        // The upper shaft and its cross-arm.
        set(level, box, u, top + 6, v, Blocks.POLISHED_DIORITE.defaultBlockState());
        set(level, box, u, top + 7, v, Blocks.POLISHED_DIORITE.defaultBlockState());
        set(level, box, u - 1, top + 7, v, Blocks.POLISHED_DIORITE.defaultBlockState());
        set(level, box, u + 1, top + 7, v, Blocks.POLISHED_DIORITE.defaultBlockState());
        // The sign stands two rows landward of the pillar, at v = 0 but at the pillar's base
        // height, and faces land.
        sign(level, box, u, top + 1, v - 2, 0, -1, "sign.huntik.cape.padrao");
    }

    // ─── The camp ───────────────────────────────────────────────────────────────
    private void camp(WorldGenLevel level, BoundingBox box) {
        // Carpet scattered over the camp ground.
        for (int u = -7; u <= -4; u++) {
            for (int v = 8; v <= 11; v++) {
                // Roughly three in four cells of the 4×4 camp ground get carpet.
                if (hash(u, v + 50) % 4 != 0) {
                    set(level, box, u, top(u, v) + 1, v, Blocks.WHITE_CARPET.defaultBlockState());
                }
            }
        }
        // A fence mast with a wool flag, and a lantern post.
        int topM = top(-4, 8);
        set(level, box, -4, topM + 1, 8, Blocks.SPRUCE_FENCE.defaultBlockState());
        set(level, box, -4, topM + 2, 8, Blocks.SPRUCE_FENCE.defaultBlockState());
        set(level, box, -4, topM + 3, 8, Blocks.WHITE_WOOL.defaultBlockState());
        // The lantern post at (-7, 11) takes its own column height, like every other camp prop.
        int topL = top(-7, 11);
        set(level, box, -7, topL + 1, 11, Blocks.SPRUCE_FENCE.defaultBlockState());
        set(level, box, -7, topL + 2, 11, Blocks.LANTERN.defaultBlockState());
        // Cold campfire, barrels and a supply chest.
        set(level, box, -3, top(-3, 13) + 1, 13,
                Blocks.CAMPFIRE.defaultBlockState().setValue(CampfireBlock.LIT, false));
        set(level, box, -8, top(-8, 7) + 1, 7,
                Blocks.BARREL.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.UP));
        set(level, box, -9, top(-9, 8) + 1, 8,
                Blocks.BARREL.defaultBlockState().setValue(BlockStateProperties.FACING, dir(-1, 0)));
        // The chest is set through level.setBlock so it can be filled right away; outside the box
        // it is skipped entirely.
        BlockPos chestPos = at(-8, top(-8, 9) + 1, 9);
        if (box.isInside(chestPos)) {
            level.setBlock(chestPos, Blocks.CHEST.defaultBlockState()
                    .setValue(BlockStateProperties.HORIZONTAL_FACING, dir(1, 0)), 2);
            // Filled only if the placed block produced a chest block entity; slots 3, 11, 14 and
            // 22 are spread across the 27-slot grid.
            if (level.getBlockEntity(chestPos) instanceof ChestBlockEntity chest) {
                chest.setItem(3, new ItemStack(Items.PAPER, 5));
                chest.setItem(11, new ItemStack(Items.MAP));
                chest.setItem(14, new ItemStack(Items.STRING, 3));
                chest.setItem(22, new ItemStack(Items.CANDLE, 2));
            }
        }
        // A cartography table with a framed map, and two lightning rods.
        int topT = top(-6, 13);
        set(level, box, -6, topT + 1, 13, Blocks.CARTOGRAPHY_TABLE.defaultBlockState());
        // The map frame faces up, so it lies on top of the cartography table.
        frame(level, box, -6, topT + 2, 13, Direction.UP, new ItemStack(Items.MAP));
        set(level, box, -5, top(-5, 14) + 1, 14,
                Blocks.LIGHTNING_ROD.defaultBlockState().setValue(LightningRodBlock.FACING, dir(-1, 0)));
        set(level, box, -2, top(-2, 9) + 1, 9,
                Blocks.LIGHTNING_ROD.defaultBlockState().setValue(LightningRodBlock.FACING, dir(0, 1)));
        // Grindstone, lodestone, copper slab and chain.
        set(level, box, -9, top(-9, 12) + 1, 12,
                Blocks.GRINDSTONE.defaultBlockState()
                        .setValue(BlockStateProperties.ATTACH_FACE, AttachFace.FLOOR)
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, dir(0, 1)));
        set(level, box, -3, top(-3, 7) + 1, 7, Blocks.LODESTONE.defaultBlockState());
        set(level, box, -2, top(-2, 12) + 1, 12,
                Blocks.WEATHERED_CUT_COPPER_SLAB.defaultBlockState());
        set(level, box, -8, top(-8, 14) + 1, 14,
                Blocks.CHAIN.defaultBlockState().setValue(BlockStateProperties.AXIS, dir(1, 0).getAxis()));
        // Camp signs.
        sign(level, box, -3, top(-3, 6) + 1, 6, 0, -1, "sign.huntik.cape.camp");
        // This sign faces right, toward the camp ground.
        sign(level, box, -9, top(-9, 10) + 1, 10, 1, 0, "sign.huntik.cape.ring");
    }

    // ─── Footprint: a water-filled foot and toe impression in the surface ──────
    private void footprint(WorldGenLevel level, BoundingBox box, int cu, int cv) {
        // The scan covers a 7×9 window around the centre, with room for toes at dv = -5.
        for (int du = -3; du <= 3; du++) {
            for (int dv = -5; dv <= 3; dv++) {
                // An ellipse with semi-axes 2.4 (u) and 3.4 (v); a value <= 1 is inside the sole.
                double foot = (du / 2.4) * (du / 2.4) + (dv / 3.4) * (dv / 3.4);
                boolean toes = false;
                // Four toe circles of radius √0.8 ≈ 0.89 sit at u ≈ -2.2, -0.75, 0.7 and 2.15,
                // with the middle two at v = -4.2 and the outer two at v = -3.8. Example: (0, -4)
                // lies outside the sole (1.38) but inside toe 1 (0.6).
                for (int t = 0; t < 4; t++) {
                    double tx = -2.2 + t * 1.45;
                    double tz = -4.4 + Math.abs(t - 1.5) * 0.4;
                    if ((du - tx) * (du - tx) + (dv - tz) * (dv - tz) <= 0.8) toes = true;
                }
                if (foot > 1.0 && !toes) continue;
                int u = cu + du;
                int v = cv + dv;
                // Cells that are off land or within 2.5 blocks of the flank are skipped, so the
                // water stays held inside rock.
                if (!onLand(u, v) || inset(u, v) < 2.5) continue;
                // keep clear of the channel and the shrine deck
                if (v >= 17 && v <= 23) continue;
                // Keeps one block beyond the deck's 6.5 radius.
                if (Math.hypot(u, v - SHRINE_V) <= 7.5) continue;
                int top = top(u, v);
                set(level, box, u, top, v, Blocks.WATER.defaultBlockState());       // the impression
                // Example: the centre cell (0) and (1, 1) (about 0.26) get a second water block.
                if (foot < 0.45) {
                    set(level, box, u, top - 1, v, Blocks.WATER.defaultBlockState()); // deepened heart
                }
                // Two blocks above the impression are cleared so the water stays open to the sky.
                for (int y = top + 1; y <= top + 2; y++) set(level, box, u, y, v, Blocks.AIR.defaultBlockState());
            }
        }
    }

    // ─── The ruins ──────────────────────────────────────────────────────────────
    private void ruins(WorldGenLevel level, BoundingBox box) {
        // Low broken brick walls around a partly flooded floor.
        for (int u = 4; u <= 8; u++) {
            for (int v = 24; v <= 30; v++) {
                // The ruin footprint can reach past a wobbling flank, so off-land cells are
                // skipped.
                if (!onLand(u, v)) continue;
                int top = top(u, v);
                // Perimeter cells of the 5×7 rectangle form the wall; interior cells are the
                // floor.
                boolean course = (u == 4 || u == 8 || v == 24 || v == 30);
                if (course) {
                    // a gap in the wall
                    if (u == 4 && v == 27) continue;
                    // Each wall cell rises 1 to 3 bricks; shifting u by h varies the brick down
                    // the stack.
                    int rise = 1 + hash(u, v + 300) % 3;
                    for (int h = 1; h <= rise; h++) {
                        set(level, box, u, top + h, v, ruinBrick(u + h, v));
                    }
                } else if (hash(u, v + 400) % 3 == 0 && inset(u, v) >= 1.5) {
                    set(level, box, u, top, v, Blocks.WATER.defaultBlockState());
                }
            }
        }
        // The sign stands just outside the wall gap at (4, 27) and faces away from the ruin.
        sign(level, box, 3, top(3, 27) + 1, 27, -1, 0, "sign.huntik.cape.ruins");
        // A fallen quartz column.
        for (int i = 0; i < 4; i++) {
            // Four pillar blocks lie along u from -2 to -5 at v = 37, with their axis across the
            // headland, on each column's own surface.
            int u = -2 - i;
            set(level, box, u, top(u, 37) + 1, 37,
                    Blocks.QUARTZ_PILLAR.defaultBlockState()
                            .setValue(BlockStateProperties.AXIS, dir(1, 0).getAxis()));
        }
    }

    // ─── The bridge: broken brick parapets over the channel ────────────────────
    private void bridge(WorldGenLevel level, BoundingBox box) {
        // Covers the pier rows (18 and 22) and the three channel rows between them, on the
        // crossing's edges at u = ±2.
        for (int v = SHRINE_V - 28; v <= SHRINE_V - 24; v++) {
            for (int u : new int[]{-2, 2}) {
                // Outside the middle row, about two in three parapet blocks survive.
                if (v == SHRINE_V - 26) {
                    set(level, box, u, top(u, v) + 1, v, ruinBrick(u, v + 9)); // the middle always stands
                } else if (hash(u, v + 500) % 3 != 0) {
                    set(level, box, u, top(u, v) + 1, v, ruinBrick(u, v + 9));
                }
            }
        }
    }

    // ─── The shrine ─────────────────────────────────────────────────────────────
    private void shrine(WorldGenLevel level, BoundingBox box) {
        // Matches the height top() gives inside the deck radius, so the deck sits flush with the
        // terrain.
        int deck = seaLevel + 6;
        int sv = SHRINE_V;
        // round blackstone deck with a dark prismarine ring, cleared above
        for (int u = -7; u <= 7; u++) {
            for (int v = sv - 7; v <= sv + 7; v++) {
                // Cells with r from 4.5 up to 5.5 form the prismarine ring; the rest of the disc
                // (r <= 6.5) is bricks, with one in five cracked.
                double r = Math.hypot(u, v - sv);
                if (r > 6.5) continue;
                BlockState block;
                if (r >= 4.5 && r < 5.5) {
                    block = Blocks.DARK_PRISMARINE.defaultBlockState();
                } else {
                    block = hash(u, v + 600) % 5 == 0
                            ? Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS.defaultBlockState()
                            : Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
                }
                set(level, box, u, deck, v, block);
                // Ten blocks above the deck are cleared, removing terrain and anything earlier
                // features set there.
                for (int y = deck + 1; y <= deck + 10; y++) set(level, box, u, y, v, Blocks.AIR.defaultBlockState());
            }
        }
        // sea lanterns set in the deck
        for (int i = 0; i < 8; i++) {
            // Eight lanterns sit at radius 3, every 45°; rounding puts the diagonal ones at (±2,
            // ±2), e.g. i = 1 gives (2, sv+2).
            double a = i * Math.PI / 4.0;
            set(level, box, (int) Math.round(3 * Math.cos(a)), deck, sv + (int) Math.round(3 * Math.sin(a)),
                    Blocks.SEA_LANTERN.defaultBlockState());
        }
        // prismarine pillars of varying height around the rim; the tallest carry a lightning rod
        for (int i = 0; i < 8; i++) {
            // i = 1 and 2 would land at (2, sv+6) and (-2, sv+6), on the seaward side where the
            // ramp begins.
            if (i == 1 || i == 2) continue; // the gap facing the sea
            // Pillars are offset by 22.5° from the lanterns and sit at radius 6, inside the disc.
            double a = i * Math.PI / 4.0 + Math.PI / 8.0;
            int bu = (int) Math.round(6 * Math.cos(a));
            int bv = sv + (int) Math.round(6 * Math.sin(a));
            // Heights run from 1 to 5: the first block is dark prismarine, the rest prismarine
            // bricks.
            int h = 1 + hash(i, 700) % 5;
            set(level, box, bu, deck + 1, bv, Blocks.DARK_PRISMARINE.defaultBlockState());
            for (int y = 2; y <= h; y++) {
                set(level, box, bu, deck + y, bv, Blocks.PRISMARINE_BRICKS.defaultBlockState());
            }
            // Only height-5 pillars get a rod, at deck+6; pillars of height 1 or 2 instead get a
            // brick one column outward, on that column's own surface.
            if (h >= 5) {
                set(level, box, bu, deck + h + 1, bv, Blocks.LIGHTNING_ROD.defaultBlockState());
            } else if (h <= 2) {
                // short pillars get an outer block beside them
                int side = bu > 0 ? 1 : -1;
                set(level, box, bu + side, top(bu + side, bv) + 1, bv, Blocks.PRISMARINE_BRICKS.defaultBlockState());
            }
        }
        // central pad: chiseled centre ringed by slabs, then a brick step carrying the sign
        for (int du = -1; du <= 1; du++) {
            for (int dv = -1; dv <= 1; dv++) {
                // The 3×3 pad rests on the deck, with the chiseled block at its centre.
                BlockState b = du == 0 && dv == 0 ? Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState()
                        : Blocks.POLISHED_BLACKSTONE_BRICK_SLAB.defaultBlockState();
                set(level, box, du, deck + 1, sv + dv, b);
            }
        }
        set(level, box, 0, deck + 1, sv - 2, Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState());
        // The sign sits on the brick step two rows landward of the pad and faces land.
        sign(level, box, 0, deck + 2, sv - 2, 0, -1, "sign.huntik.cape.shrine");
    }

    // ─── Scattered debris and puddles on the headland ──────────────────────────
    private void debris(WorldGenLevel level, BoundingBox box) {
        // Scans the headland from the shore up to just before the shrine.
        for (int v = 0; v <= 42; v++) {
            for (int u = -12; u <= 12; u++) {
                // Skips water, the channel and a one-block margin around the deck.
                if (!onLand(u, v) || channel(v) || Math.hypot(u, v - SHRINE_V) <= 7.5) continue;
                // These zones are a block wider than the ruins and the camp, so debris does not
                // crowd them.
                if (u >= 3 && u <= 9 && v >= 23 && v <= 31) continue; // the ruins
                if (u <= -1 && v >= 5 && v <= 15) continue; // the camp
                // One draw from 0 to 99 chooses the item: 0–1 cobbled deepslate, 2 dried kelp, 3
                // mossy slab, 4–5 a puddle; 94 in 100 cells stay bare.
                int h = hash(u + 1000, v) % 100;
                int top = top(u, v);
                // Loose pieces sit on top of the surface, while puddles replace the surface block.
                if (h < 2) {
                    set(level, box, u, top + 1, v, Blocks.COBBLED_DEEPSLATE.defaultBlockState());
                } else if (h < 3) {
                    set(level, box, u, top + 1, v, Blocks.DRIED_KELP_BLOCK.defaultBlockState());
                } else if (h < 4) {
                    set(level, box, u, top + 1, v, Blocks.MOSSY_COBBLESTONE_SLAB.defaultBlockState());
                } else if (h < 6 && inset(u, v) >= 3 && (v < 17 || v > 23)) {
                    set(level, box, u, top, v, Blocks.WATER.defaultBlockState()); // a puddle
                }
            }
        }
    }

    /**
     * Item frames are entities rather than blocks, so they are spawned directly, and only by the
     * chunk that holds their block.
     */
    private void frame(WorldGenLevel level, BoundingBox box, int u, int y, int v, Direction facing, ItemStack stack) {
        BlockPos pos = at(u, y, v);
        if (!box.isInside(pos)) return;
        // The frame is constructed against the underlying server level and then added through the
        // world-gen level.
        ItemFrame frame = new ItemFrame(level.getLevel(), pos, facing);
        frame.setItem(stack, false);
        level.addFreshEntity(frame);
    }

    /** A dark-oak sign carrying four translated lines, rotated to face the given direction. */
    private void sign(WorldGenLevel level, BoundingBox box, int u, int y, int v, int du, int dv, String prefix) {
        // A sign whose block falls outside the chunk box is skipped, block entity included.
        BlockPos pos = at(u, y, v);
        if (!box.isInside(pos)) return;
        // The facing from dir() is converted to one of the sixteen standing-sign rotations.
        level.setBlock(pos, Blocks.DARK_OAK_SIGN.defaultBlockState()
                .setValue(StandingSignBlock.ROTATION,
                        RotationSegment.convertToSegment(dir(du, dv))), 2);
        if (level.getBlockEntity(pos) instanceof SignBlockEntity sign) {
            // Each line i reads from the translation key prefix.(i+1), i.e. prefix.1 to prefix.4;
            // setMessage returns a new SignText, so the result is reassigned.
            SignText text = new SignText();
            for (int i = 0; i < 4; i++) {
                text = text.setMessage(i, Component.translatable(prefix + "." + (i + 1)));
            }
            // The finished text goes to WorldgenSigns.write together with the sign's position.
            WorldgenSigns.write(level, pos, text);
        }
    }
}
