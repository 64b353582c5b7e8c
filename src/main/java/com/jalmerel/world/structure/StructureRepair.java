/*
 * Collects packed positions of chunks reported as newly generated in the overworld, then after
 * each server tick drains that queue in bounded batches. For each loaded chunk it finds the starts
 * of structures in the huntik namespace and rewrites template blocks that differ from the world.
 * Block lists come from index, which reads a template's single palette by reflection and groups
 * its blocks by template-space chunk. Pieces whose own template yields nothing fall back to
 * TiledTemplate tiles. The queue, retry counts and index are static and shared, and they are all
 * cleared when the server stops.
 */
package com.jalmerel.world.structure;

import com.jalmerel.HuntikMod;
import com.jalmerel.klaus.KlausCatalogBlock;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Restores the template blocks of Huntik structure pieces in newly generated overworld chunks,
 * spreading the work over server ticks. Only unrotated, unmirrored pieces are restored, and blocks
 * holding a block entity are left alone.
 */
@EventBusSubscriber(modid = "huntik")
public final class StructureRepair {

    /** Time spent on repairs per server tick. */
    private static final long BUDGET_NANOS = 6_000_000L;

    /**
     * Duplicates are not filtered, so a chunk that is queued twice is repaired twice.
     */
    private static final ConcurrentLinkedQueue<Long> NEW_CHUNKS = new ConcurrentLinkedQueue<>();
    /**
     * Counts how often each queued chunk was found unloaded. It is touched only from onTick and
     * onStopping.
     */
    private static final Map<Long, Integer> RETRIES = new HashMap<>();

    /** Per-chunk block lists for each template, built once. */
    private static final Map<StructureTemplate, Map<Long, List<StructureTemplate.StructureBlockInfo>>>
            INDEX = new WeakHashMap<>();

    /** Template internals we read to index templates by chunk. */
    private static Field palettesField;

    private StructureRepair() {
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        // Only newly generated overworld chunks are queued.
        if (event.isNewChunk() && event.getLevel() instanceof ServerLevel level
                && level.dimension() == Level.OVERWORLD) {
            NEW_CHUNKS.add(event.getChunk().getPos().toLong());
        }
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // Statics outlive a server in the same process, so a later server would otherwise inherit
        // stale chunk keys and cached templates.
        NEW_CHUNKS.clear();
        RETRIES.clear();
        INDEX.clear();
    }

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post event) {
        if (NEW_CHUNKS.isEmpty()) {
            return;
        }
        // Only the overworld is read, which matches the dimension filter in onChunkLoad.
        ServerLevel level = event.getServer().overworld();
        long deadline = System.nanoTime() + BUDGET_NANOS;
        int attempts = 0;
        int limit = Math.min(256, NEW_CHUNKS.size());
        Long packed;
        // Each tick stops at the time budget, at 256 polls, or once as many polls as the queue
        // held at the start of the tick have run, whichever comes first. A re-queued unloaded
        // chunk therefore waits for a later tick, and a queue of only retries cannot spin for
        // the whole budget.
        while (System.nanoTime() < deadline && attempts++ < limit
                && (packed = NEW_CHUNKS.poll()) != null) {
            long key = packed;
            // getChunkNow neither loads nor generates the chunk; null means the chunk is not yet
            // available as a full chunk.
            LevelChunk chunk = level.getChunkSource().getChunkNow(ChunkPos.getX(key),
                    ChunkPos.getZ(key));
            if (chunk == null) {
                // Retry a chunk that is not loaded yet, up to 100 times.
                if (RETRIES.merge(key, 1, Integer::sum) < 100) {
                    NEW_CHUNKS.add(key);
                } else {
                    RETRIES.remove(key);
                }
                continue;
            }

            RETRIES.remove(key);
            try {
                // A failure is logged and the chunk is not queued again, so the rest of the batch
                // still runs.
                repair(level, chunk.getPos());
            } catch (RuntimeException e) {
                HuntikMod.LOGGER.error("Structure repair failed in chunk {}", chunk.getPos(), e);
            }
        }
    }

    private static void repair(ServerLevel level, ChunkPos pos) {
        Registry<Structure> registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        // Only starts whose registry id is in the huntik namespace are repaired.
        List<StructureStart> starts = level.structureManager().startsForStructure(pos, structure -> {
            ResourceLocation id = registry.getKey(structure);
            return id != null && "huntik".equals(id.getNamespace());
        });
        if (starts.isEmpty()) {
            return;
        }

        // The box spans the full build height, so the intersection test is decided by x and z
        // alone.
        BoundingBox chunkBox = new BoundingBox(pos.getMinBlockX(), level.getMinBuildHeight(),
                pos.getMinBlockZ(), pos.getMaxBlockX(), level.getMaxBuildHeight() - 1,
                pos.getMaxBlockZ());

        for (StructureStart start : starts) {
            for (StructurePiece piece : start.getPieces()) {
                // Pieces that are not TemplateStructurePiece are skipped.
                if (piece instanceof TemplateStructurePiece tp
                        && piece.getBoundingBox().intersects(chunkBox)) {
                    restore(level, tp, chunkBox);
                }
            }
        }
    }

    private static void restore(ServerLevel level, TemplateStructurePiece piece, BoundingBox chunk) {
        Map<Long, List<StructureTemplate.StructureBlockInfo>> index = index(piece.template());
        // The tiled fallback is used only when the piece's own template produced an empty index.
        String tiledTemplate = index.isEmpty() && piece instanceof TiledTemplate.Tiled tp
                ? tp.tiledTemplateName() : null;
        if (index.isEmpty() && tiledTemplate == null) {
            return;
        }

        StructurePlaceSettings settings = piece.placeSettings();
        BlockPos origin = piece.templatePosition();
        // Index positions are added straight to the origin, which matches the world only for
        // unrotated, unmirrored placement.
        if (settings.getRotation() != Rotation.NONE || settings.getMirror() != Mirror.NONE) {
            return;
        }

        // Template-space chunk range this world chunk covers.
        int minCx = (chunk.minX() - origin.getX()) >> 4;
        // The arithmetic shift floors negative offsets. With origin x 100 and a chunk spanning
        // 96..111, the range is (96-100)>>4 = -1 to (111-100)>>4 = 0, which is two template
        // chunks.
        int maxCx = (chunk.maxX() - origin.getX()) >> 4;
        int minCz = (chunk.minZ() - origin.getZ()) >> 4;
        int maxCz = (chunk.maxZ() - origin.getZ()) >> 4;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        for (int cx = minCx; cx <= maxCx; cx++) {
            for (int cz = minCz; cz <= maxCz; cz++) {
                List<StructureTemplate.StructureBlockInfo> blocks;
                int baseX = origin.getX();
                int baseZ = origin.getZ();
                if (tiledTemplate == null) {
                    blocks = index.get(ChunkPos.asLong(cx, cz));
                } else {
                    // A tile is looked up with the same template-chunk coordinates and shifted by
                    // cx*16 blocks below.
                    Optional<StructureTemplate> tile = TiledTemplate.tile(
                            level.getStructureManager(), tiledTemplate, cx, cz);
                    if (tile.isEmpty()) {
                        continue;
                    }
                    // A tile stores positions inside itself, so its contents are offset by the
                    // tile's place in the template.
                    blocks = new ArrayList<>();
                    // A tile's per-chunk lists are flattened, because its positions are tile-local
                    // and get offset as a whole.
                    for (List<StructureTemplate.StructureBlockInfo> chunkBlocks
                            : index(tile.get()).values()) {
                        blocks.addAll(chunkBlocks);
                    }
                    baseX += cx * 16;
                    baseZ += cz * 16;
                }
                // A null list means the template has no indexed blocks in that template chunk.
                if (blocks == null) {
                    continue;
                }
                for (StructureTemplate.StructureBlockInfo info : blocks) {
                    cursor.set(baseX + info.pos().getX(), origin.getY() + info.pos().getY(),
                            baseZ + info.pos().getZ());
                    // A template chunk can straddle two world chunks when the origin is not
                    // chunk-aligned, so blocks outside this chunk are left for that chunk's own
                    // pass.
                    if (!chunk.isInside(cursor)) {
                        continue;
                    }
                    BlockState wanted = info.state();
                    // BlockState instances are shared, so == compares the full state.
                    BlockState current = level.getBlockState(cursor);

                    // Never touch a block entity; its contents are not in the template.
                    if (current == wanted || current.hasBlockEntity()) {
                        continue;
                    }

                    // Snow lying where the template has air is left alone.
                    if (wanted.isAir() && (current.is(Blocks.SNOW)
                            || current.is(Blocks.POWDER_SNOW))) {
                        continue;
                    }
                    // A Klaus catalog block keeps its current state.
                    if (current.getBlock() == wanted.getBlock()
                            && current.getBlock() instanceof KlausCatalogBlock) {
                        continue;
                    }

                    // Fit the state to its neighbours, unless that would change the block itself.
                    BlockState shaped = Block.updateFromNeighbourShapes(wanted, level, cursor);
                    // The wanted state is still used if the neighbour update would swap the block.
                    if (shaped.getBlock() != wanted.getBlock()) {
                        shaped = wanted;
                    }
                    if (current == shaped) {
                        continue;
                    }
                    // UPDATE_KNOWN_SHAPE stops neighbours from reshaping, and no neighbour-update
                    // flag is set, so only clients are told of the change.
                    level.setBlock(cursor, shaped, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                }
            }
        }
    }

    private static Map<Long, List<StructureTemplate.StructureBlockInfo>> index(StructureTemplate template) {
        // WeakHashMap is not thread-safe, and its weak keys let templates that are no longer
        // referenced drop out of the cache.
        synchronized (INDEX) {
            Map<Long, List<StructureTemplate.StructureBlockInfo>> cached = INDEX.get(template);
            if (cached != null) {
                return cached;
            }
            Map<Long, List<StructureTemplate.StructureBlockInfo>> built = new HashMap<>();
            try {
                // The Field is looked up once and reused; it is set under the same lock.
                if (palettesField == null) {
                    palettesField = StructureTemplate.class.getDeclaredField("palettes");
                    palettesField.setAccessible(true);
                }
                @SuppressWarnings("unchecked")
                List<StructureTemplate.Palette> palettes =
                        (List<StructureTemplate.Palette>) palettesField.get(template);
                // Only single-palette templates are indexed, and only blocks without block entity
                // data or structure tooling.
                if (palettes.size() == 1) {
                    for (StructureTemplate.StructureBlockInfo info : palettes.get(0).blocks()) {
                        if (info.nbt() != null
                                || info.state().is(Blocks.STRUCTURE_VOID)
                                || info.state().is(Blocks.JIGSAW)
                                || info.state().is(Blocks.STRUCTURE_BLOCK)) {
                            continue;
                        }
                        // Template positions are grouped by 16-block cells: x 37, z 5 goes under
                        // template chunk (2, 0).
                        built.computeIfAbsent(ChunkPos.asLong(info.pos().getX() >> 4,
                                info.pos().getZ() >> 4), k -> new ArrayList<>()).add(info);
                    }
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                HuntikMod.LOGGER.error("Structure repair: cannot read a template", e);
            }
            // A failed or multi-palette template also caches its empty map, so it is read and
            // logged only once.
            INDEX.put(template, built);
            return built;
        }
    }
}
