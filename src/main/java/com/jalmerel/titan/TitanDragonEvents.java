package com.jalmerel.titan;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/**
 * Registers these static handlers on the event bus for the huntik mod.
 */
@EventBusSubscriber(modid = "huntik")
public final class TitanDragonEvents {
    private TitanDragonEvents() {}

    /** Records the Ender Dragon as the last mob hurt by the player whose damage reached it. */
    @SubscribeEvent public static void onDragonHurt(LivingDamageEvent.Post event) {
        // Only damage from a player source is recorded; hits from other sources leave the player's
        // last-hurt mob unchanged.
        if (!(event.getEntity() instanceof EnderDragon dragon)) return;
        if (event.getSource().getEntity() instanceof Player player) player.setLastHurtMob(dragon);
    }
}
