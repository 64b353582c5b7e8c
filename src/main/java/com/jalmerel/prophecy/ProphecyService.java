/*
 * Keeps each player's prophecy progress in a data attachment and mirrors it to that player's
 * client. reveal records a prophecy once, then unlocks lore, writes the reading to chat, fires the
 * advancement and discovery hooks, plays sounds and syncs. forget, forgetAll and mark change the
 * same data and resync. sync builds its payload from the revealed keys resolved through
 * ProphecyRegistry, so keys whose definition is no longer loaded are left out. Login and respawn
 * each send a full sync.
 */
package com.jalmerel.prophecy;

import com.jalmerel.advancement.HuntikCriteria;
import com.jalmerel.network.ProphecySyncPayload;
import com.jalmerel.registry.ModAttachments;
import com.jalmerel.story.DiscoveryService;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side gates for prophecies — knowledge, discovery advancements and
 * client sync.
 */
@EventBusSubscriber(modid = "huntik")
public final class ProphecyService {

    /** {@link #mark} keys. */
    public static final String GLASS_IDENTIFIED = "scrying_glass_identified";
    public static final String GLASS_RECOVERED = "scrying_glass_recovered";
    public static final String OBSERVATORY_DISCOVERED = "nostradamus_observatory_discovered";

    private ProphecyService() {
    }

    /**
     * Every other method here reads and writes the player's progress through this attachment.
     */
    public static PlayerProphecyData data(ServerPlayer player) {
        return player.getData(ModAttachments.PROPHECY_DATA);
    }

    public static boolean knows(ServerPlayer player, String prophecy) {
        return data(player).knows(prophecy);
    }

    /**
     * Records a prophecy, unlocks its lore, prints the reading, fires the
     * discovery advancement trigger, plays the reading sounds, and syncs.
     * Returns {@code false} if it was already known.
     */
    public static boolean reveal(ServerPlayer player, ProphecyDefinition definition) {
        PlayerProphecyData data = data(player);
        // A false result means the prophecy is already known, and the method returns before any
        // message, sound or trigger, so none of them repeat.
        if (!data.reveal(definition.key())) {
            return false;
        }
        definition.loreUnlocks().forEach(data::unlockLore);

        // The reading in chat.
        String base = ProphecyDefinition.langBase(definition.key());
        player.sendSystemMessage(
                Component.translatable(base + ".title").withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD));
        // Keys run from line1 up to lines, so a four-line prophecy sends base.line1 through
        // base.line4 beneath the title.
        for (int i = 1; i <= definition.lines(); i++) {
            player.sendSystemMessage(Component.literal("  ")
                    .append(Component.translatable(base + ".line" + i))
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        }
        // nextClue is itself a translation key; the registry default of an empty string means no
        // clue is shown.
        if (!definition.nextClue().isEmpty()) {
            player.sendSystemMessage(
                    Component.translatable(definition.nextClue()).withStyle(ChatFormatting.AQUA));
        }
        player.sendSystemMessage(
                Component.translatable("message.huntik.prophecy.recorded").withStyle(ChatFormatting.DARK_AQUA));

        // An empty flag skips only the advancement trigger; the discovery below runs on every
        // first reveal, keyed by the path of the definition's id.
        if (!definition.discoveryFlag().isEmpty()) {
            HuntikCriteria.fire(player, definition.discoveryFlag());
        }
        DiscoveryService.discover(player, DiscoveryService.prophecyRevealed(definition.id().getPath()));

        // A null player argument makes the level send both sounds to every nearby listener, the
        // revealing player included.
        player.serverLevel().playSound(null, player.blockPosition(),
                SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 0.9F, 0.7F);
        player.serverLevel().playSound(null, player.blockPosition(),
                SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.0F, 1.4F);
        // Synced last, so the client receives the new prophecy together with its unlocked lore.
        sync(player);
        return true;
    }

    /** Removes one prophecy from the player's data, and resyncs. */
    public static boolean forget(ServerPlayer player, String prophecy) {
        // Resyncs even when nothing was removed.
        boolean forgot = data(player).forget(prophecy);
        sync(player);
        return forgot;
    }

    /** Clears the player's prophecy data, and resyncs. */
    public static void forgetAll(ServerPlayer player) {
        data(player).clear();
        sync(player);
    }

    /** Records a milestone (see the keys above); resyncs only when it is new. */
    public static boolean mark(ServerPlayer player, String milestone) {
        boolean added = data(player).mark(milestone);
        // When the milestone was already recorded, no packet is sent.
        if (added) {
            sync(player);
        }
        return added;
    }

    public static void sync(ServerPlayer player) {
        List<ProphecySyncPayload.Entry> entries = new ArrayList<>();
        // A revealed key with no loaded definition is skipped, for example after a reload drops
        // its file. Each entry carries lines, notes and clue, so the client can render the entry
        // without the registry.
        for (String key : data(player).revealed()) {
            ProphecyDefinition definition = ProphecyRegistry.get(key);
            if (definition != null) {
                entries.add(new ProphecySyncPayload.Entry(key, definition.lines(), definition.notes(),
                        definition.nextClue()));
            }
        }
        // Sends the scrying-glass identification flag on its own, plus a copy of all milestones.
        PacketDistributor.sendToPlayer(player, new ProphecySyncPayload(entries,
                data(player).has(GLASS_IDENTIFIED), List.copyOf(data(player).milestones())));
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // The pattern match limits syncing to server-side players.
        if (event.getEntity() instanceof ServerPlayer player) {
            sync(player);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Resends the whole state to the player after respawning.
        if (event.getEntity() instanceof ServerPlayer player) {
            sync(player);
        }
    }
}
