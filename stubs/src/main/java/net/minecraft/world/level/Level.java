// Stand-in for Minecraft's Level: plain state - dimension, side, times, weather, a block map, block entities and an entity list.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.ticks.LevelTicks;
import net.neoforged.neoforge.attachment.AttachmentHolder;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public abstract class Level extends AttachmentHolder implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

    private static final RegistryAccess BUILT_IN = new RegistryAccess.ImmutableRegistryAccess(BuiltInRegistries.REGISTRY);

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    protected long gameTime;
    protected long dayTime;
    protected boolean raining;
    protected boolean thundering;
    protected Difficulty difficulty = Difficulty.NORMAL;
    private final GameRules gameRules = new GameRules();
    private final WorldBorder worldBorder = new WorldBorder();
    // Sorted by position: a hash map of many BlockPos keys collides (Vec3i.hashCode) and slows to a crawl.
    private final Map<BlockPos, BlockState> blocks = new java.util.TreeMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    /** Block entities added since the last block-entity tick; their onLoad runs then, as NeoForge does. */
    private final java.util.List<BlockEntity> freshBlockEntities = new java.util.ArrayList<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    protected final LevelTicks<Block> blockTicks = new LevelTicks<>();
    protected final LevelTicks<net.minecraft.world.level.material.Fluid> fluidTicks = new LevelTicks<>();
    private DamageSources damageSources;
    private final Holder<Biome> biome = Holder.direct(new Biome());

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this(dimension, defaultType(dimension), isClientSide);
    }

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, boolean isClientSide) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.isClientSide = isClientSide;
    }

    private static DimensionType defaultType(ResourceKey<Level> dimension) {
        if (NETHER.equals(dimension)) return new DimensionType(false, true, 0, 256);
        if (END.equals(dimension)) return new DimensionType(false, false, 0, 256);
        return new DimensionType(true, false, -64, 384);
    }

    public ResourceKey<Level> dimension() { return dimension; }

    @Override
    public DimensionType dimensionType() { return dimensionType; }

    @Override
    public boolean isClientSide() { return isClientSide; }

    @Override
    public RegistryAccess registryAccess() { return BUILT_IN; }

    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(registryAccess());
        return damageSources;
    }

    @Override
    @Nullable
    public MinecraftServer getServer() { return null; }

    @Override
    public RandomSource getRandom() { return random; }

    public long getGameTime() { return gameTime; }

    public long getDayTime() { return dayTime; }

    public float getTimeOfDay(float partialTick) {
        double d = ((dayTime % 24000L) / 24000.0 - 0.25);
        if (d < 0) d += 1.0;
        double e = 0.5 - Math.cos(d * Math.PI) / 2.0;
        return (float) ((d * 2.0 + e) / 3.0);
    }

    /**
     * Day here means a sky-lit dimension with dayTime mod 24000 below 13000; Minecraft instead
     * checks the dimension's fixed time and the sky darkening.
     */
    public boolean isDay() { return dimensionType.hasSkyLight() && Math.floorMod(dayTime, 24000L) < 13000L; }

    public boolean isNight() { return dimensionType.hasSkyLight() && !isDay(); }

    public boolean isRaining() { return raining; }

    public boolean isThundering() { return thundering; }

    /**
     * Only rain and sky access are checked; Minecraft also checks the heightmap and that the
     * biome's precipitation at pos is rain.
     */
    public boolean isRainingAt(BlockPos pos) { return raining && canSeeSky(pos); }

    @Override
    public Difficulty getDifficulty() { return difficulty; }

    /**
     * Chunk inhabited time and moon brightness are passed as zero; Minecraft reads them from the
     * chunk and the moon phase.
     */
    @Override
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) { return new DifficultyInstance(difficulty, gameTime, 0L, 0.0F); }

    public GameRules getGameRules() { return gameRules; }

    public WorldBorder getWorldBorder() { return worldBorder; }

    @Override
    public int getHeight() { return dimensionType.height(); }

    @Override
    public int getMinBuildHeight() { return dimensionType.minY(); }

    @Override
    public int getSeaLevel() { return 63; }

    // blocks

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    /**
     * No build-height check, neighbour update, shape update or client sync is done for any flags
     * value, and only UPDATE_MOVE_BY_PISTON is read; Minecraft acts on the flags and returns false
     * outside the build height.
     */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockPos key = pos.immutable();
        BlockState old = getBlockState(key);
        if (old == state) return false;
        if (state.isAir()) blocks.remove(key);
        else blocks.put(key, state);
        boolean moved = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        // As the chunk does on the server: the old state hears of its removal while its block entity is still there.
        if (!isClientSide) old.onRemove(this, key, state, moved);
        BlockEntity be = blockEntities.get(key);
        if (be != null && old.getBlock() != state.getBlock()) {
            be.setRemoved();
            blockEntities.remove(key);
            be = null;
        }
        if (!isClientSide) state.onPlace(this, key, old, moved);
        if (be != null) {
            be.setBlockState(state);
        } else if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity created = entityBlock.newBlockEntity(key, state);
            if (created != null) setBlockEntity(created);
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }

    /**
     * dropBlock and entity are ignored, so nothing drops and no break event or game event is sent,
     * unlike Minecraft.
     */
    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity entity) {
        if (getBlockState(pos).isAir()) return false;
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL);
    }

    public boolean isLoaded(BlockPos pos) { return !isOutsideBuildHeight(pos); }

    @Override
    public boolean hasChunk(int x, int z) { return true; }

    @Override
    public LevelChunk getChunk(int x, int z) { return chunks.computeIfAbsent(ChunkPos.asLong(x, z), k -> new LevelChunk(this, new ChunkPos(x, z))); }

    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    @Override
    public LevelChunk getChunk(BlockPos pos) { return getChunkAt(pos); }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) {
            if (type.isOpaque().test(getBlockState(new BlockPos(x, y, z)))) return y + 1;
        }
        return getMinBuildHeight();
    }

    /**
     * One biome serves every position, whereas Minecraft looks the biome up by position.
     */
    @Override
    public Holder<Biome> getBiome(BlockPos pos) { return biome; }

    /**
     * No light is propagated: the result is 15 where the sky is visible by day, else the block's
     * own emission; Minecraft takes the stored sky light minus the sky darkening and the
     * propagated block light.
     */
    @Override
    public int getMaxLocalRawBrightness(BlockPos pos) {
        int light = getBlockState(pos).getLightEmission();
        return canSeeSky(pos) && isDay() ? 15 : light;
    }

    /**
     * Any colliding block whose cell meets the box's whole-block range counts as a full cube;
     * Minecraft tests each block's collision shape.
     */
    @Override
    public boolean noCollision(AABB box) {
        int x0 = (int) Math.floor(box.minX), x1 = (int) Math.ceil(box.maxX);
        int y0 = (int) Math.floor(box.minY), y1 = (int) Math.ceil(box.maxY);
        int z0 = (int) Math.floor(box.minZ), z1 = (int) Math.ceil(box.maxZ);
        for (BlockPos p : blocks.keySet()) {
            if (p.getX() >= x0 && p.getX() < x1 && p.getY() >= y0 && p.getY() < y1 && p.getZ() >= z0 && p.getZ() < z1) {
                BlockState s = blocks.get(p);
                if (s.getBlock().properties().hasCollision && !s.isAir()) return false;
            }
        }
        return true;
    }

    // block entities

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        BlockEntity old = blockEntities.put(pos, blockEntity);
        if (old != null && old != blockEntity) old.setRemoved();
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
        if (old != blockEntity) freshBlockEntities.add(blockEntity);
    }

    /** Runs onLoad for the block entities added since the last call (the start of a block-entity tick). */
    protected void loadFreshBlockEntities() {
        if (freshBlockEntities.isEmpty()) return;
        java.util.List<BlockEntity> fresh = java.util.List.copyOf(freshBlockEntities);
        freshBlockEntities.clear();
        for (BlockEntity be : fresh) {
            if (!be.isRemoved()) be.onLoad();
        }
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) be.setRemoved();
    }

    public Collection<BlockEntity> blockEntities() { return blockEntities.values(); }

    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}

    // ticks

    @Override
    public LevelTicks<Block> getBlockTicks() { return blockTicks; }

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) { blockTicks.schedule(pos, block, gameTime + delay); }

    @Override
    public void scheduleTick(BlockPos pos, net.minecraft.world.level.material.Fluid fluid, int delay) { fluidTicks.schedule(pos, fluid, gameTime + delay); }

    // entities

    @Override
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved()) return false;
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, false)).isCanceled()) return false;
        entity.setLevel(this);
        if (!entities.contains(entity)) entities.add(entity);
        return true;
    }

    public List<Entity> entityList() {
        entities.removeIf(Entity::isRemoved);
        return entities;
    }

    @Nullable
    public Entity getEntity(int id) {
        for (Entity e : entityList()) if (e.getId() == id) return e;
        return null;
    }

    @Override
    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entityList()) {
            if (e != except && e.getBoundingBox().intersects(box) && predicate.test(e)) out.add(e);
        }
        return out;
    }

    @Override
    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity e : entityList()) {
            T t = test.tryCast(e);
            if (t != null && e.getBoundingBox().intersects(box) && predicate.test(t)) out.add(t);
        }
        return out;
    }

    @Override
    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entityList()) if (e instanceof Player p) out.add(p);
        return out;
    }

    public void broadcastDamageEvent(Entity entity, net.minecraft.world.damagesource.DamageSource source) {}

    // effects: nothing is played or shown

    @Override
    public void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public void playSound(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {}

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}

    public void addParticle(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) {}

    @Override
    public void levelEvent(@Nullable Player player, int type, BlockPos pos, int data) {}

    @Override
    public void gameEvent(@Nullable Entity entity, Holder<GameEvent> event, BlockPos pos) {}
}
