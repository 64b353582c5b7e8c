/*
 * A template structure piece for the castle that places its blocks from a grid of tiles and spawns
 * the lair guardian. The base template placement runs first in postProcess, then
 * TiledTemplate.place adds every tile overlapping the current chunk, finding them under
 * tiles/vlad_dracul_castle/ in the huntik namespace. Both constructors build the same unrotated,
 * unmirrored settings, so a piece reloaded from NBT places exactly as a fresh one.
 * Template-relative offsets for the spawn, trail and chest turn into world positions by plain
 * addition.
 */
package com.jalmerel.world.structure;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.registry.ModEntities;
import com.jalmerel.registry.ModWorldgen;
import com.jalmerel.titan.TitanDefinition;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Vlad Dracul's Castle: the template piece, placed from tiles, that also spawns the lair's Antedeluvian guardian.
 */
public final class VladDraculCastlePiece extends TemplateStructurePiece implements TiledTemplate.Tiled {
    /**
     * Its string form becomes templateName, which TiledTemplate parses back into a namespace and
     * path to find the tiles.
     */
    private static final ResourceLocation TEMPLATE = ResourceLocation.fromNamespaceAndPath("huntik", "vlad_dracul_castle");

    /** The lair guardian's spawn, relative to the template origin. */
    private static final int[] LAIR_SPAWN = {48, 5, 32};

    /** The lair lock's position, relative to the template origin. */
    public static final BlockPos LOCK_OFFSET = new BlockPos(52, 5, 54);

    public VladDraculCastlePiece(StructureTemplateManager structureTemplateManager, BlockPos origin) {
        super(ModWorldgen.VLAD_DRACUL_CASTLE_PIECE.get(), 0, structureTemplateManager, TEMPLATE, TEMPLATE.toString(),
                placementSettings(), origin);
    }

    /**
     * The settings function ignores the saved template location and always returns the fixed
     * settings.
     */
    public VladDraculCastlePiece(StructureTemplateManager structureTemplateManager, CompoundTag tag) {
        super(ModWorldgen.VLAD_DRACUL_CASTLE_PIECE.get(), tag, structureTemplateManager, location -> placementSettings());
    }

    /**
     * No rotation or mirror keeps world offsets equal to template offsets; entities in the
     * template are placed and finalized.
     */
    private static StructurePlaceSettings placementSettings() {
        return new StructurePlaceSettings()
                .setMirror(Mirror.NONE)
                .setRotation(Rotation.NONE)
                .setIgnoreEntities(false)
                .setFinalizeEntities(true);
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator chunkGenerator,
                            RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos sourcePos) {
        super.postProcess(level, structureManager, chunkGenerator, random, chunkBox, chunkPos, sourcePos);
        // templateName, template, templatePosition and placeSettings are inherited fields; the
        // template serves only for its size, and the tiles come from the level's manager.
        TiledTemplate.place(level, templateName, template, templatePosition, placeSettings, chunkBox, random);
        // Only the chunk that holds the spawn point spawns the guardian.
        BlockPos lair = templatePosition.offset(LAIR_SPAWN[0], LAIR_SPAWN[1], LAIR_SPAWN[2]);
        // The structure puts the origin on a chunk corner, so the spawn at offset 48, 5, 32 is
        // block 0, 0 of the chunk three over on X and two over on Z.
        if (chunkBox.isInside(lair)) {
            spawnAntedeluvian(level, templatePosition, lair);
        }
    }

    /** Spawns the lair's Antedeluvian at {@code spawn} and stores the lair's box, home, trail and treasure on it. */
    private static void spawnAntedeluvian(net.minecraft.world.level.ServerLevelAccessor level, BlockPos lairOrigin,
                                          BlockPos spawn) {
        // If no entity is created, nothing is spawned and no lair data is written.
        TitanEntity keeper = ModEntities.titan(TitanDefinition.ANTEDELUVIAN).create(level.getLevel());
        if (keeper == null) {
            return;
        }
        // Centres him in the block, facing yaw 180.
        keeper.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 180.0F, 0.0F);
        keeper.configureAsWild();
        keeper.setPersistenceRequired(); // he never despawns once spawned
        keeper.addTag("huntik.lair_guardian");
        keeper.setInvisible(true);
        keeper.setSilent(true);
        // The (min, max) pair of the lair box.
        keeper.getPersistentData().putIntArray("huntik.lair", new int[]{
                lairOrigin.getX(), lairOrigin.getY(), lairOrigin.getZ(),
                lairOrigin.getX() + VladDraculCastleStructure.SIZE_X, lairOrigin.getY() + VladDraculCastleStructure.SIZE_Y,
                lairOrigin.getZ() + VladDraculCastleStructure.SIZE_Z});
        // The lair box runs from the origin to the origin plus the structure size on each axis.
        keeper.getPersistentData().putIntArray("huntik.lair_home", new int[]{spawn.getX(), spawn.getY(), spawn.getZ()});
        // The lair trail, made absolute against the live placement.
        int[] trail = new int[VladDraculCastleTrail.ROUTE.length * 3];
        // Flattens the route into x, y, z triples; with origin 1600, 70, -320, a route point 10,
        // 2, 4 becomes 1610, 72, -316.
        for (int i = 0; i < VladDraculCastleTrail.ROUTE.length; i++) {
            trail[i * 3] = lairOrigin.getX() + VladDraculCastleTrail.ROUTE[i][0];
            trail[i * 3 + 1] = lairOrigin.getY() + VladDraculCastleTrail.ROUTE[i][1];
            trail[i * 3 + 2] = lairOrigin.getZ() + VladDraculCastleTrail.ROUTE[i][2];
        }
        keeper.getPersistentData().putIntArray("huntik.lair_trail", trail);
        // The treasure chest, made absolute the same way.
        keeper.getPersistentData().putIntArray("huntik.lair_treasure", new int[]{
                        lairOrigin.getX() + VladDraculCastleTrail.CHEST[0],
                        lairOrigin.getY() + VladDraculCastleTrail.CHEST[1],
                        lairOrigin.getZ() + VladDraculCastleTrail.CHEST[2]});
        // Keeps his home within 12 blocks of the spawn.
        keeper.restrictTo(spawn, 12);
        level.addFreshEntityWithPassengers(keeper);
    }

    /**
     * TemplateStructurePiece declares this method abstract, so an empty body is needed.
     */
    @Override
    protected void handleDataMarker(String function, BlockPos pos, ServerLevelAccessor level, RandomSource random,
                                    BoundingBox chunkBox) {
        // data markers are ignored
    }

    /**
     * Returns the same name that postProcess hands to TiledTemplate.place.
     */
    @Override
    public String tiledTemplateName() {
        return this.templateName;
    }
}
