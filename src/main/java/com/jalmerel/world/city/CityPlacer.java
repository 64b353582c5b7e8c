package com.jalmerel.world.city;

import com.jalmerel.HuntikMod;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Builds the City of Secrets into overworld chunks as they load.
 *
 * <p>Cities are discovered from the city structure's starts and registered
 * once in saved data. Every loaded chunk inside a city's ring is then built
 * from the template, and the columns just outside the template are blended
 * into the surrounding terrain.
 */
@EventBusSubscriber(modid = "huntik")
public final class CityPlacer {

    public static final ResourceKey<Structure> CITY = ResourceKey.create(Registries.STRUCTURE,
            ResourceLocation.fromNamespaceAndPath("huntik", "city_of_secrets"));

    /** Chunk load events push; the server thread drains them each tick. */
    private static final ConcurrentLinkedQueue<Long> LOADED = new ConcurrentLinkedQueue<>();
    /**
     * FILL and QUEUED are touched only on the server thread. Load events reach them solely through
     * LOADED.
     */
    private static final Deque<Long> FILL = new ArrayDeque<>();
    private static final HashSet<Long> QUEUED = new HashSet<>();
    private static final HashSet<Long> CHECKED_CANDIDATES = new HashSet<>();

    /**
     * 12 ms of a 50 ms tick spent on filling.
     */
    private static final long BUDGET_NANOS = 12_000_000L;
    /** Candidate chunks this far from a load get probed for a city start. */
    private static final int REACH_CHUNKS = 36;
    /** Send to clients, skip neighbour shape updates. */
    private static final int FLAGS = 18;

    private CityPlacer() {}

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || level.dimension() != Level.OVERWORLD
                // Only full chunks - never a proto-chunk.
                || !(event.getChunk() instanceof LevelChunk)) {
            return;
        }
        LOADED.add(event.getChunk().getPos().toLong());
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // Reset between worlds in one process (single-player).
        LOADED.clear();
        FILL.clear();
        QUEUED.clear();
        CHECKED_CANDIDATES.clear();
    }

    /**
     * Places a city centred on {@code pos}, with the template's sea level
     * matched to the world's.
     */
    public static void placeManually(ServerLevel level, BlockPos pos) {
        CityTemplate template = CityTemplate.get();
        if (template == null) {
            return;
        }
        // Probe for the centre offsets, then shift the origin to land it.
        CityLayout probe = new CityLayout(0, 0, Rotation.NONE, 0);
        // yOffset lines up the template's seaY with one below the world's sea level. For example,
        // with world sea level 63 and seaY 40, the offset is 22.
        CityLayout layout = new CityLayout(pos.getX() - probe.centreX(template),
                pos.getZ() - probe.centreZ(template), Rotation.NONE,
                level.getSeaLevel() - 1 - template.seaY);
        // The XOR keeps manual ids apart from structure-start ids, which are plain chunk longs. A
        // second manual placement in the same chunk is ignored by register.
        long id = ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4) ^ 0x5EC12E7L;
        register(level, id, layout);
    }

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post event) {
        ServerLevel level = event.getServer().overworld();
        if (level == null) {
            return;
        }
        CityTemplate template = CityTemplate.get();
        if (template == null) {
            return; // no map exported yet - nothing to build
        }
        Data data = Data.get(level);
        long deadline = System.nanoTime() + BUDGET_NANOS;

        // Freshly loaded chunks: discover city starts and queue chunks that
        // fall inside a city's ring. At most 64 per tick, since discovery may
        // load candidate chunks synchronously.
        int loads = 0;
        Long loaded;
        // The post-increment counts each poll, so at most 64 chunks are taken per tick. Anything
        // left stays in LOADED for later ticks.
        while (loads++ < 64 && (loaded = LOADED.poll()) != null) {
            long chunkLong = loaded;
            int cx = ChunkPos.getX(chunkLong);
            int cz = ChunkPos.getZ(chunkLong);
            LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
            if (chunk == null) {
                continue; // unloaded before the scan got here
            }
            discoverInChunk(level, chunk);
            discoverCandidates(level, cx, cz);
            for (Data.City city : data.cities) {
                if (city.filled.contains(chunkLong)
                        || !city.ring(template).intersects(cx << 4, cz << 4, (cx << 4) + 15, (cz << 4) + 15)) {
                    continue;
                }
                // QUEUED mirrors the contents of FILL, so a chunk sits in the deque at most once
                // even when several cities' rings overlap it.
                if (QUEUED.add(chunkLong)) {
                    FILL.add(chunkLong);
                }
            }
        }

        // Every 40 ticks: set up each city's church, clear its beds once, and
        // requeue any loaded chunk of a ring that is still unfilled.
        if (level.getGameTime() % 40L == 0L) {
            for (Data.City city : data.cities) {
                if (!data.churchDone.contains(city.id) && CityChurch.trySetup(level, city)) {
                    data.churchDone.add(city.id);
                    data.setDirty();
                }
                if (!data.churchBedsCleared.contains(city.id)
                        && CityChurch.clearBeds(level, template, city)) {
                    data.churchBedsCleared.add(city.id);
                    data.setDirty();
                }
            }
            for (Data.City city : data.cities) {
                BoundingBox ring = city.ring(template);
                for (int ccx = ring.minX() >> 4; ccx <= ring.maxX() >> 4; ccx++) {
                    for (int ccz = ring.minZ() >> 4; ccz <= ring.maxZ() >> 4; ccz++) {
                        long key = ChunkPos.asLong(ccx, ccz);
                        if (!city.filled.contains(key) && !QUEUED.contains(key)
                                && level.getChunkSource().getChunkNow(ccx, ccz) != null
                                && QUEUED.add(key)) {
                            FILL.add(key);
                        }
                    }
                }
            }
        }

        // The deadline is fixed before discovery runs, so the 12 ms budget covers the whole tick.
        // A slow discovery pass leaves less time for filling.
        while (!FILL.isEmpty() && System.nanoTime() < deadline) {
            long chunkLong = FILL.poll();
            // The chunk is removed from QUEUED before the check below. If it has unloaded, it can
            // be queued again by a later load event or by the 40-tick rescan.
            QUEUED.remove(chunkLong);
            int cx = ChunkPos.getX(chunkLong);
            int cz = ChunkPos.getZ(chunkLong);
            if (level.getChunkSource().getChunkNow(cx, cz) == null) {
                continue; // unloaded while queued - it will come around again
            }
            for (Data.City city : data.cities) {
                if (city.filled.contains(chunkLong)
                        || !city.ring(template).intersects(cx << 4, cz << 4, (cx << 4) + 15, (cz << 4) + 15)) {
                    continue;
                }
                try {
                    fillChunk(level, template, city, cx, cz);
                } catch (RuntimeException e) {
                    // A failed chunk is still marked filled so it is not retried.
                    HuntikMod.LOGGER.error("City of Secrets: failed to build chunk {} {}", cx, cz, e);
                }
                // The chunk is marked for each city whose ring covers it, even if the build threw.
                // This keeps an error from repeating on every tick.
                city.filled.add(chunkLong);
                data.setDirty();
            }
        }
    }

    /** Registers the city whose start this chunk holds, if any. */
    private static void discoverInChunk(ServerLevel level, ChunkAccess chunk) {
        Structure structure = level.registryAccess().registryOrThrow(Registries.STRUCTURE).get(CITY);
        if (structure == null) {
            return;
        }
        StructureStart start = chunk.getStartForStructure(structure);
        if (start == null || !start.isValid()) {
            return;
        }
        registerStart(level, start, chunk.getPos());
    }

    /**
     * Probes the city's random-spread placement grid around a loaded chunk
     * and inspects each candidate start chunk within reach once.
     */
    private static void discoverCandidates(ServerLevel level, int cx, int cz) {
        Holder<Structure> holder = level.registryAccess().registryOrThrow(Registries.STRUCTURE)
                .getHolder(CITY).orElse(null);
        if (holder == null) {
            return;
        }
        ChunkGeneratorStructureState state = level.getChunkSource().getGeneratorState();
        for (StructurePlacement placement : state.getPlacementsForStructure(holder)) {
            if (!(placement instanceof RandomSpreadStructurePlacement spread)) {
                continue;
            }
            int reach = REACH_CHUNKS;
            // Steps of exactly reach give a 3 by 3 grid: the chunk itself and offsets of plus or
            // minus 36 on each axis. Each probe asks for the placement cell's candidate start near
            // that point.
            for (int dx = -reach; dx <= reach; dx += reach) {
                for (int dz = -reach; dz <= reach; dz += reach) {
                    ChunkPos candidate = spread.getPotentialStructureChunk(level.getSeed(), cx + dx, cz + dz);
                    // CHECKED_CANDIDATES is only cleared on server stop. Each candidate is
                    // therefore generated and inspected at most once per run, even if it held no
                    // start.
                    if (Math.abs(candidate.x - cx) > reach || Math.abs(candidate.z - cz) > reach
                            || !CHECKED_CANDIDATES.add(candidate.toLong())
                            || !placement.isStructureChunk(state, candidate.x, candidate.z)) {
                        continue;
                    }
                    // Generates the candidate up to STRUCTURE_STARTS if needed.
                    ChunkAccess at = level.getChunk(candidate.x, candidate.z, ChunkStatus.STRUCTURE_STARTS, true);
                    if (at != null) {
                        discoverInChunk(level, at);
                    }
                }
            }
        }
    }

    private static void registerStart(ServerLevel level, StructureStart start, ChunkPos chunk) {
        for (StructurePiece piece : start.getPieces()) {
            // Only the first marker piece is used. A start without one registers nothing.
            if (piece instanceof CityMarkerPiece marker) {
                register(level, chunk.toLong(), marker.layout());
                return;
            }
        }
    }

    /** Accept a located layout into the world's registry (idempotent). */
    private static void register(ServerLevel level, long id, CityLayout layout) {
        Data data = Data.get(level);
        for (Data.City city : data.cities) {
            // The id is the start's chunk long, so rediscovering a start after reload, or from
            // several loads, is a no-op.
            if (city.id == id) {
                return; // already registered
            }
        }
        Data.City city = new Data.City(id, layout, new HashSet<>());
        data.cities.add(city);
        data.setDirty();
        // Queue the ring's chunks that are already loaded.
        CityTemplate template = CityTemplate.get();
        if (template == null) {
            return;
        }
        BoundingBox ring = city.ring(template);
        for (int ccx = ring.minX() >> 4; ccx <= ring.maxX() >> 4; ccx++) {
            for (int ccz = ring.minZ() >> 4; ccz <= ring.maxZ() >> 4; ccz++) {
                long key = ChunkPos.asLong(ccx, ccz);
                // Chunks that are not yet loaded are picked up by their own load event or by the
                // 40-tick rescan.
                if (level.getChunkSource().getChunkNow(ccx, ccz) != null && QUEUED.add(key)) {
                    FILL.add(key);
                }
            }
        }
        HuntikMod.LOGGER.info("City of Secrets at {} {} (rotation {})",
                layout.centreX(template), layout.centreZ(template), layout.rotation());
    }

    // ---- filling --------------------------------------------------------

    private static void fillChunk(ServerLevel level, CityTemplate template, Data.City city, int cx, int cz) {
        CityLayout layout = city.layout;
        BlockPos.MutableBlockPos mut = new BlockPos.MutableBlockPos();
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int wx = (cx << 4) + dx;
                int wz = (cz << 4) + dz;
                int tx = layout.templateX(wx, wz);
                int tz = layout.templateZ(wx, wz);
                // Inside the template the column is built; outside it the
                // terrain is blended toward the template's edge.
                if (template.inside(tx, tz)) {
                    placeColumn(level, template, layout, mut, wx, wz, tx, tz);
                } else {
                    blendColumn(level, template, layout, mut, wx, wz, tx, tz);
                }
            }
        }
        // Block entity data and inhabitants that fall in this chunk.
        int minX = cx << 4;
        int minZ = cz << 4;
        for (CityTemplate.Placed b : template.blockEntities) {
            int wx = layout.worldX(b.x(), b.z());
            int wz = layout.worldZ(b.x(), b.z());
            if (wx < minX || wx > minX + 15 || wz < minZ || wz > minZ + 15) {
                continue;
            }
            // Template y plus yOffset gives the world y. The horizontal position goes through the
            // layout, so rotation is applied as well.
            BlockPos target = new BlockPos(wx, b.y() + layout.yOffset(), wz);
            BlockEntity be = level.getBlockEntity(target);
            if (be == null) {
                continue;
            }
            // The template tag is copied so the shared template data stays unchanged, and its
            // coordinates are rewritten to the target position before loading.
            CompoundTag tag = b.tag().copy();
            tag.putInt("x", target.getX());
            tag.putInt("y", target.getY());
            tag.putInt("z", target.getZ());
            be.loadWithComponents(tag, level.registryAccess());
            be.setChanged();
        }
        for (CityTemplate.Inhabitant inhabitant : template.inhabitants) {
            int wx = layout.worldX(inhabitant.x(), inhabitant.z());
            int wz = layout.worldZ(inhabitant.x(), inhabitant.z());
            if (wx < minX || wx > minX + 15 || wz < minZ || wz > minZ + 15) {
                continue;
            }
            EntityType.byString(inhabitant.id()).ifPresent(type -> {
                Entity entity = type.create(level);
                if (entity == null) {
                    return;
                }
                entity.moveTo(wx + 0.5, inhabitant.y() + layout.yOffset(), wz + 0.5,
                        level.random.nextFloat() * 360F, 0F);
                if (entity instanceof Mob mob) {
                    mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()),
                            MobSpawnType.STRUCTURE, null);
                    // Persistence stops spawned inhabitants from despawning. Since the chunk is
                    // marked filled afterwards, they are spawned only once per chunk.
                    mob.setPersistenceRequired();
                }
                level.addFreshEntity(entity);
            });
        }
    }

    /** Sets a block only if it differs from the current state. */
    private static void set(ServerLevel level, BlockPos pos, BlockState state) {
        // Comparing by identity works because block states are shared singletons. This avoids
        // needless updates when a chunk is refilled.
        if (level.getBlockState(pos) != state) {
            level.setBlock(pos, state, FLAGS);
        }
    }

    private static void placeColumn(ServerLevel level, CityTemplate template, CityLayout layout,
                                    BlockPos.MutableBlockPos pos, int wx, int wz, int tx, int tz) {
        int bottom = template.base(tx, tz);
        // A negative base marks an empty template column, and that column is left untouched.
        if (bottom < 0) {
            return;
        }
        int dy = layout.yOffset();
        int surface = level.getHeight(Heightmap.Types.OCEAN_FLOOR, wx, wz) - 1;
        int ridge = level.getHeight(Heightmap.Types.WORLD_SURFACE, wx, wz) - 1;
        // Beds inside the church are left out.
        boolean church = CityChurch.inChurch(tx, tz);
        template.column(tx, tz, (y, s) -> set(level, pos.set(wx, y + dy, wz),
                church && s.is(BlockTags.BEDS) ? Blocks.AIR.defaultBlockState() : s.rotate(layout.rotation())));
        // Clear everything above the template's top.
        for (int y = template.top(tx, tz) + dy + 1; y <= ridge; y++) {
            set(level, pos.set(wx, y, wz), Blocks.AIR.defaultBlockState());
        }
        // Fill air and fluid between the sea floor and the template's base:
        // dirt just under the base, stone below.
        int support = bottom + dy - 1;
        for (int y = surface + 1; y <= support; y++) {
            BlockState ground = level.getBlockState(pos.set(wx, y, wz));
            if (ground.isAir() || !ground.getFluidState().isEmpty()) {
                // With support - y < 3, the top three blocks under the base become dirt. For
                // example, with support at 70, dirt goes at 68 to 70 and stone from 67 down.
                level.setBlock(pos, (support - y < 3 ? Blocks.DIRT : Blocks.STONE).defaultBlockState(), FLAGS);
            }
        }
        sealFluids(level, pos, wx, wz, support, false);
    }

    /**
     * How far the blended ground may sit above or below the template's edge
     * level at a given distance from the template.
     */
    private static int slack(double radius) {
        double over = Math.max(0.0, radius - 20.0);
        // Example: at radius 10 slack is 7; at radius 30 the excess of 10 adds 100/14, giving 22 +
        // 7 = 29. Growth is linear near the template and quadratic beyond 20 blocks, so far
        // columns may keep most of their natural height.
        return (int) (0.75 * radius + over * over / 14.0);
    }

    /** Air, leaves, logs, or a replaceable block without fluid. */
    private static boolean loose(BlockState state) {
        return state.isAir()
                || state.is(BlockTags.LEAVES)
                || state.is(BlockTags.LOGS)
                || (state.canBeReplaced() && state.getFluidState().isEmpty());
    }

    /**
     * Turns fluid in the 13 blocks from {@code floor} down into stone; with
     * {@code lavaOnly}, only lava.
     */
    private static void sealFluids(ServerLevel level, BlockPos.MutableBlockPos mut, int wx, int wz, int floor, boolean lavaOnly) {
        // The floor plus 12 blocks below it make 13 blocks. The scan also stops above the minimum
        // build height.
        for (int y = floor; y >= floor - 12 && y > level.getMinBuildHeight(); y--) {
            mut.set(wx, y, wz);
            BlockState state = level.getBlockState(mut);
            if (state.getFluidState().isEmpty() || (lavaOnly && !state.getFluidState().is(FluidTags.LAVA))) {
                continue;
            }
            set(level, mut, Blocks.STONE.defaultBlockState());
        }
    }

    private static void blendColumn(ServerLevel level, CityTemplate template, CityLayout layout,
                                    BlockPos.MutableBlockPos pos, int wx, int wz, int tx, int tz) {
        // Nearest template column and the distance to it; only columns within
        // 48 blocks of the template are blended.
        int ncx = Mth.clamp(tx, 0, template.width - 1);
        int ncz = Mth.clamp(tz, 0, template.length - 1);
        double dist = Math.sqrt((double) (tx - ncx) * (tx - ncx) + (double) (tz - ncz) * (tz - ncz));
        // Zero distance means the column clamps onto itself, which only happens inside the
        // template bounds. Such a column is left to placeColumn, so blending skips it.
        if (dist > CityLayout.BLEND || dist <= 0) {
            return;
        }
        int sea = level.getSeaLevel();
        int templateGround = template.ground(ncx, ncz);
        // A negative ground value means the template has no ground at that edge column. The target
        // then falls back to one below sea level.
        int target = templateGround >= 0 ? templateGround + layout.yOffset() : sea - 1;
        boolean water = templateGround >= 0 && template.water(ncx, ncz);
        int ridge = level.getHeight(Heightmap.Types.WORLD_SURFACE, wx, wz) - 1;
        int build = level.getMinBuildHeight();
        // Scan down past loose blocks to the ground.
        int ground = ridge;
        while (ground > build && loose(level.getBlockState(pos.set(wx, ground, wz)))) {
            ground--;
        }
        // If that is water, remember its surface and scan on to the bed.
        int waterTop = Integer.MIN_VALUE;
        if (level.getBlockState(pos.set(wx, ground, wz)).getFluidState().is(FluidTags.WATER)) {
            waterTop = ground;
            while (ground > build) {
                BlockState at = level.getBlockState(pos.set(wx, ground, wz));
                // Loose blocks such as seagrass or logs in the water are passed through too, until
                // a solid non-water block is reached.
                if (!at.getFluidState().is(FluidTags.WATER) && !loose(at)) {
                    break;
                }
                ground--;
            }
        }
        int foot = ground;
        // waterTop is only raised above MIN_VALUE when the scan started in water. So this holds
        // exactly when water stood over the bed.
        boolean surfaceWater = waterTop > foot;
        // Water beside template water is left as it is.
        if (water && surfaceWater) {
            return;
        }
        int slack = slack(dist);
        int top = target + slack;       // no higher to rise
        int bot = target - slack;       // no lower to settle
        BlockState bed = level.getBlockState(pos.set(wx, foot, wz));
        // A fluid or air block is never copied as the blend surface; stone is used in its place.
        if (!bed.getFluidState().isEmpty() || bed.isAir()) {
            bed = Blocks.STONE.defaultBlockState();
        }

        if (foot > top) {
            // Too high: cut down to the limit, flooding below sea level
            // beside template water.
            boolean rim = water && top < sea - 1;
            for (int y = top + 1; y <= ridge; y++) {
                set(level, pos.set(wx, y, wz),
                        rim && y <= sea - 1 ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState());
            }
            BlockState surface = rim ? Blocks.SAND.defaultBlockState() : bed;
            set(level, pos.set(wx, top, wz), surface);
            // The bed block is copied from the natural surface, so it may be grass. Solid blocks
            // under grass are turned to dirt so that the grass does not end up directly on stone.
            if (surface.is(Blocks.GRASS_BLOCK)) {
                for (int y = top - 1; y >= top - 2; y--) {
                    if (level.getBlockState(pos.set(wx, y, wz)).isSolid()) {
                        level.setBlock(pos, Blocks.DIRT.defaultBlockState(), FLAGS);
                    }
                }
            }
            sealFluids(level, pos, wx, wz, top - 1, false);
        } else if (foot < bot) {
            // Too low: fill up to the limit, topped with grass or, under
            // water or below sea level, sand.
            boolean sand = surfaceWater && bot < waterTop;
            for (int y = foot + 1; y < bot; y++) {
                BlockState at = level.getBlockState(pos.set(wx, y, wz));
                if (loose(at) || !at.getFluidState().isEmpty()) {
                    // Three layers of dirt sit under the new top (bot - y from 1 to 3), with stone
                    // beneath.
                    level.setBlock(pos, (bot - y <= 3 ? Blocks.DIRT : Blocks.STONE).defaultBlockState(), FLAGS);
                }
            }
            set(level, pos.set(wx, bot, wz),
                    (!sand && bot >= sea - 1 ? Blocks.GRASS_BLOCK : Blocks.SAND).defaultBlockState());
            // Remove trees left floating above the new ground.
            for (int y = bot + 1; y <= ridge; y++) {
                BlockState at = level.getBlockState(pos.set(wx, y, wz));
                if (at.is(BlockTags.LEAVES) || at.is(BlockTags.LOGS)) {
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), FLAGS);
                }
            }
            // Under surface water only lava is sealed, which keeps the surrounding lake intact. On
            // dry land every fluid below the new ground is sealed.
            sealFluids(level, pos, wx, wz, bot - 1, surfaceWater);
        } else {
            sealFluids(level, pos, wx, wz, foot, surfaceWater);
        }
    }

    // ---- persistence ----------------------------------------------------

    public static final class Data extends SavedData {
        private static final String ID = "huntik_cities";

        record City(long id, CityLayout layout, HashSet<Long> filled) {
            BoundingBox ring(CityTemplate template) {
                // The ring is the template box widened by the blend margin over the full height
                // range from -64 to 320. Chunks inside it get built or blended.
                return layout.box(template, -64, 320, true);
            }
        }

        final List<City> cities = new ArrayList<>();
        /** ids of cities whose church has been set up */
        final HashSet<Long> churchDone = new HashSet<>();
        /** ids of cities whose church beds have been cleared */
        final HashSet<Long> churchBedsCleared = new HashSet<>();

        static Data get(ServerLevel level) {
            return level.getDataStorage().computeIfAbsent(
                    new SavedData.Factory<>(Data::new, Data::load), ID);
        }

        static Data load(CompoundTag tag, HolderLookup.Provider registries) {
            Data data = new Data();
            ListTag list = tag.getList("Cities", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag t = list.getCompound(i);
                CityLayout layout = new CityLayout(t.getInt("OX"), t.getInt("OZ"),
                        Rotation.values()[Math.floorMod(t.getInt("Rot"), 4)], t.getInt("YOff"));
                data.cities.add(new City(t.getLong("Id"), layout, longSet(t.getLongArray("Filled"))));
            }
            data.churchDone.addAll(longSet(tag.getLongArray("ChurchDone")));
            data.churchBedsCleared.addAll(longSet(tag.getLongArray("ChurchBedsCleared")));
            return data;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            ListTag list = new ListTag();
            for (City city : cities) {
                CompoundTag t = new CompoundTag();
                t.putLong("Id", city.id);
                t.putInt("OX", city.layout.originX());
                t.putInt("OZ", city.layout.originZ());
                t.putInt("Rot", city.layout.rotation().ordinal());
                t.putInt("YOff", city.layout.yOffset());
                // The filled set is saved with each city, so built chunks are not rebuilt after a
                // restart.
                t.putLongArray("Filled", city.filled.stream().mapToLong(Long::longValue).toArray());
                list.add(t);
            }
            tag.put("Cities", list);
            tag.putLongArray("ChurchDone", churchDone.stream().mapToLong(Long::longValue).toArray());
            tag.putLongArray("ChurchBedsCleared", churchBedsCleared.stream().mapToLong(Long::longValue).toArray());
            return tag;
        }
    }

    // ---- queries --------------------------------------------------------

    /** Does any city reach over this point? */
    public static boolean insideCity(ServerLevel level, BlockPos pos) {
        if (level.dimension() != Level.OVERWORLD) {
            return false;
        }
        CityTemplate template = CityTemplate.get();
        if (template == null) {
            return false;
        }
        for (Data.City city : Data.get(level).cities) {
            // The tight box is used here, not the blend ring, over the level's own build height.
            if (city.layout.box(template, level.getMinBuildHeight(), level.getMaxBuildHeight(), false).isInside(pos)) {
                return true;
            }
        }
        return false;
    }

    /** Centre of the city nearest to {@code pos}, or null before any city stands. */
    @Nullable
    public static BlockPos nearestKnown(ServerLevel level, BlockPos pos) {
        CityTemplate template = CityTemplate.get();
        if (template == null) {
            return null;
        }
        BlockPos best = null;
        for (Data.City city : Data.get(level).cities) {
            // The centre column at sea level.
            BlockPos at = new BlockPos(city.layout.centreX(template), level.getSeaLevel(),
                    city.layout.centreZ(template));
            if (best == null || at.distSqr(pos) < best.distSqr(pos)) {
                best = at;
            }
        }
        return best;
    }

    private static HashSet<Long> longSet(long[] longs) {
        HashSet<Long> set = new HashSet<>();
        for (long l : longs) {
            set.add(l);
        }
        return set;
    }
}
