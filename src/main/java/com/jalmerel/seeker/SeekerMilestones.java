/*
 * Maps milestone ids to configured XP amounts and pays each one at most once per player by asking
 * the player's Seeker data to mark the id before any XP is given. A per-player tick poll,
 * throttled to every 40 ticks, checks whether the player stands inside any structure registered
 * under the huntik namespace and sends the structure milestone through the same award path.
 */
package com.jalmerel.seeker;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Awards Seeker XP for lifetime achievements. Each milestone is marked by id so it can only
 * ever pay out once; one-time actions call {@link #award} directly, while world-discovery
 * milestones poll from {@link #onPlayerTick}.
 */
@EventBusSubscriber(modid = "huntik")
public final class SeekerMilestones {
    /**
     * Each id is also appended to the translation key of the XP reason message, so renaming one
     * changes that key too.
     */
    public static final String FIRST_SPELL = "first_spell";
    public static final String FIRST_TITAN_SUMMON = "first_titan_summon";
    public static final String FIRST_SEEKER_VICTORY = "first_seeker_victory";
    public static final String FIRST_HUNTIK_STRUCTURE = "first_huntik_structure";

    /** Structure-presence poll interval in ticks (every two seconds). */
    private static final int STRUCTURE_CHECK_INTERVAL = 40;

    private SeekerMilestones() {
    }

    /** The milestone's XP worth, 0 for unknown ids. */
    public static int xpFor(String milestoneId) {
        return switch (milestoneId) {
            case FIRST_SPELL -> XpConfig.get(XpConfig.FIRST_SPELL_XP, 10);
            case FIRST_TITAN_SUMMON -> XpConfig.get(XpConfig.FIRST_TITAN_SUMMON_XP, 10);
            case FIRST_SEEKER_VICTORY -> XpConfig.get(XpConfig.FIRST_SEEKER_VICTORY_XP, 15);
            case FIRST_HUNTIK_STRUCTURE -> XpConfig.get(XpConfig.FIRST_HUNTIK_STRUCTURE_XP, 15);
            // Unknown ids yield 0, which award still marks but pays nothing for.
            default -> 0;
        };
    }

    /** @return true when the milestone was newly earned (and its XP awarded) this call. */
    public static boolean award(ServerPlayer player, String milestoneId) {
        // Creative and spectator players are rejected before marking, so they can still earn the
        // milestone later in survival.
        if (player.isCreative() || player.isSpectator()) {
            return false;
        }
        // A false result means the id was already marked; marking before paying keeps repeated
        // calls from paying twice.
        if (!SeekerManager.data(player).markXpMilestone(milestoneId)) {
            return false;
        }
        int xp = xpFor(milestoneId);
        if (xp > 0) {
            SeekerManager.awardSeekerXp(player, xp, Component.translatable("message.huntik.xp_reason.milestone." + milestoneId));
        } else {
            // With no XP to award, the new mark still reaches the client through sync.
            SeekerManager.sync(player);
        }
        return true;
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % STRUCTURE_CHECK_INTERVAL != 0) {
            return;
        }
        // Once the structure milestone is marked, the structure lookup is skipped for good.
        if (player.isCreative() || player.isSpectator() || SeekerManager.data(player).hasXpMilestone(FIRST_HUNTIK_STRUCTURE)) {
            return;
        }
        if (insideHuntikStructure(player)) {
            award(player, FIRST_HUNTIK_STRUCTURE);
        }
    }

    private static boolean insideHuntikStructure(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        BlockPos pos = player.blockPosition();
        Registry<Structure> registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        // getAllStructuresAt lists structures whose references reach this chunk; getStructureAt
        // then finds the start whose pieces actually contain the position.
        for (Structure structure : level.structureManager().getAllStructuresAt(pos).keySet()) {
            ResourceKey<Structure> key = registry.getResourceKey(structure).orElse(null);
            // Structures without a registry key or outside the huntik namespace are ignored.
            if (key == null || !"huntik".equals(key.location().getNamespace())) {
                continue;
            }
            StructureStart start = level.structureManager().getStructureAt(pos, structure);
            // An invalid start means the position lies outside that structure's pieces.
            if (start != null && start.isValid()) {
                return true;
            }
        }
        return false;
    }
}
