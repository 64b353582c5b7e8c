/*
 * Finds, places and watches over the mod's structures on a server level. The nearest-structure
 * query turns the registered structure ids into a holder set, asks the chunk generator for the
 * closest one, and reports its name, straight-line distance and compass direction. Template
 * placement loads chunks, places the template, and then runs extra steps for some structures: a
 * reward chest for the graveyard, and chest marking plus an NPC spawn for Dante's house. The test
 * placement picks an origin in front of the player from the look vector and the ground heights.
 * The right-click and block-break handlers share one check that decides whether a container
 * belongs to Dante's house, then trigger the nearest tagged Dante NPC.
 */
package com.jalmerel.world;

import com.jalmerel.HuntikMod;
import com.jalmerel.npc.SeekerFaction;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.registry.ModNpcEntities;
import com.jalmerel.world.structure.AvalonPiece;
import com.jalmerel.world.structure.AvalonStructure;
import com.jalmerel.world.structure.MetagolemGraveyardPiece;
import com.jalmerel.world.structure.MetagolemGraveyardStructure;
import com.jalmerel.world.structure.ProfessorCastlePiece;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Holds only static members, and the private constructor stops it from being created.
 */
public final class WorldStructureService {
    public  static final ResourceLocation DANTE_HOUSE = id("dante_house");
    public static final ResourceLocation METAGOLEM_GRAVEYARD = id("metagolem_graveyard");
    public static final ResourceLocation METAGOLEM_GRAVEYARD_VILLAGE = id("metagolem_graveyard_village");
    public static final ResourceLocation PROFESSOR_CASTLE = id("professors_castle");
    public static final ResourceLocation AVALON = id("avalon");
    public static final ResourceLocation KLAUS_LIBRARY = id("klaus_library");
    public static final ResourceLocation LOK_HOUSE = id("lok_house");
    public static final ResourceLocation BIBLIOTECA_JOANINA = id("biblioteca_joanina");
    public static final ResourceLocation AMAZON_VILLAGE = id("amazon_village");
    /**
     * Persistent-data flag written by markDanteHouseChest and read by isDanteHouseChest, so a
     * chest is still recognised when getLootTable returns null.
     */
    private static final String DANTE_CHEST_MARKER = "huntik.dante_house_chest";

    /**
     * The "None" results carry distance 0 and an empty direction, so callers should check the name
     * before using the other two fields.
     */
    public record StructureQueryResult(String name, int distance, String direction) {}

    public static StructureQueryResult queryNearestHuntikStructure(ServerLevel level, BlockPos center) {
        var registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        List<Holder<Structure>> allowedStructures = new ArrayList<>();
        for (ResourceLocation id : List.of(AVALON, LOK_HOUSE, DANTE_HOUSE, PROFESSOR_CASTLE, METAGOLEM_GRAVEYARD, METAGOLEM_GRAVEYARD_VILLAGE, KLAUS_LIBRARY, BIBLIOTECA_JOANINA, AMAZON_VILLAGE)) {
            // Ids that do not resolve in the registry are skipped, so only the structures present
            // in loaded data are searched.
            registry.getHolder(ResourceKey.create(Registries.STRUCTURE, id)).ifPresent(allowedStructures::add);
        }

        if (allowedStructures.isEmpty()) return new StructureQueryResult("None", 0, "");

        HolderSet<Structure> targetSet = HolderSet.direct(allowedStructures);

        // The radius of 100 is measured in chunks, and passing false means structures that have
        // already been generated are still included.
        Pair<BlockPos, Holder<Structure>> result = level.getChunkSource().getGenerator()
                .findNearestMapStructure(level, targetSet, center, 100, false);

        if (result == null) {
            return new StructureQueryResult("None within 100 chunks", 0, "");
        }

        BlockPos foundPos = result.getFirst();
        // A holder without a registry key falls back to "Unknown Structure".
        String displayName = result.getSecond().unwrapKey()
                .map(key -> formatStructureName(key.location().getPath()))
                .orElse("Unknown Structure");
        // distSqr is three-dimensional, so height differences count. For example, from (0,64,0) to
        // (30,64,40) the value is sqrt(2500), which is 50.
        int distance = (int) Math.round(Math.sqrt(center.distSqr(foundPos)));
        String direction = calculateDirection(center, foundPos);

        return new StructureQueryResult(displayName, distance, direction);
    }

    /**
     * Paths that are not listed fall back to their raw path with underscores turned into spaces,
     * so "old_ruin" becomes "old ruin".
     */
    private static String formatStructureName(String path) {
        return switch (path) {
            case "dante_house" -> "Dante's House";
            case "lok_house" -> "Lok's House";
            case "professors_castle" -> "Professor's Castle";
            case "metagolem_graveyard", "metagolem_graveyard_village" -> "Metagolem Graveyard";
            case "avalon" -> "Avalon";
            case "klaus_library" -> "Klaus Bookshop";
            case "biblioteca_joanina" -> "Biblioteca Joanina";
            case "solomons_mines" -> "King Solomon's Mines";
            case "amazon_village" -> "Amazon Village";
            case "nostradamus_tower" -> "Nostradamus' Tower";
            case "newgrange_passage_tomb" -> "Newgrange Passage Tomb";
            default -> path.replace('_', ' ');
        };
    }

    private static String calculateDirection(BlockPos from, BlockPos to) {
        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        // Compass bearing in degrees: 0 is north (negative Z), 90 is east (positive X)
        double angle = Math.toDegrees(Math.atan2(dx, -dz));
        // atan2 returns values from -180 to 180, and shifting the negative ones puts every angle
        // in 0 to 360 so the 45-degree sectors below line up.
        if (angle < 0) angle += 360;

        // North is the only sector that wraps around 360, so it needs an OR rather than a range.
        if (angle >= 337.5 || angle < 22.5) return "North";
        if (angle >= 22.5 && angle < 67.5) return "North-East";
        if (angle >= 67.5 && angle < 112.5) return "East";
        if (angle >= 112.5 && angle < 157.5) return "South-East";
        if (angle >= 157.5 && angle < 202.5) return "South";
        if (angle >= 202.5 && angle < 247.5) return "South-West";
        if (angle >= 247.5 && angle < 292.5) return "West";
        return "North-West";
    }

    private WorldStructureService() {
    }

    /**
     * Returns false only when the template is missing or placeInWorld reports failure. The extra
     * steps after placement run only on success.
     */
    public static boolean placeTemplate(ServerLevel level, ResourceLocation id, BlockPos origin) {
        StructureTemplate template = level.getStructureManager().get(id).orElse(null);
        if (template == null) {
            HuntikMod.LOGGER.error("Missing structure template {}", id);
            return false;
        }
        // A shift by 4 turns block coordinates into chunk coordinates. This line and the next load
        // the chunks under the origin and under the opposite horizontal corner of the footprint
        // before any blocks are written.
        level.getChunk(origin.getX() >> 4, origin.getZ() >> 4);
        level.getChunk((origin.getX() + template.getSize().getX() - 1) >> 4,
                (origin.getZ() + template.getSize().getZ() - 1) >> 4);
        // Template entities are kept and finalized, waterlogging in the template is ignored, and
        // flag 3 is the standard update-neighbours-and-notify-clients value.
        boolean placed = template.placeInWorld(level, origin, origin,
                new StructurePlaceSettings()
                        .setIgnoreEntities(false)
                        .setFinalizeEntities(true)
                        .setKnownShape(false)
                        .setLiquidSettings(LiquidSettings.IGNORE_WATERLOGGING),
                level.getRandom(), 3);
        if (placed && id.equals(METAGOLEM_GRAVEYARD)) {
            // Each placement passes a fresh random seed to the chest setup.
            MetagolemGraveyardPiece.configureRewardChest(level, origin, level.getRandom().nextLong());
        }
        if (placed && id.equals(DANTE_HOUSE)) {
            // Visits every position in the template's bounding box, so a 3x3x3 template checks 27
            // block entities. Containers with a Dante loot table get the marker.
            for (BlockPos pos : BlockPos.betweenClosed(origin, origin.offset(
                    template.getSize().getX() - 1,
                    template.getSize().getY() - 1,
                    template.getSize().getZ() - 1))) {
                markDanteHouseChest(level.getBlockEntity(pos));
            }
            // Dante is spawned 12 blocks east, 12 south and 1 up from the origin.
            spawnDante(level, origin.offset(12, 1, 12));
        }
        return placed;
    }

    /**
     * Does nothing for null input, non-container block entities, or containers without either
     * Dante loot table. setChanged makes sure the new flag is saved.
     */
    public static void markDanteHouseChest(@Nullable net.minecraft.world.level.block.entity.BlockEntity blockEntity) {
        if (blockEntity instanceof RandomizableContainerBlockEntity container && hasDanteLootTable(container)) {
            blockEntity.getPersistentData().putBoolean(DANTE_CHEST_MARKER, true);
            blockEntity.setChanged();
        }
    }

    public static void spawnDante(ServerLevel level, BlockPos position) {
        // Inflating a one-block box by 3 gives a 7x7x7 area. Any tagged Dante already inside it
        // stops a second one from spawning when the house is placed again.
        AABB area = new AABB(position).inflate(3.0);
        if (!level.getEntitiesOfClass(SeekerNpcEntity.class, area,
                        seeker -> seeker.faction() == SeekerFaction.DANTE && seeker.getTags().contains("huntik.dante_house"))
                .isEmpty()) {
            return;
        }
        // If create returns null, the method returns quietly without logging.
        SeekerNpcEntity dante = ModNpcEntities.DANTE.get().create(level);
        if (dante == null) {
            return;
        }
        // Adding 0.5 centres the NPC on the block, and yaw and pitch start at 0.
        dante.moveTo(position.getX() + 0.5D, position.getY(), position.getZ() + 0.5D, 0.0F, 0.0F);
        dante.addTag("huntik.dante_house");
        // Persistence keeps the NPC from despawning when no players are nearby.
        dante.setPersistenceRequired();
        if (!level.addFreshEntity(dante)) {
            HuntikMod.LOGGER.error("Could not create Dante for supplied house at {}", position);
        }
    }

    public static boolean placeForTesting(ServerLevel level, ResourceLocation id, Player player) {
        if (id.equals(AVALON)) {
            Vec3 look = player.getLookAngle();
            // Only the horizontal part of the look vector is normalised. The 0.001 floor keeps the
            // division finite when looking straight up or down.
            double length = Math.max(0.001D, Math.sqrt(look.x * look.x + look.z * look.z));
            int targetX = Mth.floor(player.getX() + look.x / length * 170.0D);
            int targetZ = Mth.floor(player.getZ() + look.z / length * 170.0D);
            // For a player at x=0 looking along +X, targetX is 170, so 34 is passed to originFor.
            AvalonPiece.placeWhole(level, AvalonStructure.originFor(targetX - 136, level.getSeaLevel(), targetZ - 136));
            return true;
        }

        if (id.equals(PROFESSOR_CASTLE)) {
            Vec3 look = player.getLookAngle();
            int footprintX = ProfessorCastlePiece.SIZE_X;
            int footprintZ = ProfessorCastlePiece.SIZE_Z;
            // Uses the raw look vector, so steep pitch shortens the 72-block reach. The footprint
            // is centred on the target point.
            int originX = Mth.floor(player.getX() + look.x * 72.0D) - footprintX / 2;
            int originZ = Mth.floor(player.getZ() + look.z * 72.0D) - footprintZ / 2;
            // The castle base sits 3 blocks below the lowest sampled surface.
            int originY = minimumSurfaceHeight(level, originX, originZ, footprintX, footprintZ) - 1 - 2;
            return placeProfessorCastleForTesting(level, new BlockPos(originX, originY, originZ));
        }

        StructureTemplate template = level.getStructureManager().get(id).orElse(null);
        if (template == null) {
            HuntikMod.LOGGER.error("Missing structure template {}", id);
            return false;
        }
        Vec3 look = player.getLookAngle();
        int sizeX = template.getSize().getX();
        int sizeZ = template.getSize().getZ();
        // Other templates are placed 18 blocks ahead, centred on that point, and rest on the
        // lowest sampled surface.
        int originX = Mth.floor(player.getX() + look.x * 18.0D) - sizeX / 2;
        int originZ = Mth.floor(player.getZ() + look.z * 18.0D) - sizeZ / 2;
        int originY = minimumSurfaceHeight(level, originX, originZ, sizeX, sizeZ);
        if (id.equals(METAGOLEM_GRAVEYARD)) {
            // Only the graveyard changes its Y, through its structure's own rule.
            originY = MetagolemGraveyardStructure.templateOriginY(originY);
        }
        return placeTemplate(level, id, new BlockPos(originX, originY, originZ));
    }

    public static boolean placeProfessorCastleForTesting(ServerLevel level, BlockPos origin) {
        boolean placed = placeTemplate(level, PROFESSOR_CASTLE, origin);
        if (placed) {
            // The guard, professor and amulet are added only after the template has been placed
            // successfully.
            ProfessorCastlePiece.spawnGuard(level, level, ProfessorCastlePiece.guardPosition(origin));
            ProfessorCastlePiece.spawnProfessor(level, level,
                    ProfessorCastlePiece.professorPosition(origin), origin);
            ProfessorCastlePiece.placeDendrasAmulet(level, level.getRandom(),
                    ProfessorCastlePiece.dendrasContainer(origin));
        }
        return placed;
    }

    /**
     * Samples only five columns, the four corners and the centre, and returns the lowest one. For
     * heights 70, 68, 72, 71 and 69 it returns 68, then clamps into the buildable range.
     */
    private static int minimumSurfaceHeight(ServerLevel level, int originX, int originZ, int sizeX, int sizeZ) {
        int lowest = Integer.MAX_VALUE;
        for (int[] column : new int[][]{
                {originX, originZ},
                {originX + sizeX - 1, originZ},
                {originX, originZ + sizeZ - 1},
                {originX + sizeX - 1, originZ + sizeZ - 1},
                {originX + sizeX / 2, originZ + sizeZ / 2}
        }) {
            lowest = Math.min(lowest,
                    level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column[0], column[1]));
        }
        return Mth.clamp(lowest, level.getMinBuildHeight() + 1, level.getMaxBuildHeight() - 1);
    }

    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Client-side events and non-player entities are ignored before the level is cast to
        // ServerLevel.
        if (event.getLevel().isClientSide || !(event.getEntity() instanceof Player player)) {
            return;
        }
        triggerDanteFromContainer((ServerLevel) event.getLevel(), event.getPos(), player);
    }

    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        // Breaks in non-server levels, or breaks without a player, are skipped.
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getPlayer() instanceof Player player)) {
            return;
        }
        triggerDanteFromContainer(level, event.getPos(), player);
    }

    /**
     * Returns true only when a matching container leads to a living tagged Dante that ends up
     * triggered.
     */
    static boolean triggerDanteFromContainer(ServerLevel level, BlockPos pos, Player player) {
        if (!(level.getBlockEntity(pos) instanceof RandomizableContainerBlockEntity container)
                || !isDanteHouseChest(level, pos, container)) {
            return false;
        }
        // The box is centred on the block and reaches 80 blocks out horizontally and 40
        // vertically. The closest match is picked by squared distance.
        AABB area = AABB.ofSize(Vec3.atCenterOf(pos), 160.0D, 80.0D, 160.0D);
        SeekerNpcEntity dante = level.getEntitiesOfClass(SeekerNpcEntity.class, area,
                        seeker -> seeker.isAlive()
                                && seeker.faction() == SeekerFaction.DANTE
                                && seeker.getTags().contains("huntik.dante_house"))
                .stream()
                .min(Comparator.comparingDouble(seeker -> seeker.distanceToSqr(Vec3.atCenterOf(pos))))
                .orElse(null);
        if (dante == null) {
            return false;
        }
        dante.triggerDante(player);
        // Reads the state after triggerDante, so a trigger that did not take hold returns false.
        return dante.isDanteTriggered();
    }

    private static boolean isDanteHouseChest(ServerLevel level, BlockPos pos, RandomizableContainerBlockEntity container) {
        // The cheap marker and loot-table checks run first. The structure lookup is the fallback
        // for chests that have neither.
        if (container.getPersistentData().getBoolean(DANTE_CHEST_MARKER) || hasDanteLootTable(container)) {
            return true;
        }
        var structure = level.registryAccess().registryOrThrow(Registries.STRUCTURE).get(DANTE_HOUSE);
        // get returns null when the structure is not registered, and in that case the container is
        // not treated as a Dante chest.
        return structure != null && level.structureManager().getStructureWithPieceAt(pos, structure).isValid();
    }

    private static boolean hasDanteLootTable(RandomizableContainerBlockEntity container) {
        // A container with no loot table set returns false here, so only unopened chests match by
        // table.
        if (container.getLootTable() == null) {
            return false;
        }
        ResourceLocation table = container.getLootTable().location();
        return table.equals(id("chests/dante_house")) || table.equals(id("chests/dante_house_common"));
    }

    private static ResourceLocation id(String path) {
        // Every id built here uses the "huntik" namespace.
        return ResourceLocation.fromNamespaceAndPath("huntik", path);
    }
}
