/*
 * Server event hooks that enforce faction alliances and greet players on login. Melee attacks and
 * AI target changes between entities that PlayerFactionService.areAlliedEntities treats as allied
 * are cancelled, as is positive incoming damage that isProtectedDamage judges protected. The three
 * combat handlers run at HIGHEST priority, so they cancel before normal-priority listeners see the
 * event.
 */
package com.jalmerel.faction;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = "huntik")
public final class PlayerFactionEvents {
    private PlayerFactionEvents() {}

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    private static void onDirectAttack(AttackEntityEvent event) {
        // Only the server side decides; the client-side copy of the event is left alone.
        if (!event.getEntity().level().isClientSide()
                && PlayerFactionService.areAlliedEntities(event.getEntity(), event.getTarget())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Zero or negative amounts never reach the protection check.
        if (event.getAmount() > 0.0F
                && PlayerFactionService.isProtectedDamage(event.getEntity(), event.getSource())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    private static void onTargetChanged(LivingChangeTargetEvent event) {
        LivingEntity target = event.getNewAboutToBeSetTarget();
        // A null target means the mob is dropping its target, which is always allowed.
        if (target != null && PlayerFactionService.areAlliedEntities(event.getEntity(), target)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    private static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof Player player) || player.level().isClientSide()) return;
        PlayerFactionSavedData data = PlayerFactionSavedData.get(player.getServer());
        // The name is recorded on every login, and the reminder is sent only when a pending invite
        // exists.
        data.rememberPlayer(player.getUUID(), player.getGameProfile().getName());
        data.pendingInviteName(player.getUUID()).ifPresent(name -> player.sendSystemMessage(Component.literal(
                "You have a pending invitation to faction " + name + ". Use /huntik faction accept or decline."
        )));
    }
}
