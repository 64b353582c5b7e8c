package com.jalmerel.nostradamus;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.prophecy.NostradamusObservatory;
import com.jalmerel.registry.ModEntities;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.world.structure.TiledTemplate;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.MobSpawnType;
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
import net.minecraft.world.phys.Vec3;

/**
 * The tower's template piece, placed through {@link TiledTemplate}. Once awakened, the tower's
 * observatory is registered and its guardians are called - see {@link NostradamusObservatory}.
 */
public final class NostradamusTowerPiece extends TemplateStructurePiece
        implements TiledTemplate.Tiled {

    public static final ResourceLocation TEMPLATE =
            ResourceLocation.fromNamespaceAndPath("huntik", "nostradamus_tower");

    // Template dimensions, in blocks.
    public static final int SIZE_X = 58;
    public static final int SIZE_Y = 48;
    public static final int SIZE_Z = 76;

    /** Offsets of the template within the structure; OY is how far it sits below the surface. */
    public static final int OX = 4;
    public static final int OY = 2;
    public static final int OZ = 10;

    /** The footprint the terrain is levelled under, in structure-local space. */
    public static final int GROUND_X0 = 4, GROUND_X1 = 51, GROUND_Z0 = 2, GROUND_Z1 = 71;

    /** The podium, in structure-local space. */
    public static final BlockPos CORE = new BlockPos(22, 1, 54);
    /** The chest, in structure-local space. */
    public static final BlockPos CHEST = new BlockPos(29, 4, 46);
    /** The doorway, in structure-local space. */
    public static final BlockPos ENTRANCE = new BlockPos(22, 3, 36);

    /** The zone the tower's observatory watches, in structure-local space. */
    public static final BlockPos OBS_MIN = new BlockPos(3, 1, 38);
    public static final BlockPos OBS_MAX = new BlockPos(42, 42, 74);

    /** The chamber centre the guardians face. */
    public static final double CENTRE_X = 22.5,
            CENTRE_Z = 54.5;

    /**
     * Where the three Sentry Triclops guardians stand, in structure-local space, around the
     * chamber centre.
     */
    public static final double[][] GUARDIANS = {
            {CENTRE_X, 3, CENTRE_Z + 11.5},
            {CENTRE_X + 10.5, 3, CENTRE_Z},
            {CENTRE_X - 10.5, 3, CENTRE_Z},
    };

    /** The template's placement origin for a structure corner at the given surface height. */
    public static BlockPos origin(int x, int y, int z) {
        // The template is sunk OY blocks below the surface: a surface at y = 70 places the origin
        // at y = 68.
        return new BlockPos(x, y - OY, z);
    }

    public NostradamusTowerPiece(StructureTemplateManager manager, BlockPos origin) {
        super(NostradamusRegistry.PIECE.get(), 0, manager, TEMPLATE,
                TEMPLATE.toString(), settings(), origin);
    }

    public NostradamusTowerPiece(StructureTemplateManager manager, CompoundTag tag) {
        super(NostradamusRegistry.PIECE.get(), tag, manager,
                location -> settings());
    }

    /**
     * Placement never mirrors, rotates or copies template entities, so the structure-local offsets
     * above map straight onto world offsets.
     */
    private static StructurePlaceSettings settings() {
        return new StructurePlaceSettings()
                .setMirror(Mirror.NONE)
                .setRotation(Rotation.NONE)
                .setIgnoreEntities(true);
    }

    @Override
    public String tiledTemplateName() {
        return templateName;
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager,
                            ChunkGenerator generator, RandomSource random, BoundingBox chunkBox,
                            ChunkPos chunkPos, BlockPos pivot) {
        super.postProcess(level, structureManager, generator, random, chunkBox, chunkPos, pivot);
        // Each chunk pass places its share of the template through TiledTemplate after the base
        // placement.
        TiledTemplate.place(level, this.templateName, template, templatePosition, placeSettings,
                chunkBox, random);
    }

    /**
     * Wakes the tower: registers its observatory and, if it has no guardians yet, spawns the
     * guardians and binds them to it. Takes the podium's world position.
     */
    public static void awaken(ServerLevel level, BlockPos structureOrigin) {
        // The caller passes the podium's position; subtracting CORE recovers the structure corner
        // that all other offsets are added to.
        BlockPos zero = structureOrigin.subtract(CORE);
        // The id is built from the corner, so every awaken of the same tower gets the same id and
        // hence the same observatory.
        String id = "nostradamus_tower@" + zero.getX() + "," + zero.getY() + "," + zero.getZ();

        // A non-empty guardian list means the guardians were already called, and a second awaken
        // returns without spawning more.
        if (!NostradamusObservatory.register(level, id,
                BoundingBox.fromCorners(zero.offset(OBS_MIN), zero.offset(OBS_MAX)),
                zero.offset(CHEST), zero.offset(ENTRANCE)).guardians.isEmpty()) {
            return; // already standing - do not call them again
        }

        Vec3 centre = new Vec3(zero.getX() + CENTRE_X, 0, zero.getZ() + CENTRE_Z);
        // Set for the length of the spawning loop; the finally clears it even if a spawn throws.
        calling = true;
        try {
            for (double[] raw : GUARDIANS) {
                TitanEntity titan = ModEntities.titan(TitanDefinition.SENTRY_TRICLOPS).create(level);
                if (titan == null) continue;
                double x = zero.getX() + raw[0], y = zero.getY() + raw[1], z = zero.getZ() + raw[2];
                // The yaw turns each guardian toward the chamber centre; a guardian straight south
                // of the centre, at +11.5 in z, gets atan2(0, -11.5), a yaw of 180 degrees, facing
                // north.
                float yaw = (float) Math.toDegrees(Math.atan2(-(centre.x - x), centre.z - z));
                titan.moveTo(x, y, z, yaw, 0);
                titan.setYHeadRot(yaw);
                titan.setYBodyRot(yaw);
                titan.finalizeSpawn(level, level.getCurrentDifficultyAt(titan.blockPosition()),
                        MobSpawnType.STRUCTURE, null);
                titan.configureAsWild();
                // The titan is added to the level before binding, since binding happens after the
                // spawn.
                level.addFreshEntity(titan);
                // bind before freezing

                if (NostradamusObservatory.bindGuardian(level, id, titan) != null) {
                    // the observatory refused it: it must not persist unbound
                    titan.discard();
                    continue;
                }
                // bound: frozen and hidden until the observatory releases it
                titan.setNoAi(true);
                titan.setInvisible(true);
                titan.setInvulnerable(true);
                titan.setSilent(true);
            }
        } finally {
            calling = false;
        }
    }

    /** Set while {@link #awaken} calls the guardians; reset in its finally. */
    static boolean calling;

    @Override
    protected void handleDataMarker(String name, BlockPos pos, ServerLevelAccessor level,
                                    RandomSource random, BoundingBox chunkBox) {
        // Data markers are ignored.
    }
}
