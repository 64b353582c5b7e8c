/*
 * Shows a red health bar for a wild, unowned Antedeluvian to each server player it damages, and
 * keeps that bar current every server tick. Both event handlers share the static BARS map, which
 * holds one bar per Titan UUID. A damage event creates or reuses the bar and adds the victim to
 * it. The tick handler refreshes progress and name and drops viewers who left, died, changed
 * dimension or moved out of range. It discards a bar when its Titan stops qualifying or no viewers
 * remain.
 */
package com.jalmerel.titan;

import com.jalmerel.entity.TitanEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Shows a boss bar to players hit by a wild Antedeluvian.
 */
@EventBusSubscriber(modid = "huntik")
public final class AntedeluvianBossBar {

    private static final double RANGE = 96.0D;
    /**
     * Bars are keyed by Titan UUID, so repeated hits from one Titan reuse a single bar.
     */
    private static final Map<UUID, ServerBossEvent> BARS = new HashMap<>();

    private AntedeluvianBossBar() {}

    private static boolean isBoss(@Nullable Entity entity) {
        return entity instanceof TitanEntity titan && titan.definition() == TitanDefinition.ANTEDELUVIAN
                && titan.isWild() && titan.getOwnerUUID() == null && titan.isAlive()
                && !titan.isRemoved() && !titan.isRecalling();
    }

    @SubscribeEvent
    public static void onPlayerHit(LivingDamageEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getNewDamage() <= 0.0F) return;
        Entity attacker = event.getSource().getEntity();
        // Falls back to the direct entity when the credited attacker isn't the boss.
        if (!isBoss(attacker)) attacker = event.getSource().getDirectEntity();
        if (!isBoss(attacker)) return;
        TitanEntity titan = (TitanEntity) attacker;
        ServerBossEvent bar = BARS.computeIfAbsent(titan.getUUID(), id -> new ServerBossEvent(
                titan.getDisplayName(), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS));
        bar.setProgress(progress(titan));
        bar.addPlayer(player);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (BARS.isEmpty()) return;
        MinecraftServer server = event.getServer();
        Iterator<Map.Entry<UUID, ServerBossEvent>> iterator = BARS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, ServerBossEvent> entry = iterator.next();
            ServerBossEvent bar = entry.getValue();
            TitanEntity titan = find(server, entry.getKey());
            // A Titan that is unloaded, dead, owned or recalling ends up here, so the bar is
            // cleared for every viewer before it is dropped.
            if (!isBoss(titan)) {
                bar.removeAllPlayers();
                iterator.remove();
                continue;
            }

            bar.setProgress(progress(titan));
            bar.setName(titan.getDisplayName());
            // Viewers are collected first so the bar's player set is not changed while it is being
            // iterated.
            List<ServerPlayer> stale = new ArrayList<>();
            for (ServerPlayer viewer : bar.getPlayers()) {
                // Squared distances are compared, so the 96-block RANGE becomes 9216.
                if (viewer.hasDisconnected() || !viewer.isAlive() || viewer.level() != titan.level()
                        || viewer.distanceToSqr(titan) > RANGE * RANGE) {
                    stale.add(viewer);
                }
            }
            stale.forEach(bar::removePlayer);
            if (bar.getPlayers().isEmpty()) iterator.remove();
        }
    }

    private static float progress(TitanEntity titan) {
        // Clamped to 0..1. For example, 150 of 300 health gives 0.5, and health above max still
        // gives 1.
        return Math.max(0.0F, Math.min(1.0F, titan.getHealth() / titan.getMaxHealth()));
    }

    @Nullable
    private static TitanEntity find(MinecraftServer server, UUID id) {
        for (ServerLevel level : server.getAllLevels()) {
            if (level.getEntity(id) instanceof TitanEntity titan) return titan;
        }
        return null;
    }

}
