/*
 * Gives each volley a random UUID and counts hits per target UUID, so callers check alreadyHit
 * before damaging and call markHit after. Entries expire 200 ticks after the given start time but
 * are swept only every 100 server ticks.
 */
package com.jalmerel.spell;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Tracks per-volley hit counts so a Bladewave volley hits each target at most its allowed number of times. */
@EventBusSubscriber(modid = "huntik")
public final class BladewaveVolleys {
    /**
     * hits maps each target UUID to the number of times this volley has struck it.
     */
    private record Volley(long expires, Map<UUID, Integer> hits, int maxHits) {}

    private static final Map<UUID, Volley> VOLLEYS = new ConcurrentHashMap<>();

    private BladewaveVolleys() {}

    public static UUID start(long gameTime) {
        return start(gameTime, 1);
    }

    public static UUID start(long gameTime, int maxHitsPerTarget) {
        UUID id = UUID.randomUUID();
        VOLLEYS.put(id, new Volley(gameTime + 200L,
                new ConcurrentHashMap<>(), Math.max(1, maxHitsPerTarget)));
        return id;
    }

    public static boolean alreadyHit(UUID id, UUID targetId) {
        Volley volley = VOLLEYS.get(id);
        // An unknown or swept id reports false, so hits under it are not limited.
        return volley != null
                && volley.hits().getOrDefault(targetId, 0) >= volley.maxHits();
    }

    public static void markHit(UUID id, UUID targetId) {
        Volley volley = VOLLEYS.get(id);
        // merge adds 1 to the target's count, starting from 1. An unknown id is ignored.
        if (volley != null) volley.hits().merge(targetId, 1, Integer::sum);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (VOLLEYS.isEmpty() || event.getServer().getTickCount() % 100 != 0) return;
        // Expiry is compared with overworld time, while start takes whatever time the caller
        // passes, so the two must run on the same clock.
        long now = event.getServer().overworld().getGameTime();
        VOLLEYS.values().removeIf(volley -> now >= volley.expires());
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        VOLLEYS.clear();
    }
}
