package com.jalmerel.combat;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

// Applies the sword-block reduction and keeps the guard honest. Runs the damage
// change at LOW priority, and clears the guard whenever the player can no longer
// hold it (item change, death, respawn, dimension change, logout).
@EventBusSubscriber(modid = "huntik")
public final class SwordBlockingEvents {
    private SwordBlockingEvents() {}

    // If the player switches off a sword (or stops for any reason), drop the guard so
    // the slowdown and reduction don't linger. Cheap: only acts when state conflicts.
    @SubscribeEvent
    private static void onPlayerTick(PlayerTickEvent.Post event) {
        // Only server players carry guard state, so client-side ticks are ignored.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The guard is dropped only when the player is blocking but can no longer hold it, for
        // example after switching off the sword or starting to use an item.
        if (SwordBlocking.isBlocking(player) && !SwordBlocking.canRaiseGuard(player)) {
            SwordBlocking.clear(player);
        }
    }

    /**
     * LOW priority runs after normal-priority listeners, so the reduction applies to the amount
     * they have already adjusted.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!SwordBlocking.isBlocking(player)) return;
        // Zero or negative amounts are left unchanged rather than being raised by the fixed
        // remainder in blockedDamage.
        if (event.getAmount() <= 0) return;
        if (!SwordBlocking.isBlockable(event.getSource())) return;
        event.setAmount(SwordBlocking.blockedDamage(event.getAmount()));
    }

    // Scale knockback down so the defender holds their ground under the guard.
    @SubscribeEvent
    private static void onKnockBack(LivingKnockBackEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!SwordBlocking.isBlocking(player)) return;
        // The strength is cast back to float because the event stores a float.
        event.setStrength((float) SwordBlocking.blockedKnockback(event.getStrength()));
    }

    // Sync the block state to a player the instant they start tracking another
    // player who is guarding.
    @SubscribeEvent
    private static void onStartTracking(PlayerEvent.StartTracking event) {
        // Only player-to-player tracking is synced. A viewer learns only of a guard that is
        // currently up, because lowered is the assumed default.
        if (event.getEntity() instanceof ServerPlayer viewer
            && event.getTarget() instanceof ServerPlayer target) {
            SwordBlocking.syncTo(viewer, target);
        }
    }

    @SubscribeEvent
    private static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) SwordBlocking.clear(player);
    }

    @SubscribeEvent
    private static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) SwordBlocking.clear(player);
    }

    @SubscribeEvent
    private static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) SwordBlocking.clear(player);
    }

    @SubscribeEvent
    private static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) SwordBlocking.clear(player);
        // The entry is removed by UUID even when the entity is not a ServerPlayer, so no entry
        // outlives the session.
        SwordBlocking.forget(event.getEntity().getUUID());
    }
}
