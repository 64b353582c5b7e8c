package com.jalmerel.scarlet;

import com.jalmerel.journal.JournalWorldData;
import com.jalmerel.klaus.KlausRoom;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.registry.ModNpcEntities;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Keeps one Scarlet living in each discovered Lok House. When a player is near a house, the
 * house's Scarlet is found or spawned, any extra Scarlets in the area are removed, and she is
 * confined to the house's room. Each home keeps the layout of the piece it was found in.
 */
@EventBusSubscriber(modid = "huntik")
public final class ScarletHomes {
    private ScarletHomes() {}

    /** Squared distance within which a player keeps a house's Scarlet (56 blocks). */
    private static final double RANGE_SQR = 56.0 * 56.0;
    /** The Lok House structure. */
    public static final net.minecraft.resources.ResourceLocation LOK_HOUSE = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("huntik", "lok_house");

    /**
     * Room bounds and standing spot inside the house, relative to {@link ScarletWorldData.Home#origin}.
     * The V2 values are used for homes with layout 1 (template pieces), the OLD values for layout 0.
     */
    public static final net.minecraft.core.BlockPos V2_MIN = new net.minecraft.core.BlockPos(10, 1, 8);
    public static final net.minecraft.core.BlockPos V2_MAX = new net.minecraft.core.BlockPos(32, 3, 18);
    public static final net.minecraft.core.BlockPos V2_SPOT = new net.minecraft.core.BlockPos(22, 1, 12);
    public static final net.minecraft.core.BlockPos OLD_MIN = new net.minecraft.core.BlockPos(1, 1, 1);
    public static final net.minecraft.core.BlockPos OLD_MAX = new net.minecraft.core.BlockPos(9, 3, 8);
    public static final net.minecraft.core.BlockPos OLD_SPOT = new net.minecraft.core.BlockPos(7, 1, 3);

    /** Persistent-data key holding the vase position of the house a Seeker lives in. */
    public static final String HOME_TAG = "huntik.scarlet_home";

    public static net.minecraft.core.BlockPos min(ScarletWorldData.Home home) {
        // layout 1 selects the template-piece offsets; any other value, including 0, uses the OLD
        // offsets.
        return net.minecraft.core.BlockPos.of(home.origin).offset(home.layout == 1 ? V2_MIN : OLD_MIN);
    }

    public static net.minecraft.core.BlockPos max(ScarletWorldData.Home home) {
        return net.minecraft.core.BlockPos.of(home.origin).offset(home.layout == 1 ? V2_MAX : OLD_MAX);
    }

    public static net.minecraft.core.BlockPos spot(ScarletWorldData.Home home) {
        return net.minecraft.core.BlockPos.of(home.origin).offset(home.layout == 1 ? V2_SPOT : OLD_SPOT);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Runs once every 40 ticks per player (about two seconds), at offset 23 so this work does
        // not share a tick with other periodic checks keyed to the same counter.
        if (player.tickCount % 40 != 23) return;
        if (player.isSpectator()) return;

        ServerLevel level = player.serverLevel();
        JournalWorldData houses = JournalWorldData.get(level.getServer());
        if (houses.houseCount() == 0) return;
        String dim = level.dimension().location().toString();
        ScarletWorldData homes = ScarletWorldData.get(level.getServer());

        for (int i = 0; i < houses.houseCount(); i++) {
            if (!dim.equals(houses.houseDim(i))) continue;
            long vase = houses.houseVase(i);
            net.minecraft.core.BlockPos door = net.minecraft.core.BlockPos.of(vase);
            // Checked before isLoaded, so houses out of range cost only a distance test.
            if (player.blockPosition().distSqr(door) > RANGE_SQR) continue;
            // Only handle houses whose position is loaded.
            if (!level.isLoaded(door)) continue;

            ScarletWorldData.Home home = homes.home(vase);
            if (home == null) {
                home = identify(level, door, homes, vase, dim);
                // Not inside a Lok House piece.
                if (home == null) continue;
            }
            keep(level, homes, home, vase);
        }
    }

    /**
     * Finds the Lok House piece containing the door and records a home for it, with layout 1 for
     * template pieces and layout 0 for the older piece.
     */
    @Nullable
    private static ScarletWorldData.Home identify(ServerLevel level, net.minecraft.core.BlockPos door, ScarletWorldData homes, long vase, String dim) {
        net.minecraft.world.level.levelgen.structure.Structure structure = level.registryAccess().registryOrThrow(net.minecraft.core.registries.Registries.STRUCTURE).get(LOK_HOUSE);
        if (structure == null) return null;
        net.minecraft.world.level.levelgen.structure.StructureStart house = level.structureManager().getStructureWithPieceAt(door, structure);
        // A start that is missing or invalid means the door is not in a generated Lok House, so no
        // home is recorded and the lookup is tried again on a later check.
        if (house == null || !house.isValid()) return null;
        for (net.minecraft.world.level.levelgen.structure.StructurePiece piece : house.getPieces()) {
            net.minecraft.world.level.levelgen.structure.BoundingBox box = piece.getBoundingBox();
            // The door must lie inside this piece's own box, not just the structure's, so the
            // origin comes from the piece that holds the vase. The first matching piece wins.
            if (piece instanceof com.jalmerel.world.structure.LokHouseTemplatePiece template && box.isInside(door)) {
                return homes.addHome(vase, dim, template.origin().asLong(), 1);
            }
            if (piece instanceof com.jalmerel.world.structure.LokHousePiece tall && box.isInside(door)) {
                return homes.addHome(vase, dim, tall.origin().asLong(), 0);
            }
        }
        return null;
    }

    /** Find the house's Scarlet, or bring one in. */
    private static void keep(ServerLevel level, ScarletWorldData homes, ScarletWorldData.Home home, long vase) {
        net.minecraft.core.BlockPos min = min(home);
        net.minecraft.core.BlockPos max = max(home);
        // Wait until the room's chunks and their entities are loaded.
        if (!chunksLoaded(level, min, max, 4)) return;

        // Search box padded past the room: 4 blocks sideways, 2 below and 4 above, plus one more
        // on the max side because block coordinates are inclusive while AABB maxima are exclusive.
        // With V2 bounds from origin 0 this spans x -4..37.
        AABB inside = new AABB(min.getX() - 4, min.getY() - 2, min.getZ() - 4, max.getX() + 5, max.getY() + 4, max.getZ() + 5);
        List<SeekerNpcEntity> here = level.getEntitiesOfClass(SeekerNpcEntity.class, inside, e -> e.isAlive() && e.isScarlet());

        SeekerNpcEntity scarlet = null;
        // The recorded UUID only counts while that entity is loaded, alive and still a Scarlet; a
        // stale record falls through to the area search or a new spawn.
        if (home.scarlet != null && level.getEntity(home.scarlet) instanceof SeekerNpcEntity kept && kept.isAlive() && kept.isScarlet()) {
            scarlet = kept;
        }
        if (scarlet == null && !here.isEmpty()) {
            // One is in the house but not on record.
            scarlet = here.get(0);
            homes.setScarlet(home, scarlet.getUUID());
        }
        if (scarlet == null) {
            scarlet = spawn(level, home);
            // She could not be created or added to the world.
            if (scarlet == null) return;
            homes.setScarlet(home, scarlet.getUUID());
        }

        // Never two Scarlets in one house; only the chosen one stays.
        for (SeekerNpcEntity extra : here) {
            // Identity comparison keeps the chosen Scarlet even when she was found through the
            // record and is also in the list.
            if (extra != scarlet) extra.discard();
        }

        // Re-settles when the room tag is missing or her home tag names another vase, for example
        // a Scarlet carried over from another house or one that has not been confined yet;
        // otherwise the existing confinement stays untouched.
        if (!scarlet.getPersistentData().contains("huntik.klaus_room") || scarlet.getPersistentData().getLong(HOME_TAG) != vase) {
            settle(scarlet, home, vase);
        }
    }

    /** Tags her as this home's resident and confines her to its room. */
    private static void settle(SeekerNpcEntity scarlet, ScarletWorldData.Home home, long vase) {
        scarlet.setPersistenceRequired();
        scarlet.getPersistentData().putLong(HOME_TAG, vase);
        KlausRoom.confine(scarlet, min(home), max(home));
        KlausRoom.home(scarlet, spot(home));
    }

    @Nullable
    private static SeekerNpcEntity spawn(ServerLevel level, ScarletWorldData.Home home) {
        SeekerNpcEntity scarlet = ModNpcEntities.SCARLET_BYRNE.get().create(level);
        if (scarlet == null) return null;
        net.minecraft.core.BlockPos spot = spot(home);
        // Centred on the block, facing a random direction between 0 and 360 degrees.
        scarlet.moveTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, level.getRandom().nextFloat() * 360.0f, 0.0f);
        scarlet.finalizeSpawn(level, level.getCurrentDifficultyAt(spot), net.minecraft.world.entity.MobSpawnType.STRUCTURE, null);
        scarlet.setPersistenceRequired();
        // When the world rejects the entity it is dropped, so no UUID is recorded for a Scarlet
        // that never existed.
        return level.addFreshEntity(scarlet) ? scarlet : null;
    }

    private static boolean chunksLoaded(ServerLevel level, net.minecraft.core.BlockPos min, net.minecraft.core.BlockPos max, int margin) {
        // Shifting right by 4 turns block coordinates into chunk coordinates and rounds toward
        // negative infinity, so x = -1 gives chunk -1, not 0.
        for (int cx = (min.getX() - margin) >> 4; cx <= (max.getX() + margin) >> 4; cx++) {
            for (int cz = (min.getZ() - margin) >> 4; cz <= (max.getZ() + margin) >> 4; cz++) {
                // Both checks are needed because a chunk can be present while its entities are
                // still loading.
                if (!level.hasChunk(cx, cz) || !level.areEntitiesLoaded(net.minecraft.world.level.ChunkPos.asLong(cx, cz))) return false;
            }
        }
        return true;
    }

    /** Whether this Seeker has been settled as a house's resident. */
    public static boolean isResident(SeekerNpcEntity seeker) {
        return seeker.getPersistentData().contains(HOME_TAG);
    }

    /** The UUID of the Scarlet living in the house with this vase position, or null if none is known. */
    @Nullable
    public static java.util.UUID residentOf(ServerLevel level, long vase) {
        ScarletWorldData.Home home = ScarletWorldData.get(level.getServer()).home(vase);
        return home == null ? null : home.scarlet;
    }
}
