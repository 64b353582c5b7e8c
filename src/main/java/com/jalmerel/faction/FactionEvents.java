/*
 * Server-side handlers that enforce faction rules and keep faction tags in sync with clients.
 * Three highest-priority guards cancel direct attacks, incoming damage and mob target changes
 * using the checks in FactionRelationService. Login, logout and a periodic tick refresh per-player
 * faction state, and the tick also expires entries through FactionService. The name-format handler
 * prefixes a player's name with the faction tag. broadcastTags pushes the same tag data to every
 * client, and onLogin calls it after refreshing the joining player's name.
 */
package com.jalmerel.faction;

import com.jalmerel.network.FactionTagsPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server-side faction event guards, faction tag sync and name prefixes. */
@EventBusSubscriber(modid = "huntik")
public final class FactionEvents {
    private FactionEvents() {}

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    private static void onDirectAttack(AttackEntityEvent event) {
        // The check runs on the server only, because the relation service finds no faction data on
        // a client level and would allow every attack anyway.
        if (event.getEntity().level().isClientSide()) return;
        if (!FactionRelationService.canDamage(event.getEntity(), event.getTarget())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Written as a negated comparison so that zero, negative and NaN amounts all skip the
        // check and reach the damage pipeline unchanged.
        if (!(event.getAmount() > 0.0F)) return;
        if (event.getEntity().level().isClientSide()) return;
        // The DamageSource overload finds the attacker from the source entity or a projectile's
        // owner. Damage with no attacker, such as falling, is never canceled here.
        if (!FactionRelationService.canDamage(event.getEntity(), event.getSource())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    private static void onTargetChanged(LivingChangeTargetEvent event) {
        LivingEntity target = event.getNewAboutToBeSetTarget();
        if (target == null || event.getEntity().level().isClientSide()) return;
        // Canceling keeps the mob's current target, so it never switches to an entity of the same
        // owner, the same faction or an allied faction.
        if (FactionRelationService.areFriendly(event.getEntity(), target)) event.setCanceled(true);
    }

    @SubscribeEvent
    private static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        FactionService.refreshPlayer(player);
        FactionSavedData data = FactionService.data(player.server);
        // Invites are compared against overworld game time. For example, with now = 1200, an
        // invite expiring at 1000 is not counted and one expiring at 1500 is.
        long now = player.server.overworld().getGameTime();
        long pending = data.invites.stream().filter(i -> i.player().equals(player.getUUID())
                && i.expiresAt() > now).count();
        // The plural suffix is dropped only when exactly one invite is pending.
        if (pending > 0) player.sendSystemMessage(Component.literal("You have " + pending
                + " faction invitation" + (pending == 1 ? "" : "s") + ". Open a Holotome to answer.")
                .withStyle(ChatFormatting.AQUA));
        // Re-running name formatting applies the faction prefix from onNameFormat. The broadcast
        // after it sends every client a list that includes the new player.
        player.refreshDisplayName();
        broadcastTags(player.server);
    }

    @SubscribeEvent
    private static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) FactionService.refreshPlayer(player);
    }

    @SubscribeEvent
    private static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        int tick = server.getTickCount();
        // Runs every 20 server ticks and refreshes all online players every 200. Tick 0 triggers
        // both, because 0 is divisible by both numbers.
        if (tick % 20 == 0) FactionService.expire(server);
        if (tick % 200 == 0) {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                FactionService.refreshPlayer(player);
            }
        }
    }

    @SubscribeEvent
    private static void onNameFormat(PlayerEvent.NameFormat event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        FactionData faction = FactionService.factionOf(player);
        // Players without a faction, or whose faction hides tags, keep their name unchanged.
        if (faction == null || !faction.showTags) return;
        event.setDisplayname(Component.literal("[" + faction.tag + "] ")
                .withStyle(style -> style.withColor(TextColor.fromRgb(faction.color)))
                .append(event.getDisplayname()));
    }

    /**
     * Builds a full snapshot of online players whose faction shows tags and sends it to all
     * players. Unaffiliated or hidden players are left out, so the list can be empty.
     */
    public static void broadcastTags(MinecraftServer server) {
        FactionSavedData data = FactionService.data(server);
        List<FactionTagsPayload.Entry> entries = new ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            FactionData faction = data.factionOfPlayer(player.getUUID());
            if (faction != null && faction.showTags) {
                entries.add(new FactionTagsPayload.Entry(player.getUUID(), faction.tag, faction.color));
            }
        }
        PacketDistributor.sendToAllPlayers(new FactionTagsPayload(entries));
    }
}
