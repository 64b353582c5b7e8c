package com.jalmerel.world.structure;

import com.jalmerel.registry.ModWorldgen;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Fills the natural ground up around the underground part of a template-backed structure, so it
 * sits buried in stone. With a skirt the fill spreads past the footprint as a graded mound.
 */
public final class StructureBurialPiece extends StructurePiece {

    /** Solid cover kept above the template's underground blocks. */
    public static final int COVER = 3;
    /** Deepest the fill can go below the ground level. */
    private static final int MAX_FILL = 72;

    private final String templateName;
    private final BlockPos origin;
    private final int groundY;
    private final int sizeX;
    private final int sizeZ;
    private final int groundLayer;
    /** How far past the template footprint the fill may spread. 0 stops the fill at the
     *  footprint; above 0 grades a mound around it. */
    private final int skirt;
    /** Footprints left open to the surface, as four ints each: minX, minZ, maxX, maxZ. */
    private final int[] openBoxes;

    /** How far above the ground level a mound may rise. */
    private static final int MOUND_RISE = 6;

    public StructureBurialPiece(String templateName, BlockPos origin, int groundY,
            int sizeX, int sizeZ, int groundLayer) {
        this(templateName, origin, groundY, sizeX, sizeZ, groundLayer, 0, new int[0]);
    }

    /**
     * @param openBoxes footprints left open to the surface, given in local template coordinates
     *     and measured from the template origin
     */
    public StructureBurialPiece(String templateName, BlockPos origin, int groundY,
            int sizeX, int sizeZ, int groundLayer, int skirt, int[] openBoxes) {
        // The box reaches MAX_FILL below ground so fillColumn can dig that deep. It rises
        // MOUND_RISE above ground only when there is a skirt, because only a mound builds above
        // ground level.
        super(ModWorldgen.STRUCTURE_BURIAL_PIECE.get(), 0,
                new BoundingBox(origin.getX() - skirt, groundY - MAX_FILL,
                        origin.getZ() - skirt,
                        origin.getX() + sizeX - 1 + skirt, groundY + (skirt > 0 ? MOUND_RISE : 0),
                        origin.getZ() + sizeZ - 1 + skirt));
        this.skirt = skirt;
        this.openBoxes = openBoxes;
        this.templateName = templateName;
        this.origin = origin;
        this.groundY = groundY;
        this.sizeX = sizeX;
        this.sizeZ = sizeZ;
        this.groundLayer = groundLayer;
        // With a null orientation the piece keeps its box as given, without rotating it.
        setOrientation(null);
    }

    /**
     * This reads back the tags written by addAdditionalSaveData. Each key must match the one
     * written there.
     */
    public StructureBurialPiece(StructurePieceSerializationContext context, CompoundTag tag) {
        super(ModWorldgen.STRUCTURE_BURIAL_PIECE.get(), tag);
        this.templateName = tag.getString("Template");
        this.origin = new BlockPos(tag.getInt("OX"), tag.getInt("OY"), tag.getInt("OZ"));
        this.groundY = tag.getInt("GY");
        this.sizeX = tag.getInt("SX");
        this.sizeZ = tag.getInt("SZ");
        this.groundLayer = tag.getInt("GL");
        this.skirt = tag.getInt("Skirt");
        this.openBoxes = tag.getIntArray("Open");
    }

    @Override
    protected void addAdditionalSaveData(
            StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putString("Template", templateName);
        tag.putInt("OX", origin.getX());
        tag.putInt("OY", origin.getY());
        tag.putInt("OZ", origin.getZ());
        tag.putInt("GY", groundY);
        tag.putInt("SX", sizeX);
        tag.putInt("SZ", sizeZ);
        tag.putInt("GL", groundLayer);
        tag.putInt("Skirt", skirt);
        tag.putIntArray("Open", openBoxes);
    }

    private boolean open(int x, int z) {
        // The loop steps in groups of four and ignores a trailing group shorter than four. An
        // empty array leaves every column covered.
        for (int i = 0; i + 3 < openBoxes.length; i += 4) {
            if (x >= openBoxes[i] && z >= openBoxes[i + 1]
                    && x <= openBoxes[i + 2] && z <= openBoxes[i + 3]) {
                return true;
            }
        }
        return false;
    }

    /**
     * The y a column inside this piece's own footprint asks to be filled to, or {@code MIN_VALUE}
     * outside the footprint or where the template has nothing underground.
     */
    private int ownTarget(int[] tops, int x, int z) {
        if (x < 0 || z < 0 || x >= sizeX || z >= sizeZ) {
            return Integer.MIN_VALUE;
        }
        // tops is indexed row by row along z, with sizeX entries per row.
        int top = tops[z * sizeX + x];
        // A column is filled COVER blocks above its highest underground block, but never above the
        // mound's maximum height.
        return top < 0 ? Integer.MIN_VALUE : Math.min(origin.getY() + top + COVER,
                groundY + MOUND_RISE);
    }

    /** Fills each column to the highest demand of the footprint columns within the skirt, lowered
     *  by the distance to them, so the mound slopes down to the land around it. */
    private void postProcessMound(WorldGenLevel level, int[] tops, BoundingBox chunkBounds) {
        int minX = Math.max(chunkBounds.minX(), this.boundingBox.minX());
        int maxX = Math.min(chunkBounds.maxX(), this.boundingBox.maxX());
        int minZ = Math.max(chunkBounds.minZ(), this.boundingBox.minZ());
        int maxZ = Math.min(chunkBounds.maxZ(), this.boundingBox.maxZ());
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // The search is a square of side 2*reach+1 around each column. Its cost grows with the
        // square of the skirt for every column in the chunk.
        final int reach = skirt;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                int px = x - origin.getX();
                int pz = z - origin.getZ();
                int demand = Integer.MIN_VALUE;
                for (int dx = -reach; dx <= reach; dx++) {
                    for (int dz = -reach; dz <= reach; dz++) {
                        int demanded = ownTarget(tops, px + dx, pz + dz);
                        if (demanded == Integer.MIN_VALUE) {
                            continue;
                        }
                        // The rise is the Euclidean distance rounded up. For example, dx=3 and
                        // dz=4 give 5, so the target drops one block per block of distance.
                        int rise = (int) Math.ceil(Math.sqrt(dx * dx + dz * dz));
                        // Columns beyond a circle of radius skirt are skipped, which keeps the
                        // mound round instead of square.
                        if (rise > reach) {
                            continue;
                        }
                        demand = Math.max(demand, demanded - rise);
                    }
                }
                if (demand == Integer.MIN_VALUE) {
                    continue;
                }
                // A shaft breaks the surface instead of capping it, so its square has nothing to
                // build up for.
                if (open(px, pz)) {
                    demand = Math.min(demand, groundY);
                }
                fillColumn(level, pos, x, z, demand);
            }
        }
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager,
            ChunkGenerator generator, RandomSource random, BoundingBox chunkBounds,
            ChunkPos chunkPos, BlockPos pivot) {
        // Tops are cached by template name and ground layer, so every chunk touched by this piece
        // reuses a single scan.
        int[] tops = undergroundTops(level.getLevel().getStructureManager(), templateName,
                sizeX, sizeZ, groundLayer);
        if (tops.length == 0) {
            return;
        }
        // A mound spreads past the footprint, so it is graded separately.
        if (skirt > 0) {
            postProcessMound(level, tops, chunkBounds);
            return;
        }
        int minX = Math.max(chunkBounds.minX(), this.boundingBox.minX());
        int maxX = Math.min(chunkBounds.maxX(), this.boundingBox.maxX());
        int minZ = Math.max(chunkBounds.minZ(), this.boundingBox.minZ());
        int maxZ = Math.min(chunkBounds.maxZ(), this.boundingBox.maxZ());
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                int lx = x - origin.getX();
                int lz = z - origin.getZ();
                // No bounds check is needed here. Without a skirt the bounding box is exactly the
                // footprint, so lx and lz always fall in 0..size-1.
                int top = tops[lz * sizeX + lx];
                if (top < 0) {
                    continue;
                }
                // The footprint fill stops at ground level, so burial never builds the land up
                // above its surroundings.
                fillColumn(level, pos, x, z, Math.min(origin.getY() + top + COVER, groundY));
            }
        }
    }

    /** Cover a column up to {@code target}, unless its surface is already at or above it. */
    private void fillColumn(WorldGenLevel level, BlockPos.MutableBlockPos pos,
            int x, int z, int target) {
        // OCEAN_FLOOR_WG counts only solid blocks, so the surface is found under water and the
        // fill replaces water.
        int surface = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z) - 1;
        if (surface >= target) {
            return;
        }

        // Fill no deeper than MAX_FILL below the ground level.
        int fillFrom = Math.max(surface + 1, groundY - MAX_FILL);
        if (fillFrom > target) {
            return;
        }
        BlockState top = level.getBlockState(pos.set(x, surface, z));
        // Air or fluid is not copied as fill, so stone is used in its place.
        if (top.isAir() || !top.getFluidState().isEmpty()) {
            top = Blocks.STONE.defaultBlockState();
        }

        // Soil belongs only on top; below a soil surface the fill uses the block under it.
        BlockState cap = level.getBlockState(pos.set(x, surface - 1, z));
        if (cap.isAir() || !cap.getFluidState().isEmpty()) {
            cap = top;
        }
        BlockState state = isSoilTop(top) ? cap : top;
        for (int y = fillFrom; y < target; y++) {
            level.setBlock(pos.set(x, y, z), state, Block.UPDATE_CLIENTS);
        }
        // The topmost block takes the surface block, except for a footprint fill reaching the
        // ground level.
        level.setBlock(pos.set(x, target, z),
                target >= groundY && skirt <= 0 ? state : top, Block.UPDATE_CLIENTS);
    }

    private static boolean isSoilTop(BlockState state) {
        Block block = state.getBlock();
        return block == Blocks.GRASS_BLOCK || block == Blocks.PODZOL || block == Blocks.MYCELIUM
                || block == Blocks.SNOW_BLOCK || block == Blocks.MOSS_BLOCK
                || block == Blocks.DIRT_PATH;
    }

    private static int[] undergroundTops(StructureTemplateManager manager, String templateName,
            int sizeX, int sizeZ, int groundLayer) {
        // Sizes are not part of the key, so one template must always be passed with the same sizeX
        // and sizeZ.
        return TOPS.computeIfAbsent(templateName + "#" + groundLayer, key -> {
            int[] tops = new int[sizeX * sizeZ];
            Arrays.fill(tops, -1);

            // The template is stored in 16 by 16 tiles. A span of 134 needs 9 tiles and a span of
            // 167 needs 11.
            int tilesX = (sizeX + TiledTemplate.TILE - 1) / TiledTemplate.TILE;
            int tilesZ = (sizeZ + TiledTemplate.TILE - 1) / TiledTemplate.TILE;
            for (int tx = 0; tx < tilesX; tx++) {
                for (int tz = 0; tz < tilesZ; tz++) {
                    Optional<StructureTemplate> tile = TiledTemplate.tile(
                            manager, templateName, tx, tz);
                    if (tile.isEmpty()) {
                        continue;
                    }
                    for (StructureTemplate.StructureBlockInfo b
                            : TiledTemplate.blocks(tile.get())) {
                        BlockState state = b.state();
                        if (state.isAir() || state.is(Blocks.STRUCTURE_VOID)) {
                            continue;
                        }
                        int y = b.pos().getY();
                        // Only blocks below groundLayer count. Everything at or above it is
                        // treated as being above ground.
                        if (y >= groundLayer) {
                            continue;
                        }
                        int lx = tx * TiledTemplate.TILE + b.pos().getX();
                        int lz = tz * TiledTemplate.TILE + b.pos().getZ();
                        // The last row of tiles can extend past the footprint. Those blocks are
                        // dropped so the index does not run past the array.
                        if (lx >= sizeX || lz >= sizeZ) {
                            continue;
                        }
                        int index = lz * sizeX + lx;
                        if (y > tops[index]) {
                            tops[index] = y;
                        }
                    }
                }
            }
            return tops;
        });
    }

    private static final Map<String, int[]> TOPS = new ConcurrentHashMap<>();
}
