/*
 * Turns game events into quest progress by calling QuestService. Player ticks run
 * QuestService.tick every 20 ticks. Login, respawn and dimension change resync the player, and
 * logout drops the per-player state kept here, in QuestNpcDialogue, in DanteFoundationTrade and in
 * QuestLocator. Kills, item uses, and the public hooks for summons, spells and flags each call
 * addEventProgress with an objective type, a test on the objective's target string, and an amount
 * of 1. BLOCK_USE_TICK is shared by the two right-click handlers so that one click is credited
 * once.
 */
package com.jalmerel.quest;

import com.jalmerel.atlantis.AtlantisEvents;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.npc.DanteFoundationTrade;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.spell.SpellDefinition;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.gremlow.GremlowSwarm;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Bridges game events into quest progression.
 */
@EventBusSubscriber(modid = "huntik")
public final class QuestEvents {
    /**
     * The interval is checked against each player's own tickCount, so the work for different
     * players need not fall in the same server tick.
     */
    private static final int TICK_INTERVAL = 20;

    /**
     * Game time of each player's last credited block use, so the item event of the same click is skipped.
     */
    private static final Map<UUID, Long> BLOCK_USE_TICK = new HashMap<>();

    private QuestEvents() {
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Only server-side players that are alive are ticked. A dead player's tick is skipped
        // until respawn.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % TICK_INTERVAL != 0 || !player.isAlive()) {
            return;
        }

        QuestService.tick(player);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            QuestService.sync(player);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            QuestService.sync(player);
        }
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            QuestService.sync(player);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping each per-player map entry on logout keeps these maps from holding players who
        // have left.
        QuestNpcDialogue.forget(event.getEntity().getUUID());
        DanteFoundationTrade.forget(event.getEntity().getUUID());
        QuestLocator.forget(event.getEntity().getUUID());
        BLOCK_USE_TICK.remove(event.getEntity().getUUID());
    }

    /**
     * Credits the player who killed an entity with DEFEAT_ENTITY and, for a Seeker NPC,
     * DEFEAT_NPC_FACTION progress.
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        // Client-side deaths are ignored, as are entities for which AtlantisEvents.isActor is
        // true.
        if (dead.level().isClientSide || AtlantisEvents.isActor(dead)) {
            return;
        }
        // Gremlow swarm copies never count toward a quest.
        if (dead instanceof TitanEntity titan && GremlowSwarm.isCopy(titan)) {
            return;
        }

        // The entity behind the damage source is tried first. getKillCredit is the fallback, for a
        // player credited with the kill when the fatal damage had no player source.
        ServerPlayer killer = null;
        if (event.getSource().getEntity() instanceof ServerPlayer attacker) {
            killer = attacker;
        } else if (dead.getKillCredit() instanceof ServerPlayer credited) {
            killer = credited;
        }
        // A player who dies by their own hand is not credited.
        if (killer == null || killer == dead) {
            return;
        }
        // This is the full namespaced id, for example "minecraft:zombie". A DEFEAT_ENTITY target
        // must name it in full, but case is ignored.
        String type = BuiltInRegistries.ENTITY_TYPE.getKey(dead.getType()).toString();
        // A target may name either the entity type or a Seeker's role.
        SeekerNpcEntity seeker = dead instanceof SeekerNpcEntity s ? s : null;
        QuestService.addEventProgress(killer, ObjectiveType.DEFEAT_ENTITY,
                target -> target.equalsIgnoreCase(type) || seeker != null && QuestService.isRole(seeker, target), 1);
        if (seeker != null) {
            // The faction's enum constant name is compared ignoring case, so a target "x" matches
            // a constant X.
            String faction = seeker.faction().name();
            QuestService.addEventProgress(killer, ObjectiveType.DEFEAT_NPC_FACTION,
                    target -> target.equalsIgnoreCase(faction), 1);
        }
    }

    /** Using an item in the air or on a block credits USE_ITEM objectives naming that item. */
    @SubscribeEvent
    public static void onUseItem(PlayerInteractEvent.RightClickItem event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // remove consumes the marker whether or not it matches. A stale marker from an earlier
            // tick therefore cannot suppress a later click.
            Long blockTick = BLOCK_USE_TICK.remove(player.getUUID());
            // Equal game time means this item event belongs to the block click that was already
            // credited.
            if (blockTick != null && blockTick == player.level().getGameTime()) {
                return;
            }
        }
        useItem(event.getEntity(), event.getItemStack());
    }

    @SubscribeEvent
    public static void onUseItemOnBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player && !event.getItemStack().isEmpty()) {
            // The marker is set only for a non-empty stack, since useItem ignores empty stacks and
            // there would be nothing to deduplicate.
            BLOCK_USE_TICK.put(player.getUUID(), player.level().getGameTime());
        }
        useItem(event.getEntity(), event.getItemStack());
    }

    /**
     * Both right-click events land here; an item event in the same tick as a block use is skipped
     * so one click credits once.
     */
    private static void useItem(Player player, ItemStack stack) {
        if (!(player instanceof ServerPlayer subject) || stack.isEmpty()) {
            return;
        }
        String item = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        // The target goes through RewardIds.qualify and is then compared exactly, with case
        // counted, to the item's registry id.
        QuestService.addEventProgress(subject, ObjectiveType.USE_ITEM, target -> RewardIds.qualify(target).equals(item), 1);
    }

    /** Summoning a Titan also discovers it. */
    public static void onTitanSummoned(ServerPlayer player, TitanDefinition titan) {
        // The Titan is discovered before SUMMON_TITAN is credited.
        QuestService.discoverTitan(player, titan);
        QuestService.addEventProgress(player, ObjectiveType.SUMMON_TITAN, target -> target.equalsIgnoreCase(titan.id()), 1);
    }

    /** A cast spell. */
    public static void onSpellUsed(ServerPlayer player, SpellDefinition spell) {
        QuestService.addEventProgress(player, ObjectiveType.USE_SPELL, target -> target.equalsIgnoreCase(spell.id()), 1);
    }

    /** A named flag raised by other code. */
    public static void onFlag(ServerPlayer player, String flag) {
        QuestService.addEventProgress(player, ObjectiveType.FLAG, target -> target.equalsIgnoreCase(flag), 1);
    }
}
