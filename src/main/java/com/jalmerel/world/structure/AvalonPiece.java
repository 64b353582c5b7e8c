/*
 * Builds the Avalon island as a single structure piece whose bounding box covers the island's full
 * extent, and fills it in chunk by chunk. During world generation postProcess places the part of
 * the island inside the current chunk's box, loads the Willblade if the anvil falls there, and
 * adds each guardian only in the pass whose box holds its block. placeWhole does the same work in
 * one go for a ServerLevel, with no clipping. Both paths share the anvil offset, the guardian
 * table and the hall bounds, all relative to the island origin.
 */
package com.jalmerel.world.structure;

import com.jalmerel.block.entity.WillbladeDisplayBlockEntity;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.item.WillbladeItem;
import com.jalmerel.registry.ModEntities;
import com.jalmerel.registry.ModWorldgen;
import com.jalmerel.titan.TitanDefinition;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.phys.Vec3;

/** Places the Avalon island, loads the Willblade on its anvil and spawns its guardians. */
public final class AvalonPiece extends StructurePiece {

    /** The Willblade's anvil, relative to the island origin. */
    public static final BlockPos ANVIL = new BlockPos(142, 70, 110);

    /**
     * Corners of the hall, relative to the island origin; each guardian stores them in world
     * coordinates.
     */
    private static final BlockPos HALL_MIN = new BlockPos(127, 66, 109);
    private static final BlockPos HALL_MAX = new BlockPos(158, 93, 145);

    /**
     * A guardian's titan and its spawn point relative to the island origin; the .5 offsets put it
     * at the center of a block.
     */
    private record Guardian(TitanDefinition titan, double x, double y, double z) {}

    private static final Guardian[] GUARDIANS = {
        new Guardian(TitanDefinition.PENDRAGON, 142.5, 66, 127.5),
        new Guardian(TitanDefinition.SABRIEL, 133.5, 66, 119.5),
        new Guardian(TitanDefinition.PELLINORE, 151.5, 66, 119.5),
        new Guardian(TitanDefinition.ICARUS, 142.5, 66, 138.5)
    };

    public AvalonPiece(BlockPos origin) {
        super(ModWorldgen.AVALON_PIECE.get(), 0, AvalonIsland.boundingBox(origin));
        // A null orientation leaves rotation and mirror at none, so the relative offsets in this
        // class apply unchanged.
        this.setOrientation(null);
    }

    public AvalonPiece(StructurePieceSerializationContext context, CompoundTag tag) {
        super(ModWorldgen.AVALON_PIECE.get(), tag);
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        // Nothing extra to save; the bounding box defines the piece.
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
            RandomSource random, BoundingBox box, ChunkPos chunkPos, BlockPos origin) {
        if (!isIslandPiece(this)) {
            return;
        }
        // The island origin is recovered from the saved bounding box, which is why a loaded piece
        // needs no extra saved data.
        BlockPos islandOrigin = new BlockPos(boundingBox.minX(), boundingBox.minY(), boundingBox.minZ());
        AvalonIsland.get().place(level, islandOrigin, box);
        // For example, origin (1000, 40, 2000) gives the anvil at (1142, 110, 2110).
        BlockPos anvil = islandOrigin.offset(ANVIL);
        if (box.isInside(anvil)) {
            loadWillblade(level, anvil);
        }
        for (Guardian guardian : GUARDIANS) {
            Vec3 position = new Vec3(
                islandOrigin.getX() + guardian.x(),
                islandOrigin.getY() + guardian.y(),
                islandOrigin.getZ() + guardian.z());
            // BlockPos.containing floors each coordinate, so Pendragon at origin (1000, 40, 2000)
            // tests block (1142, 106, 2127); the guardian is added only in the pass whose box
            // holds that block, so other chunk passes over the island add none.
            if (box.isInside(BlockPos.containing(position))) {
                // The entity is created from the server level but added through the generation
                // level.
                spawnGuardian(level.getLevel(), level, islandOrigin, guardian.titan(), position);
            }
        }
    }

    public static void placeWhole(ServerLevel level, BlockPos origin) {
        // The full island box is passed, so nothing is clipped and no per-chunk checks follow.
        AvalonIsland.get().place(level, origin, AvalonIsland.boundingBox(origin));
        loadWillblade(level, origin.offset(ANVIL));
        for (Guardian guardian : GUARDIANS) {
            Vec3 position = new Vec3(
                origin.getX() + guardian.x(),
                origin.getY() + guardian.y(),
                origin.getZ() + guardian.z());
            spawnGuardian(level, level, origin, guardian.titan(), position);
        }
    }

    private static boolean isIslandPiece(AvalonPiece piece) {
        BoundingBox box = piece.boundingBox;
        return box.getXSpan() == AvalonIsland.SIZE_X
            && box.getYSpan() == AvalonIsland.SIZE_Y
            && box.getZSpan() == AvalonIsland.SIZE_Z;
    }

    /**
     * Does nothing unless the anvil's block entity is a Willblade display; clearing first replaces
     * any blade already there, and setChanged marks the block entity for saving.
     */
    private static void loadWillblade(ServerLevelAccessor level, BlockPos anvil) {
        if (level.getBlockEntity(anvil) instanceof WillbladeDisplayBlockEntity display) {
            display.clearWillblade();
            display.insertWillblade(WillbladeItem.createWithAmulet(
                level.registryAccess(), TitanDefinition.PENDRAGON));
            display.setChanged();
        }
    }

    private static void spawnGuardian(ServerLevel serverLevel, ServerLevelAccessor level, BlockPos origin,
            TitanDefinition titan, Vec3 position) {
        // Titans that are not summonable are skipped, so fewer than four guardians can appear.
        if (!titan.isSummonable()) {
            return;
        }
        // create can return null, in which case nothing is spawned.
        TitanEntity guardian = ModEntities.titan(titan).create(serverLevel);
        if (guardian == null) {
            return;
        }
        guardian.moveTo(position.x, position.y, position.z, 0F, 0F);
        guardian.configureAsWild();
        // Persistence keeps the guardian from despawning; the tag and the hall array mark it as an
        // Avalon guardian.
        guardian.setPersistenceRequired();
        guardian.addTag("huntik.avalon_guardian");
        // Six ints: min x, y, z then max x, y, z in world coordinates; with origin x 1000 the hall
        // spans x 1127 to 1158.
        guardian.getPersistentData().putIntArray("huntik.avalon_hall", new int[]{
            origin.getX() + HALL_MIN.getX(),
            origin.getY() + HALL_MIN.getY(),
            origin.getZ() + HALL_MIN.getZ(),
            origin.getX() + HALL_MAX.getX(),
            origin.getY() + HALL_MAX.getY(),
            origin.getZ() + HALL_MAX.getZ()
        });
        // Keeps the guardian within 12 blocks of its spawn block.
        guardian.restrictTo(BlockPos.containing(position), 12);
        level.addFreshEntityWithPassengers(guardian);
    }
}
