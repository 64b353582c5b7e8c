package com.jalmerel.titan.mindrone;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.network.MindroneFeedStatePayload;
import com.jalmerel.titan.TitanDefinition;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Mindrone watch-over feed lifecycle, server side. A player may watch their own live,
 * non-recalling Mindrone in the same dimension, within range and loaded. The feed ends on an
 * explicit stop, when the Mindrone ends it, when the watcher takes damage, dies, changes dimension
 * or logs out, or when the Mindrone is no longer valid to watch; the client is told with a -1
 * state.
 */
@EventBusSubscriber(modid = "huntik")
public final class MindroneFeed {
    /** Range clamp: the watch range never exceeds this, whatever the view distance is. */
    private static final double MAX_RANGE = 160.0;
    /** Any single hit at or above this much damage ends the feed. */
    private static final float BREAK_DAMAGE = 1.0F;

    /**
     * Maps watcher UUID to the Mindrone's entity id. It holds one feed per player, and a new start
     * replaces the old one.
     */
    private static final Map<UUID, Integer> WATCHING = new HashMap<>();

    private MindroneFeed() {
    }

    public static boolean isWatching(ServerPlayer player) {
        return WATCHING.containsKey(player.getUUID());
    }

    /** The closest of the player's own watchable Mindrones, or null. */
    @Nullable
    public static TitanEntity feedableMindrone(ServerPlayer player) {
        // Only the player's current level is searched, and every entity in it is scanned.
        ServerLevel level = player.serverLevel();
        TitanEntity closest = null;
        double closestDistance = Double.MAX_VALUE;
        for (Entity entity : level.getAllEntities()) {
            if (!(entity instanceof TitanEntity titan) || !valid(player, titan)) {
                continue;
            }
            double distance = titan.distanceToSqr(player);
            if (distance < closestDistance) {
                closestDistance = distance;
                closest = titan;
            }
        }
        return closest;
    }

    private static boolean valid(ServerPlayer player, TitanEntity titan) {
        // Each condition is checked every server tick while a feed runs, so any one of them
        // failing ends the feed.
        return titan.definition() == TitanDefinition.MINDRONE
                && !titan.isRemoved() && titan.isAlive()
                && !titan.isRecalling()
                && player.getUUID().equals(titan.getOwnerUUID())
                && titan.level() == player.level()
                && player.isAlive()
                && inRange(player, titan)
                && player.serverLevel().isLoaded(titan.blockPosition());
    }

    private static boolean inRange(ServerPlayer player, TitanEntity titan) {
        // The watch range is the smaller of 160 blocks and the view distance in blocks. Example: a
        // view distance of 8 gives 128.
        double max = Math.min(MAX_RANGE, player.server.getPlayerList().getViewDistance() * 16.0);
        return titan.distanceToSqr(player) <= max * max;
    }

    /** Starts watching the closest valid Mindrone. Returns whether a watch-over began. */
    public static boolean start(ServerPlayer player) {
        TitanEntity mindrone = feedableMindrone(player);
        if (mindrone == null) {
            player.displayClientMessage(Component.translatable("message.huntik.mindrone.feed_unavailable"), true);
            return false;
        }
        // Stores the entity id, not a reference, so a removed entity is caught when the id fails
        // to resolve.
        WATCHING.put(player.getUUID(), mindrone.getId());
        PacketDistributor.sendToPlayer(player, new MindroneFeedStatePayload(mindrone.getId()));
        return true;
    }

    /** Stops the player's feed; safe to call when not watching. */
    public static void stop(ServerPlayer player, boolean notify) {
        // No packet or message is sent when the player was not watching.
        if (WATCHING.remove(player.getUUID()) != null) {
            PacketDistributor.sendToPlayer(player, new MindroneFeedStatePayload(-1));
            if (notify) {
                player.displayClientMessage(Component.translatable("message.huntik.mindrone.feed_ended"), true);
            }
        }
    }

    /** Ends every feed watching this Mindrone. */
    public static void endFor(TitanEntity mindrone) {
        if (!(mindrone.level() instanceof ServerLevel level)) {
            return;
        }
        var iterator = WATCHING.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            // Compares unboxed ints, so it is an id match, not an identity match.
            if (entry.getValue() == mindrone.getId()) {
                iterator.remove();
                // Watchers who are offline are dropped without any packet.
                ServerPlayer player = level.getServer().getPlayerList().getPlayer(entry.getKey());
                if (player != null) {
                    PacketDistributor.sendToPlayer(player, new MindroneFeedStatePayload(-1));
                    player.displayClientMessage(Component.translatable("message.huntik.mindrone.feed_ended"), true);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Skips the iterator when nothing is being watched.
        if (WATCHING.isEmpty()) {
            return;
        }
        var iterator = WATCHING.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(entry.getKey());
            // The player is gone, so there is no client left to tell.
            if (player == null) {
                iterator.remove();
                continue;
            }
            // The id is resolved in the player's current level; a Mindrone in another level yields
            // nothing and ends the feed.
            Entity entity = player.serverLevel().getEntity(entry.getValue());
            if (entity instanceof TitanEntity titan && valid(player, titan)) {
                continue;
            }
            iterator.remove();
            PacketDistributor.sendToPlayer(player, new MindroneFeedStatePayload(-1));
            player.displayClientMessage(Component.translatable("message.huntik.mindrone.feed_ended"), true);
        }
    }

    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Post event) {
        // Uses the damage after reductions, so a hit fully absorbed below 1 keeps the feed.
        if (event.getEntity() instanceof ServerPlayer player
                && event.getNewDamage() >= BREAK_DAMAGE) {
            stop(player, true);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Death ends the feed without the "ended" message.
            stop(player, false);
        }
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            stop(player, true);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only the entry is dropped; the client is gone and needs no packet.
        WATCHING.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // A fresh client must never inherit a feed it did not ask for.
            PacketDistributor.sendToPlayer(player, new MindroneFeedStatePayload(-1));
        }
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // Clears the map so no entries carry over to a later server start in the same process.
        WATCHING.clear();
    }
}
