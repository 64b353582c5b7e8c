/*
 * Builds a walled deepslate temple block by block, relative to a stored origin, and clips every
 * write to the chunk box the game passes in so each chunk gets only its own share. postProcess
 * lays the shell, roof and corner columns, then hands the same box to the entrance, hall and trial
 * builders. Later fills overwrite earlier ones, so the call order decides which blocks survive.
 * The trial builder ends by placing the pedestal, which holds a Mjolnir relic and queues
 * registration of the temple with a deterministic id, an interior box and a rite point. The origin
 * is this piece's own state and is saved to NBT under Origin.
 */
package com.jalmerel.world.structure;

import com.jalmerel.artifact.mjolnir.MjolnirArtifact;
import com.jalmerel.artifact.mjolnir.TempleOfThor;
import com.jalmerel.block.RelicDisplayBlock;
import com.jalmerel.block.entity.RelicDisplayBlockEntity;
import com.jalmerel.block.entity.ThorTrialStepBlockEntity;
import com.jalmerel.registry.ModBlocks;
import com.jalmerel.registry.ModItems;
import com.jalmerel.registry.ModWorldgen;
import com.jalmerel.world.DeferredWorldTasks;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LightningRodBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.phys.Vec3;

public final class TempleOfThorPiece extends StructurePiece {

    /**
     * Footprint extent in blocks from the origin; x runs 0..40 and z runs 0..58, since every fill
     * includes both ends.
     */
    public static final int SIZE_X = 40;
    public static final int SIZE_Z = 58;
    /**
     * TOP is the roof layer above the origin; PIT is the depth of the pool floor below it, with
     * the basin floor one layer lower at -12.
     */
    private static final int TOP = 20;
    private static final int PIT = -11;

    /** [dx, dz, dy] of each trial step toward the pedestal. */
    private static final int[][] STEPS = {
            {19, 35, 0}, {22, 38, 1}, {19, 41, 2}, {16, 44, 1}, {19, 47, 2}
    };

    /**
     * Corner of the footprint at floor level; every at/set/fill offset is relative to it.
     */
    private final BlockPos origin;

    public TempleOfThorPiece(BlockPos origin) {
        // The box reaches one block past the footprint in x and three blocks before it in z for
        // the forecourt at z=-2. It goes down to PIT-1 for the basin floor and up to TOP+2 for the
        // rods on the corner columns.
        super(ModWorldgen.TEMPLE_OF_THOR_PIECE.get(), 0, new BoundingBox(
                origin.getX() - 1, origin.getY() + PIT - 1, origin.getZ() - 3,
                origin.getX() + SIZE_X + 1, origin.getY() + TOP + 2, origin.getZ() + SIZE_Z + 1));
        this.origin = origin;
    }

    public TempleOfThorPiece(StructurePieceSerializationContext ctx, CompoundTag tag) {
        super(ModWorldgen.TEMPLE_OF_THOR_PIECE.get(), tag);
        // A tag without Origin falls back to BlockPos.ZERO instead of failing, so the temple would
        // then be drawn around the world origin.
        this.origin = NbtUtils.readBlockPos(tag, "Origin").orElse(BlockPos.ZERO);
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext ctx, CompoundTag tag) {
        tag.put("Origin", NbtUtils.writeBlockPos(this.origin));
    }

    /**
     * Offsets are in (dx, dy, dz) order; STEPS rows are stored as [dx, dz, dy] and are reordered
     * where they are used.
     */
    private BlockPos at(int dx, int dy, int dz) {
        return origin.offset(dx, dy, dz);
    }

    /**
     * Writes outside box are dropped, so the whole temple can be drawn on each call while each
     * chunk receives only its own blocks; flag 2 sends the change to clients without neighbour
     * block updates.
     */
    private void set(WorldGenLevel level, BoundingBox box, int dx, int dy, int dz, BlockState state) {
        BlockPos pos = at(dx, dy, dz);
        if (box.isInside(pos)) level.setBlock(pos, state, 2);
    }

    /**
     * Both corners are inclusive, so equal start and end coordinates set one block, and a range
     * whose start is past its end sets nothing.
     */
    private void fill(WorldGenLevel level, BoundingBox box, int x0, int y0, int z0,
                      int x1, int y1, int z1, BlockState state) {
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    set(level, box, x, y, z, state);
                }
            }
        }
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                            RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos liquidOrigin) {
        BlockState air = Blocks.AIR.defaultBlockState();
        BlockState dslate = Blocks.DEEPSLATE_BRICKS.defaultBlockState();
        BlockState tiles = Blocks.DEEPSLATE_TILES.defaultBlockState();
        BlockState polished = Blocks.POLISHED_DEEPSLATE.defaultBlockState();
        BlockState pillar = Blocks.POLISHED_BASALT.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y);
        BlockState copper = Blocks.WAXED_OXIDIZED_CUT_COPPER.defaultBlockState();
        BlockState chiseled = Blocks.CHISELED_DEEPSLATE.defaultBlockState();

        // Shell: floor, walls, hollow interior.
        fill(level, chunkBox, 0, -3, 0, SIZE_X, 0, SIZE_Z, dslate);
        // Re-covers the top floor layer inside the walls and leaves the outer ring of deepslate
        // bricks.
        fill(level, chunkBox, 1, 0, 1, SIZE_X - 1, 0, SIZE_Z - 1, polished);
        fill(level, chunkBox, 0, 1, 0, SIZE_X, TOP - 1, SIZE_Z, dslate);
        // Hollowing after the solid fill leaves walls one block thick on every side.
        fill(level, chunkBox, 1, 1, 1, SIZE_X - 1, TOP - 1, SIZE_Z - 1, air);

        // Basalt bands run round the four outer walls just above the floor and just under the
        // roof.
        for (int y : new int[]{1, TOP - 1}) {
            fill(level, chunkBox, 0, y, 0, SIZE_X, y, 0, pillar);
            fill(level, chunkBox, 0, y, SIZE_Z, SIZE_X, y, SIZE_Z, pillar);
            fill(level, chunkBox, 0, y, 0, 0, y, SIZE_Z, pillar);
            fill(level, chunkBox, SIZE_X, y, 0, SIZE_X, y, SIZE_Z, pillar);
        }

        // Copper band + tiled roof.
        for (int x = 0; x <= SIZE_X; x++) {
            set(level, chunkBox, x, TOP - 10, 0, copper);
            set(level, chunkBox, x, TOP - 10, SIZE_Z, copper);
        }
        for (int z = 0; z <= SIZE_Z; z++) {
            set(level, chunkBox, 0, TOP - 10, z, copper);
            set(level, chunkBox, SIZE_X, TOP - 10, z, copper);
        }
        // The roof layer at y=20 sits on the wall tops; the loops below put a crenel on every
        // second block of the rim at y=21, e.g. x=0,2,...,40 gives 21 on each x edge.
        fill(level, chunkBox, 0, TOP, 0, SIZE_X, TOP, SIZE_Z, tiles);
        for (int i = 0; i <= SIZE_X; i += 2) {
            set(level, chunkBox, i, TOP + 1, 0, dslate);
            set(level, chunkBox, i, TOP + 1, SIZE_Z, dslate);
        }
        for (int i = 0; i <= SIZE_Z; i += 2) {
            set(level, chunkBox, 0, TOP + 1, i, dslate);
            set(level, chunkBox, SIZE_X, TOP + 1, i, dslate);
        }

        // Corner columns + lightning rod crown.
        for (int[] corner : new int[][]{{0, 0}, {SIZE_X, 0}, {0, SIZE_Z}, {SIZE_X, SIZE_Z}}) {
            // Columns reach y=21 and overwrite the rim crenel at each corner, with a rod on top at
            // y=22.
            fill(level, chunkBox, corner[0], 1, corner[1], corner[0], TOP + 1, corner[1], pillar);
            set(level, chunkBox, corner[0], TOP + 2, corner[1], Blocks.LIGHTNING_ROD.defaultBlockState());
        }

        // These run after the shell because they cut openings and rooms into it.
        buildEntrance(level, chunkBox, pillar, chiseled);
        buildHall(level, chunkBox, pillar, chiseled, copper);
        buildTrial(level, chunkBox, dslate, pillar, copper, chiseled);
    }

    private void buildEntrance(WorldGenLevel level, BoundingBox box, BlockState pillar, BlockState chiseled) {
        // cx is 20, the centre line in x shared by the gate, aisle, ring and pedestal.
        int cx = SIZE_X / 2;
        // Opening in the z=0 wall.
        fill(level, box, cx - 2, 1, 0, cx + 2, 7, 0, Blocks.AIR.defaultBlockState());
        // Jambs at x=17 and x=23 frame the five-wide gap x=18..22 and carry the chiseled lintel at
        // y=8.
        fill(level, box, cx - 3, 1, 0, cx - 3, 8, 0, pillar);
        fill(level, box, cx + 3, 1, 0, cx + 3, 8, 0, pillar);
        fill(level, box, cx - 3, 8, 0, cx + 3, 8, 0, chiseled);
        set(level, box, cx, 9, 0, Blocks.LIGHTNING_ROD.defaultBlockState());
        // Forecourt landing.
        fill(level, box, cx - 4, 0, -2, cx + 4, 0, -1, Blocks.POLISHED_DEEPSLATE.defaultBlockState());
        // Clears headroom over the landing, which lies outside the shell at z=-2..-1.
        fill(level, box, cx - 4, 1, -2, cx + 4, 6, -1, Blocks.AIR.defaultBlockState());
        for (int x : new int[]{cx - 4, cx + 4}) {
            set(level, box, x, 1, -2, Blocks.POLISHED_DEEPSLATE_WALL.defaultBlockState());
            set(level, box, x, 2, -2, Blocks.SOUL_LANTERN.defaultBlockState());
        }
    }

    private void buildHall(WorldGenLevel level, BoundingBox box, BlockState pillar, BlockState chiseled, BlockState copper) {
        int cx = SIZE_X / 2;
        // Pillar colonnade.
        for (int x : new int[]{6, SIZE_X - 7}) {
            // Columns are 2x2 at x=6 and x=33, at z=6, 14 and 21. Each lantern sits at y=9 one
            // block on the nave side, at x=8 for the west row and x=32 for the east row.
            for (int z : new int[]{6, 14, 21}) {
                fill(level, box, x, 1, z, x + 1, TOP - 1, z + 1, pillar);
                // Copper collar round each column at y=12.
                fill(level, box, x, TOP - 8, z, x + 1, TOP - 8, z + 1, copper);
                set(level, box, x == 6 ? x + 2 : x - 1, 9, z, Blocks.SOUL_LANTERN.defaultBlockState());
            }
        }
        // Floor ring with a basalt centre around the rite point.
        int cz = 14;
        // Distance from the ring centre (20, 14) picks the block. dx=6,dz=0 gives 6.0 and
        // dx=4,dz=4 gives about 5.66, so both land in the chiseled ring. dx=1,dz=1 gives about
        // 1.41 and joins the basalt centre, and all other cells keep the polished floor.
        for (int dx = -7; dx <= 7; dx++) {
            for (int dz = -7; dz <= 7; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                if (d > 5.5 && d < 6.6) {
                    set(level, box, cx + dx, 0, cz + dz, chiseled);
                } else if (d < 1.6) {
                    set(level, box, cx + dx, 0, cz + dz, Blocks.POLISHED_BASALT.defaultBlockState());
                }
            }
        }
        // Wall posts with lanterns at distance 6 on each axis stand right on the ring.
        for (int[] side : new int[][]{{6, 0}, {-6, 0}, {0, 6}, {0, -6}}) {
            set(level, box, cx + side[0], 1, cz + side[1], Blocks.POLISHED_DEEPSLATE_WALL.defaultBlockState());
            set(level, box, cx + side[0], 2, cz + side[1], Blocks.SOUL_LANTERN.defaultBlockState());
        }
        // Basalt aisle along the centre line, outside the ring.
        for (int z = 1; z <= SIZE_Z - 31; z++) {
            // SIZE_Z-31 is 27, the last row before the dividing wall; skipping |z-14|>7 failures
            // leaves the aisle at z=1..6 and z=22..27, so it never crosses the ring.
            if (Math.abs(z - cz) > 7) set(level, box, cx, 0, z, Blocks.POLISHED_BASALT.defaultBlockState());
        }
        // Lanterns hanging on chains.
        for (int[] lantern : new int[][]{{13, 9}, {SIZE_X - 13, 9}, {13, 20}, {SIZE_X - 13, 20}}) {
            // Chains run from y=14 up to the roof underside at y=19, with the lantern one block
            // lower at y=13.
            fill(level, box, lantern[0], TOP - 6, lantern[1], lantern[0], TOP - 1, lantern[1],
                    Blocks.CHAIN.defaultBlockState().setValue(ChainBlock.AXIS, Direction.Axis.Y));
            set(level, box, lantern[0], TOP - 7, lantern[1], Blocks.SOUL_LANTERN.defaultBlockState()
                    .setValue(LanternBlock.HANGING, true));
        }
        // Wall separating hall from the trial gallery, with a central gate arch.
        fill(level, box, 1, 1, 28, SIZE_X - 1, TOP - 1, 28, Blocks.DEEPSLATE_BRICKS.defaultBlockState());
        // The gate opening is x=18..22 and y=1..6, lined up with the aisle and the entrance.
        fill(level, box, cx - 2, 1, 28, cx + 2, 6, 28, Blocks.AIR.defaultBlockState());
        fill(level, box, cx - 3, 7, 28, cx + 3, 7, 28, chiseled);
        // A copper band at y=10 carries the outer band along the dividing wall.
        fill(level, box, 1, TOP - 10, 28, SIZE_X - 1, TOP - 10, 28, copper);
    }

    private void buildTrial(WorldGenLevel level, BoundingBox box, BlockState dslate, BlockState pillar,
                            BlockState copper, BlockState chiseled) {
        int cx = SIZE_X / 2;
        // Sunken pool + basin walls.
        fill(level, box, 1, PIT, 33, SIZE_X - 1, 0, 49, Blocks.AIR.defaultBlockState());
        // The basin floor at y=-12 and the walls at x=0, x=40, z=32 and z=50 enclose the carved
        // pool at x=1..39, y=-11..0, z=33..49.
        fill(level, box, 0, PIT - 1, 32, SIZE_X, PIT - 1, 50, dslate);
        fill(level, box, 0, PIT, 32, 0, 0, 50, dslate);
        fill(level, box, SIZE_X, PIT, 32, SIZE_X, 0, 50, dslate);
        // The north wall stops at y=-1 so the hall floor at y=0 stays on top of it; the south wall
        // rises to y=1, level with the plateau's lower layer.
        fill(level, box, 1, PIT, 32, SIZE_X - 1, -1, 32, dslate);
        fill(level, box, 1, PIT, 50, SIZE_X - 1, 1, 50, dslate);
        // Water is three layers deep (y=-11..-9) and starts at x=3, leaving x=1..2 dry for the
        // stairs.
        fill(level, box, 3, PIT, 33, SIZE_X - 1, PIT + 2, 49, Blocks.WATER.defaultBlockState());

        // Stairs along the west edge rising north out of the pool.
        BlockState step = Blocks.DEEPSLATE_BRICK_STAIRS.defaultBlockState()
                .setValue(StairBlock.FACING, Direction.NORTH);
        // Step i sits at y=-10+i and z=43-i. For example, i=0 gives y=-10 at z=43, and i=10 gives
        // y=0 at z=33, level with the floor north of the pool.
        for (int i = 0; i <= 10; i++) {
            int y = PIT + 1 + i;
            int z = 43 - i;
            if (z < 33) break;
            for (int x = 1; x <= 2; x++) {
                // Each step rests on a solid column down to the pool floor.
                fill(level, box, x, PIT, z, x, y - 1, z, dslate);
                set(level, box, x, y, z, step);
            }
        }
        // Floor row at x=1..2, y=-11 behind the lowest step, z=44..49.
        fill(level, box, 1, PIT, 44, 2, PIT, 49, dslate);
        // Sea lanterns in the pool walls.
        for (int z = 35; z <= 47; z += 6) {
            set(level, box, 0, PIT + 6, z, Blocks.SEA_LANTERN.defaultBlockState());
            set(level, box, SIZE_X, PIT + 6, z, Blocks.SEA_LANTERN.defaultBlockState());
        }

        // Lightning gallery flanks.
        for (int z = 30; z < SIZE_Z; z += 4) {
            // Copper posts stand every four blocks at z=30,34,...,54 and run y=6..14 on both side
            // walls. Each post has a rod at y=14 pointing into the room.
            fill(level, box, 1, TOP - 14, z, 1, TOP - 6, z, copper);
            fill(level, box, SIZE_X - 1, TOP - 14, z, SIZE_X - 1, TOP - 6, z, copper);
            set(level, box, 2, TOP - 6, z, Blocks.LIGHTNING_ROD.defaultBlockState().setValue(LightningRodBlock.FACING, Direction.EAST));
            set(level, box, SIZE_X - 2, TOP - 6, z, Blocks.LIGHTNING_ROD.defaultBlockState().setValue(LightningRodBlock.FACING, Direction.WEST));
        }
        // Lanterns hanging above the trial.
        for (int[] lantern : new int[][]{{12, 40}, {SIZE_X - 12, 40}, {cx, 45}}) {
            // Chains run y=15..19 with a lantern at y=14, hanging over the pool at (12,40),
            // (28,40) and (20,45).
            fill(level, box, lantern[0], TOP - 5, lantern[1], lantern[0], TOP - 1, lantern[1],
                    Blocks.CHAIN.defaultBlockState().setValue(ChainBlock.AXIS, Direction.Axis.Y));
            set(level, box, lantern[0], TOP - 6, lantern[1], Blocks.SOUL_LANTERN.defaultBlockState()
                    .setValue(LanternBlock.HANGING, true));
        }

        // Trial steps, each 2x2 with a phase offset per step.
        for (int i = 0; i < STEPS.length; i++) {
            // Each step covers s[0]..s[0]+1 in x and s[1]..s[1]+1 in z at height s[2], so the
            // steps hover over the pool at y=0..2.
            int[] s = STEPS[i];
            for (int dx = 0; dx <= 1; dx++) {
                for (int dz = 0; dz <= 1; dz++) {
                    BlockPos pos = at(s[0] + dx, s[2], s[1] + dz);
                    // set() is bypassed here because the block entity must be fetched right after
                    // the block is placed.
                    if (!box.isInside(pos)) continue;
                    level.setBlock(pos, ModBlocks.THOR_TRIAL_STEP.get().defaultBlockState(), 2);
                    // Phases are 10, 26, 42, 58 and 74 for steps 0 to 4; if no step entity is
                    // found, no phase is set here.
                    if (level.getBlockEntity(pos) instanceof ThorTrialStepBlockEntity trialStep) {
                        trialStep.setPhase(10 + i * 16);
                    }
                }
            }
        }

        // Plateau + pedestal.
        fill(level, box, 1, 1, 51, SIZE_X - 1, 2, SIZE_Z - 1, Blocks.DEEPSLATE_BRICKS.defaultBlockState());
        // The top layer of the two-layer plateau at z=51..57 becomes polished, with a chiseled
        // strip x=17..23 from z=53 up the middle.
        fill(level, box, 1, 2, 51, SIZE_X - 1, 2, SIZE_Z - 1, Blocks.POLISHED_DEEPSLATE.defaultBlockState());
        fill(level, box, cx - 3, 2, 53, cx + 3, 2, SIZE_Z - 1, chiseled);
        for (int x : new int[]{cx - 4, cx + 4}) {
            // Pillars at x=16 and x=24, z=56, rise to y=12 with rods at y=13 and lanterns at y=8,
            // one block in front at z=55; the copper beam at y=12 spans x=17..23 between them.
            fill(level, box, x, 3, 56, x, TOP - 8, 56, pillar);
            set(level, box, x, TOP - 7, 56, Blocks.LIGHTNING_ROD.defaultBlockState());
            set(level, box, x, TOP - 12, 55, Blocks.SOUL_LANTERN.defaultBlockState());
        }
        fill(level, box, cx - 3, TOP - 8, 56, cx + 3, TOP - 8, 56, copper);
        placePedestal(level, box);
    }

    private void placePedestal(WorldGenLevel level, BoundingBox box) {
        // The pedestal at (20, 3, 54) stands on the chiseled strip at y=2.
        BlockPos pedestal = at(SIZE_X / 2, 3, 54);
        // Only a call whose box contains the pedestal places it, fills it and schedules
        // registration; any other box skips all of this.
        if (!box.isInside(pedestal)) return;
        level.setBlock(pedestal, ModBlocks.RELIC_DISPLAY.get().defaultBlockState()
                .setValue(RelicDisplayBlock.FACING, Direction.NORTH), 2);

        // Deterministic per-structure id from dimension and origin.
        UUID templeId = UUID.nameUUIDFromBytes(
                ("thor_temple:" + level.getLevel().dimension().location() + ":" + origin.asLong()).getBytes());

        // If the block entity is absent, the pedestal stays empty and untagged, but registration
        // is still scheduled.
        if (level.getBlockEntity(pedestal) instanceof RelicDisplayBlockEntity display) {
            ItemStack mjolnir = new ItemStack(ModItems.MJOLNIR.get());
            MjolnirArtifact.ensureId(mjolnir);
            display.setRelic(mjolnir);
            // Tags the display with the same temple id that is passed to registerTemple.
            display.getPersistentData().putUUID("huntik.thor_temple", templeId);
        }
        // Register the temple once the pedestal's chunk is loaded.
        BoundingBox interior = BoundingBox.fromCorners(at(1, 0, 1), at(SIZE_X - 1, TOP - 1, 27));
        // The interior box spans x=1..39, y=0..19, z=1..27, the hall up to the dividing wall at
        // z=28. The rite point (20, 1, 14) is the bottom centre of the block above the ring's
        // basalt centre, since 28/2 equals cz in buildHall.
        Vec3 rite = Vec3.atBottomCenterOf(at(SIZE_X / 2, 1, 28 / 2));
        ServerLevel sl = level.getLevel();
        // Shifting block coordinates right by 4 gives chunk coordinates and floors negatives, e.g.
        // x=-1 gives chunk -1; the task captures values computed now.
        DeferredWorldTasks.whenLoaded(sl, pedestal.getX() >> 4, pedestal.getZ() >> 4,
                () -> TempleOfThor.registerTemple(sl, templeId, interior, rite, pedestal));
    }
}
