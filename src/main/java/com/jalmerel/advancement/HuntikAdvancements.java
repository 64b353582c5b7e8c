/*
 * Detects progression events on the server and reports each one as a named flag through
 * HuntikCriteria.fire. There are two entry points. A death listener handles seeker NPC deaths:
 * blood spiral kills, and the wiping out of a Tantras group. A post-tick listener runs every tenth
 * tick per player and scans for nearby seekers and for structures the player stands in. Tantras
 * groups live in a static map that registerTantrasGroup fills and onDeath drains. Scans fire their
 * flags again on every pass while the condition still holds; nothing here deduplicates them.
 */
package com.jalmerel.advancement;

import com.jalmerel.HuntikMod;
import com.jalmerel.companion.CompanionEvents;
import com.jalmerel.npc.SeekerFaction;
import com.jalmerel.npc.SeekerNpcEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Tracks world progression advancements. Encounter-based steps are polled by
 * proximity; structure-based steps piggyback on the same per-player scan.
 */
@EventBusSubscriber(modid = HuntikMod.MOD_ID)
public final class HuntikAdvancements {
    private HuntikAdvancements() {
    }

    /** Player must be within this many blocks of an entity to "encounter" it. */
    private static final double ENCOUNTER_RANGE = 16.0;

    /** Scan every half-second. */
    private static final int SCAN_INTERVAL = 10;

    /**
     * Looked up in the structure registry on each scan. If no structure with this id is
     * registered, the scan simply never matches.
     */
    private static final ResourceLocation DANTE_HOUSE =
            ResourceLocation.fromNamespaceAndPath(HuntikMod.MOD_ID, "dante_house");

    private static final ResourceLocation PROFESSORS_CASTLE =
            ResourceLocation.fromNamespaceAndPath(HuntikMod.MOD_ID, "professors_castle");

    /** Tantras groups currently alive, group anchor uuid -> remaining member uuids. */
    private static final Map<UUID, Set<UUID>> TANTRAS_GROUPS = new HashMap<>();

    /** Registers a freshly spawned Tantras group so we can detect when it is wiped. */
    public static void registerTantrasGroup(UUID anchor, Set<UUID> members) {
        // The members are copied, so removals in onDeath never touch the caller's set, and the
        // caller's later edits never reach this map. Registering the same anchor again replaces
        // the earlier group.
        TANTRAS_GROUPS.put(anchor, new HashSet<>(members));
    }

    @SubscribeEvent
    @SuppressWarnings("unused")
    private static void onDeath(LivingDeathEvent event) {
        // Only seeker NPCs on the server side count; any other death returns before the Tantras
        // map is touched.
        if (!(event.getEntity() instanceof SeekerNpcEntity seeker) || seeker.level().isClientSide) {
            return;
        }
        ServerPlayer killer = resolveKiller(event);
        if (seeker.faction() == SeekerFaction.BLOOD_SPIRAL && killer != null) {
            HuntikCriteria.fire(killer, "blood_spiral_kill");
        }

        UUID deadUuid = seeker.getUUID();
        // Empty groups are dropped both before and after the loop. This means a group can only
        // award on the death that empties it. A group emptied by a death with no player killer is
        // discarded unawarded.
        TANTRAS_GROUPS.values().removeIf(Set::isEmpty);
        Iterator<Map.Entry<UUID, Set<UUID>>> it = TANTRAS_GROUPS.entrySet().iterator();
        while (it.hasNext()) {
            Set<UUID> members = it.next().getValue();
            // remove is true only when the dead seeker belonged to this group. Example: group {A,
            // B}; A dies, leaving {B} and no award; a player then kills B, leaving {}, and the
            // award fires. A seeker listed in two groups can award once for each group it empties.
            if (members.remove(deadUuid) && members.isEmpty() && killer != null) {
                awardTantras(killer);
            }
        }
        TANTRAS_GROUPS.values().removeIf(Set::isEmpty);
    }

    /**
     * Fires the flag for the killer, then for every server player in the killer's hitbox grown by
     * 48 blocks on each side. The search area is a box, not a sphere, so its corners reach about
     * 83 blocks (48 times the square root of 3).
     */
    private static void awardTantras(ServerPlayer killer) {
        HuntikCriteria.fire(killer, "tantras_defeated");
        for (ServerPlayer near : killer.serverLevel().getEntitiesOfClass(ServerPlayer.class,
                killer.getBoundingBox().inflate(48.0))) {
            HuntikCriteria.fire(near, "tantras_defeated");
        }
    }

    /**
     * The source's entity is the one credited with the attack (for a projectile, its shooter), so
     * it is tried first. If that is not a player, getKillCredit's entity is used instead. Any
     * non-player result gives null, which suppresses every award in onDeath.
     */
    private static ServerPlayer resolveKiller(LivingDeathEvent event) {
        Entity cause = event.getSource().getEntity();
        if (cause instanceof ServerPlayer player) {
            return player;
        }
        Entity credit = event.getEntity().getKillCredit();
        return credit instanceof ServerPlayer player ? player : null;
    }

    @SubscribeEvent
    @SuppressWarnings("unused")
    private static void onPlayerTick(PlayerTickEvent.Post event) {
        // Keyed on each player's own tickCount, so the scans of different players fall on
        // different ticks. Example: ticks 20 and 30 scan, while ticks 21 to 29 return early.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % SCAN_INTERVAL != 0) {
            return;
        }
        ServerLevel level = player.serverLevel();
        scanForSeekers(player, level);
        scanForStructures(player, level);
    }

    private static void scanForSeekers(ServerPlayer player, ServerLevel level) {
        // The inflated box only narrows the search; the squared-distance test below trims it to a
        // 16-block sphere. Example: an NPC offset by (16, 16, 16) has a squared distance of 768,
        // which is over 256, so it is skipped.
        AABB box = player.getBoundingBox().inflate(ENCOUNTER_RANGE);
        for (SeekerNpcEntity npc : level.getEntitiesOfClass(SeekerNpcEntity.class, box, LivingEntity::isAlive)) {
            if (player.distanceToSqr(npc) > ENCOUNTER_RANGE * ENCOUNTER_RANGE) {
                continue;
            }
            // Checked once for each NPC in range, so several qualifying NPCs fire the same flag
            // several times in one scan.
            if (npc.faction() == SeekerFaction.CASTERWILL) {
                HuntikCriteria.fire(player, "casterwill_encounter");
            }
            if (npc.isOrganizationSuit() || npc.isEnforcerSuit() || npc.isPharaohSuit() || npc.isBonelasherSuit()) {
                HuntikCriteria.fire(player, "organization_suit_encounter");
            }
        }
    }

    /**
     * Fires world-exploration advancements and companion notifications when the
     * player stands inside any piece of a matching structure.
     */
    private static void scanForStructures(ServerPlayer player, ServerLevel level) {
        if (insideStructure(level, player.blockPosition(), DANTE_HOUSE)) {
            HuntikCriteria.fire(player, "dante_house");
            CompanionEvents.onStructureVisited(player, "dante_house");
        }
        if (insideStructure(level, player.blockPosition(), PROFESSORS_CASTLE)) {
            HuntikCriteria.fire(player, "professors_castle");
            CompanionEvents.onStructureVisited(player, "professors_castle");
        }
        // These four structures only notify companions; none of them fires an advancement flag.
        for (String s : new String[] {
                "avalon", "klaus_library", "metagolem_graveyard", "silene_excavation_site" }) {
            if (insideStructure(level, player.blockPosition(),
                    ResourceLocation.fromNamespaceAndPath(HuntikMod.MOD_ID, s))) {
                CompanionEvents.onStructureVisited(player, s);
            }
        }
    }

    /**
     * Returns false when the id has no registered structure. getStructureWithPieceAt matches only
     * when the position lies inside one of the structure's pieces, not merely inside its overall
     * bounds. A start that is missing or not valid counts as outside.
     */
    private static boolean insideStructure(ServerLevel level, BlockPos pos, ResourceLocation id) {
        var registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        var structure = registry.get(id);
        if (structure == null) {
            return false;
        }
        StructureStart start = level.structureManager().getStructureWithPieceAt(pos, structure);
        return start != null && start.isValid();
    }
}
