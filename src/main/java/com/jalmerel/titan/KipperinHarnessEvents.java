/*
 * Checks every player once per tick, after the tick has run. On the server, a player who still
 * carries the harness key in persistent data but is no longer carried by Kipperin gets
 * TitanEntity.restoreKipperinFlight.
 */
package com.jalmerel.titan;

import com.jalmerel.entity.TitanEntity;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "huntik")
public final class KipperinHarnessEvents {
    private KipperinHarnessEvents() {}

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // The ServerPlayer pattern match limits this check to the server side.
        if (event.getEntity() instanceof ServerPlayer player
                && player.getPersistentData()
                        .contains("huntik.kipperin_harness")
                && !TitanEntity.isCarriedByKipperin(player)) {
            TitanEntity.restoreKipperinFlight(player);
        }
    }
}
