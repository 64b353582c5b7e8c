package com.jalmerel.world.structure;

import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.registry.ModNpcEntities;
import com.jalmerel.registry.ModWorldgen;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.Vec3;

/**
 * The Professor's Castle — a fixed-footprint template piece placed by {@link ProfessorCastleStructure}.
 *
 * <p>The guard, the Professor near the tree in the Tree Hall, the Organization crowd, and one randomised Dendras
 * amulet container are computed in static helpers.
 */
public final class ProfessorCastlePiece extends TemplateStructurePiece implements TiledTemplate.Tiled {
    public static final ResourceLocation TEMPLATE =
        ResourceLocation.fromNamespaceAndPath("huntik", "professors_castle");

    /** Footprint in blocks. */
    public static final int SIZE_X = 114;
    public static final int SIZE_Z = 126;

    /** Height of the castle's floor above the template origin. */
    public static final int GROUND_Y = 2;
    private static final BlockPos GUARD_OFFSET = new BlockPos(45, 3, 56);

    private static final double TREE_X = 25.5;
    private static final double TREE_Z = 54.5;
    private static final int TREE_HALL_FLOOR_Y = 20;
    private static final double PROFESSOR_RADIUS = 3.0;

    private static final ResourceKey<LootTable> DENDRAS_LOOT = ResourceKey.create(Registries.LOOT_TABLE,
        ResourceLocation.fromNamespaceAndPath("huntik", "chests/professors_castle_dendras"));

    /**
     * The possible Dendras hiding spots, as offsets from the template origin. Pick one with
     * {@link #dendrasContainer}.
     */
    private static final BlockPos[] CONTAINER_OFFSETS = {
        new BlockPos(56, 3, 11), new BlockPos(69, 3, 11), new BlockPos(55, 3, 12), new BlockPos(61, 3, 18),
        new BlockPos(83, 3, 60), new BlockPos(81, 3, 66), new BlockPos(19, 3, 70), new BlockPos(25, 3, 70),
        new BlockPos(19, 3, 71), new BlockPos(25, 3, 71), new BlockPos(19, 4, 70), new BlockPos(19, 4, 71),
        new BlockPos(55, 5, 11), new BlockPos(81, 9, 66), new BlockPos(63, 11, 13), new BlockPos(67, 11, 17),
        new BlockPos(24, 13, 46), new BlockPos(23, 13, 52), new BlockPos(19, 13, 57), new BlockPos(24, 13, 59),
        new BlockPos(24, 13, 61), new BlockPos(19, 14, 61), new BlockPos(81, 14, 64), new BlockPos(82, 15, 38),
        new BlockPos(87, 22, 60), new BlockPos(44, 26, 80), new BlockPos(45, 26, 80), new BlockPos(44, 27, 80),
        new BlockPos(45, 27, 80), new BlockPos(44, 28, 80), new BlockPos(45, 28, 80), new BlockPos(56, 30, 39),
        new BlockPos(61, 30, 39), new BlockPos(53, 33, 58), new BlockPos(58, 33, 58), new BlockPos(53, 38, 44),
        new BlockPos(61, 38, 50),
    };

    /** Spawn spots of the twenty Organization-crowd seekers, as offsets from the template origin. */
    public static final BlockPos[] CROWD_OFFSETS = {
        new BlockPos(94, 3, 24), new BlockPos(94, 3, 38), new BlockPos(98, 3, 26), new BlockPos(98, 3, 36),
        new BlockPos(103, 3, 29), new BlockPos(103, 3, 33), new BlockPos(108, 3, 25), new BlockPos(108, 3, 37),
        new BlockPos(30, 3, 2), new BlockPos(55, 3, 2), new BlockPos(100, 3, 10), new BlockPos(6, 3, 20),
        new BlockPos(8, 3, 50), new BlockPos(6, 3, 85), new BlockPos(30, 3, 112), new BlockPos(60, 3, 110),
        new BlockPos(85, 3, 112), new BlockPos(105, 3, 100), new BlockPos(100, 3, 60), new BlockPos(100, 3, 80),
    };

    /** Tag on the spawned Organization-crowd seekers. */
    public static final String CROWD_TAG = "huntik.professors_castle_crowd";

    /** Tag on the spawned Professor and Castle Guard. */
    public static final String CASTLE_TAG = "huntik.professors_castle";

    public ProfessorCastlePiece(StructureTemplateManager templates, BlockPos origin) {
        super(ModWorldgen.PROFESSOR_CASTLE_PIECE.get(), 0, templates, TEMPLATE, TEMPLATE.toString(),
            placementSettings(), origin);
    }

    public ProfessorCastlePiece(StructureTemplateManager templates, CompoundTag tag) {
        // Settings are rebuilt rather than read from the tag, so reloaded pieces use the same
        // mirror, rotation and waterlogging rules as new ones.
        super(ModWorldgen.PROFESSOR_CASTLE_PIECE.get(), tag, templates, ignored -> placementSettings());
    }

    private static StructurePlaceSettings placementSettings() {
        // Template entities are kept and finalized. IGNORE_WATERLOGGING stops template blocks from
        // picking up water from the terrain they replace.
        return new StructurePlaceSettings().setMirror(Mirror.NONE).setRotation(Rotation.NONE)
            .setIgnoreEntities(false).setFinalizeEntities(true)
            .setLiquidSettings(LiquidSettings.IGNORE_WATERLOGGING);
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
        RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos feature) {
        // The base placement runs before the tiled placement and the spawns, so NPCs and the loot
        // table land on blocks that are already placed.
        super.postProcess(level, structures, generator, random, chunkBox, chunkPos, feature);
        TiledTemplate.place(level, templateName, template, templatePosition, placeSettings, chunkBox, random);

        // Every chunk the castle spans runs postProcess, so each NPC is spawned only by the chunk
        // whose box contains its block. Without this check, each of those chunks would spawn a
        // copy.
        BlockPos guard = templatePosition.offset(GUARD_OFFSET);
        if (chunkBox.isInside(guard)) {
            spawnGuard(level.getLevel(), level, guard);
        }

        Vec3 professor = professorPosition(templatePosition);
        // The chunk test needs a block, so the fractional Vec3 is floored with containing. The
        // Professor is still spawned at the exact point.
        BlockPos professorBlock = BlockPos.containing(professor);
        if (chunkBox.isInside(professorBlock)) {
            spawnProfessor(level.getLevel(), level, professor, templatePosition);
        }
        for (BlockPos offset : CROWD_OFFSETS) {
            BlockPos student = templatePosition.offset(offset);
            if (chunkBox.isInside(student)) {
                spawnCrowdSeeker(level.getLevel(), level, student, random);
            }
        }

        // The castle's Dendras amulet hides in one of the containers, chosen from the template position.
        BlockPos container = dendrasContainer(templatePosition);
        if (chunkBox.isInside(container)) {
            placeDendrasAmulet(level, random, container);
        }
    }

    /** The Dendras hiding spot for a castle whose template origin is {@code templatePosition}: one of
     * {@link #CONTAINER_OFFSETS}, picked by a hash of that position so each castle has a stable spot. */
    public static BlockPos dendrasContainer(BlockPos templatePosition) {
        // Multiplying the packed position by a fixed odd constant spreads neighbouring origins
        // apart before Long.hashCode folds the result to an int. The same templatePosition always
        // gives the same index, so the spot does not depend on the world random or on which chunk
        // is generating.
        long digHash = templatePosition.asLong() * -7046029254386353131L;
        // floorMod keeps the index in 0..length-1 even when the hash is negative. Adding or
        // reordering CONTAINER_OFFSETS moves the hiding spot of every castle that is not yet
        // generated.
        int index = Math.floorMod(Long.hashCode(digHash), CONTAINER_OFFSETS.length);
        return templatePosition.offset(CONTAINER_OFFSETS[index]);
    }

    /** Where the Professor stands in the Tree Hall for the castle placed at {@code templatePosition}: a point on
     * a circle of {@link #PROFESSOR_RADIUS} around the tree, at an angle derived from a hash of the template
     * position. */
    public static Vec3 professorPosition(BlockPos templatePosition) {
        // A different multiplier from dendrasContainer is used so the Professor's angle is not
        // tied to the Dendras index. The result is deterministic per templatePosition.
        long seed = templatePosition.asLong() * 0xC2B2AE3D27D4EB4FL;
        // The angle is quantised to 3600 steps of 0.1 degree each. For example, a residue of 900
        // gives 900/3600 = 0.25 of a turn, which is PI/2, so the Professor stands at TREE_Z + 3 on
        // the tree's X line.
        double angle = (Math.floorMod(seed ^ (seed >>> 29), 3600) / (double) 3600) * Math.PI * 2.0;
        return new Vec3(templatePosition.getX() + TREE_X + Math.cos(angle) * PROFESSOR_RADIUS,
            templatePosition.getY() + TREE_HALL_FLOOR_Y,
            templatePosition.getZ() + TREE_Z + Math.sin(angle) * PROFESSOR_RADIUS);
    }

    /**
     * Spawns the Professor NPC at {@code pos}, facing the tree of the castle placed at {@code templatePosition},
     * tagged {@link #CASTLE_TAG}.
     */
    public static void spawnProfessor(ServerLevel level, ServerLevelAccessor accessor, Vec3 pos,
        BlockPos templatePosition) {
        SeekerNpcEntity professor = ModNpcEntities.PROFESSOR.get().create(level);
        if (professor != null) {
            double dx = templatePosition.getX() + TREE_X - pos.x;
            double dz = templatePosition.getZ() + TREE_Z - pos.z;
            // atan2 gives the direction to the tree measured from +X, and subtracting 90 converts
            // it to Minecraft yaw, where 0 faces +Z. For example, with the tree straight ahead on
            // +Z, atan2 gives 90 and the yaw is 0.
            float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90);
            professor.moveTo(pos.x, pos.y, pos.z, yaw, 0);
            professor.setYHeadRot(yaw);
            professor.setYBodyRot(yaw);
            professor.addTag(CASTLE_TAG);
            // Persistence keeps structure NPCs from despawning like ordinary mobs once players
            // leave the area.
            professor.setPersistenceRequired();
            accessor.addFreshEntityWithPassengers(professor);
        }
    }

    /**
     * Sets the Dendras amulet loot table on the container at {@code pos} (the spot {@link #dendrasContainer}
     * picked).
     */
    public static void placeDendrasAmulet(BlockGetter level, RandomSource random, BlockPos pos) {
        RandomizableContainer.setBlockEntityLootTable(level, random, pos, DENDRAS_LOOT);
    }

    /** Spawns one Organization-crowd seeker at {@code pos}, facing a random way and tagged {@link #CROWD_TAG}, with
     * its spawn finalized as a structure spawn. */
    public static void spawnCrowdSeeker(ServerLevel level, ServerLevelAccessor accessor, BlockPos pos,
        RandomSource random) {
        SeekerNpcEntity student = ModNpcEntities.ORGANIZATION_SEEKER.get().create(level);
        if (student != null) {
            // The facing comes from the chunk's generation random, so it varies per seeker, unlike
            // the hashed Professor position.
            float yaw = random.nextFloat() * 360.0F;
            student.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yaw, 0);
            student.setYHeadRot(yaw);
            student.setYBodyRot(yaw);
            // finalizeSpawn runs before the tag and the add, so whatever it sets up is already in
            // place when the seeker enters the world. STRUCTURE marks it as a structure spawn.
            student.finalizeSpawn(accessor, accessor.getCurrentDifficultyAt(pos), MobSpawnType.STRUCTURE, null);
            student.addTag(CROWD_TAG);
            student.setPersistenceRequired();
            accessor.addFreshEntityWithPassengers(student);
        }
    }

    /** The Castle Guard's standing spot at the castle placed at {@code templatePosition}. */
    public static BlockPos guardPosition(BlockPos templatePosition) {
        return templatePosition.offset(GUARD_OFFSET);
    }

    /** Spawns the Castle Guard at {@code pos}, tagged {@link #CASTLE_TAG}. */
    public static void spawnGuard(ServerLevel level, ServerLevelAccessor accessor, BlockPos pos) {
        SeekerNpcEntity guard = ModNpcEntities.PROFESSOR_CASTLE_GUARD.get().create(level);
        if (guard != null) {
            float yaw = 180.0F; // facing north (-Z)
            guard.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yaw, 0);
            guard.addTag(CASTLE_TAG);
            guard.setPersistenceRequired();
            accessor.addFreshEntityWithPassengers(guard);
        }
    }

    @Override
    protected void handleDataMarker(String marker, BlockPos pos, ServerLevelAccessor level,
        RandomSource random, BoundingBox box) {
        // No data markers are used.
    }

    @Override
    public String tiledTemplateName() {
        return templateName;
    }
}
