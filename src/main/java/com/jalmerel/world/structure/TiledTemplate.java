package com.jalmerel.world.structure;

import com.jalmerel.HuntikMod;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.phys.shapes.BitSetDiscreteVoxelShape;
import net.minecraft.world.phys.shapes.DiscreteVoxelShape;

/**
 * Shared placement of <em>tiled</em> templates: large structures split into a grid of {@link #TILE}-wide tiles stored at
 * {@code tiles/<path>/<x>_<z>} under the template's namespace.
 */
public final class TiledTemplate {
    private TiledTemplate() {}

    /** Tile footprint on each horizontal axis. */
    public static final int TILE = 16;

    /** A structure piece whose huge template is assembled from {@link #TILE} cells. */
    public interface Tiled {
        String tiledTemplateName();
    }

    /**
     * Loads tile ({@code tx}, {@code tz}) of the named template. Empty if the name does not parse, an index is negative, or the
     * manager has no such tile.
     */
    public static Optional<StructureTemplate> tile(StructureTemplateManager manager, String name, int tx, int tz) {
        // tryParse gives null for a malformed name, which then yields no tile.
        ResourceLocation id = ResourceLocation.tryParse(name);
        if (id == null || tx < 0 || tz < 0) {
            return Optional.empty();
        }
        return manager.get(ResourceLocation.fromNamespaceAndPath(id.getNamespace(),
                "tiles/" + id.getPath() + "/" + tx + "_" + tz));
    }

    /**
     * Places every tile of {@code mass} that overlaps {@code chunkBox}. Unless the settings already know the shape, the shapes of
     * all placed blocks are then updated together, as one region.
     */
    public static void place(WorldGenLevel level, String name, StructureTemplate mass, BlockPos origin,
                             StructurePlaceSettings settings, BoundingBox chunkBox, RandomSource random) {
        // The template instance only supplies the size; the tiles themselves come from the level's manager.
        StructureTemplateManager manager = level.getLevel().getStructureManager();
        Vec3i size = mass.getSize();
        int sx = size.getX(), sz = size.getZ();
        // Cell counts round up, so a partial last tile is still loaded; 88 wide gives 6 cells.
        int cellsX = (sx + TILE - 1) / TILE, cellsZ = (sz + TILE - 1) / TILE;

        boolean knownShape = settings.getKnownShape();
        List<BlockPos> placed = new ArrayList<>();
        // The chunk box clips each tile's placement to the chunk being generated.
        settings.setBoundingBox(chunkBox);
        // The known-shape flag is forced on so that each tile skips its own shape updates; they
        // are run once for all tiles below, and the finally block restores the caller's flag.
        settings.setKnownShape(true);
        try {
            for (int ix = 0; ix < cellsX; ix++) {
                int cellX = origin.getX() + ix * TILE;
                // Cells wholly outside the chunk are skipped before any tile is loaded.
                if (cellX > chunkBox.maxX() || cellX + TILE - 1 < chunkBox.minX()) {
                    continue;
                }
                for (int iz = 0; iz < cellsZ; iz++) {
                    int cellZ = origin.getZ() + iz * TILE;
                    if (cellZ > chunkBox.maxZ() || cellZ + TILE - 1 < chunkBox.minZ()) {
                        continue;
                    }
                    Optional<StructureTemplate> tile = tile(manager, name, ix, iz);
                    if (tile.isEmpty()) {
                        continue; // no tile for this cell
                    }
                    BlockPos rootPos = origin.offset(ix * TILE, 0, iz * TILE);
                    // The shape pass is skipped when the tile placed nothing or when the caller
                    // already had a known shape.
                    if (!tile.get().placeInWorld(level, rootPos, rootPos, settings, random, 2) || knownShape) {
                        continue;
                    }
                    for (StructureTemplate.StructureBlockInfo block : blocks(tile.get())) {
                        BlockPos placedPos = rootPos.offset(block.pos());
                        // Only blocks that land inside this chunk are recorded, because blocks
                        // outside it were clipped and not placed.
                        if (chunkBox.isInside(placedPos)) {
                            placed.add(placedPos);
                        }
                    }
                }
            }
        } finally {
            settings.setKnownShape(knownShape);
        }

        if (knownShape || placed.isEmpty()) {
            return;
        }
        int startX = Integer.MAX_VALUE, startY = Integer.MAX_VALUE, startZ = Integer.MAX_VALUE;
        int endX = Integer.MIN_VALUE, endY = Integer.MIN_VALUE, endZ = Integer.MIN_VALUE;
        for (BlockPos pos : placed) {
            startX = Math.min(startX, pos.getX());
            startY = Math.min(startY, pos.getY());
            startZ = Math.min(startZ, pos.getZ());
            endX = Math.max(endX, pos.getX());
            endY = Math.max(endY, pos.getY());
            endZ = Math.max(endZ, pos.getZ());
        }
        // The voxel shape covers the bounding cube of all placed blocks, so neighbours across tile
        // seams are updated together.
        DiscreteVoxelShape shape = new BitSetDiscreteVoxelShape(
                endX - startX + 1, endY - startY + 1, endZ - startZ + 1);
        for (BlockPos pos : placed) {
            shape.fill(pos.getX() - startX, pos.getY() - startY, pos.getZ() - startZ);
        }
        StructureTemplate.updateShapeAtEdge(level, 2, shape, startX, startY, startZ);
        for (BlockPos pos : placed) {
            BlockState stateBefore = level.getBlockState(pos);
            BlockState settled = Block.updateFromNeighbourShapes(stateBefore, level, pos);
            if (stateBefore != settled) {
                // the same repair + update pair StructureTemplate runs when it owns the shape
                level.setBlock(pos, settled, 2 | Block.UPDATE_KNOWN_SHAPE);
            }
            level.blockUpdated(pos, settled.getBlock());
        }
    }

    /** The cached block list of one tile, read from the template's private palettes by reflection. */
    static List<StructureTemplate.StructureBlockInfo> blocks(StructureTemplate tile) {
        // The cache is shared across worldgen threads, so both the read and the fill happen under
        // the lock.
        synchronized (BLOCKS) {
            List<StructureTemplate.StructureBlockInfo> cached = BLOCKS.get(tile);
            if (cached != null) {
                return cached;
            }
            // A failed read caches an empty list, so the reflection is not retried for that tile
            // and the tile gets no shape update.
            List<StructureTemplate.StructureBlockInfo> list = List.of();
            try {
                if (PALETTES == null) {
                    PALETTES = StructureTemplate.class.getDeclaredField("palettes");
                    PALETTES.setAccessible(true);
                }
                @SuppressWarnings("unchecked")
                List<StructureTemplate.Palette> palettes = (List<StructureTemplate.Palette>) PALETTES.get(tile);
                if (!palettes.isEmpty()) {
                    // Only the first palette is read.
                    list = palettes.get(0).blocks();
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                HuntikMod.LOGGER.error("Tiled template: cannot read a tile's blocks", e);
            }
            BLOCKS.put(tile, list);
            return list;
        }
    }

    /**
     * Weak keys let the cached lists go when the template is dropped.
     */
    private static final Map<StructureTemplate, List<StructureTemplate.StructureBlockInfo>> BLOCKS
            = new WeakHashMap<>();
    private static Field PALETTES;
}
