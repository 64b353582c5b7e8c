/*
 * Decides when gated missions become visible to a player and announces each one once. Discovery
 * tokens feed revealed(); evaluate() walks every registered quest, flags newly available ones as
 * notified and either messages the player or, while the journal is open, queues the key in
 * PlayerStoryData until journalClosed() replays the queue. tick() adds structure tokens from the
 * player's position, and login runs migrate() before evaluate().
 */
package com.jalmerel.story;

import com.jalmerel.prophecy.PlayerProphecyData;
import com.jalmerel.prophecy.ProphecyService;
import com.jalmerel.quest.MissionCategory;
import com.jalmerel.quest.QuestDefinition;
import com.jalmerel.quest.QuestRegistry;
import com.jalmerel.quest.QuestService;
import com.jalmerel.quest.QuestState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = "huntik")
public final class MissionUnlockService {
    /** Players who currently have the journal open; tracked per player. */
    private static final Set<UUID> JOURNAL_OPEN = new HashSet<>();

    private MissionUnlockService() {}

    public static boolean revealed(ServerPlayer player, QuestDefinition quest) {
        // Ungated quests are always revealed; a gated one needs its override token or any single
        // token from its unlock list, e.g. key k is revealed by "huntik:mission_unlock/k".
        if (!quest.gated()) return true;
        PlayerStoryData data = DiscoveryService.data(player);
        if (data.has(DiscoveryService.missionOverride(quest.key()))) return true;
        for (String token : quest.unlock()) {
            if (data.has(token)) return true;
        }
        return false;
    }

    /** Gated, not yet seen, and no stored quest entry. */
    public static boolean isNew(ServerPlayer player, QuestDefinition quest) {
        // Any stored quest entry rules the mission out as new, even when it was never marked seen.
        return quest.gated() && !DiscoveryService.data(player).seen(quest.key())
                && QuestService.data(player).entry(quest.key()) == null;
    }

    public static void markSeen(ServerPlayer player, String missionKey) {
        DiscoveryService.data(player).markSeen(missionKey);
    }

    public static void unlock(ServerPlayer player, QuestDefinition quest) {
        // Goes through discover(), so granting the override also re-runs evaluate() and can
        // announce the mission at once; a repeat call does nothing.
        DiscoveryService.discover(player, DiscoveryService.missionOverride(quest.key()));
    }

    /**
     * Announces gated missions that have just become available. While the journal is open the
     * announcements are queued instead.
     */
    public static void evaluate(ServerPlayer player) {
        PlayerStoryData data = DiscoveryService.data(player);
        boolean any = false;
        for (QuestDefinition quest : QuestRegistry.all()) {
            // The notified flag is what keeps each mission to a single announcement across calls
            // and logins.
            if (!quest.enabled() || !quest.gated() || data.notified(quest.key())) continue;
            // Missions that already have stored progress are marked without an announcement.
            if (QuestService.data(player).entry(quest.key()) != null) {
                data.markNotified(quest.key());
                continue;
            }
            // Only the AVAILABLE state triggers a notice; a mission in another state stays
            // unflagged and is checked again on the next call.
            if (QuestService.state(player, quest) != QuestState.AVAILABLE) continue;
            data.markNotified(quest.key());
            any = true;
            // Queued or announced, the mission is already flagged notified, so closing the journal
            // is the only way a queued one gets shown.
            if (JOURNAL_OPEN.contains(player.getUUID())) {
                data.pendingNotices().add(quest.key());
            } else {
                announce(player, quest);
            }
        }
        if (any) QuestService.sync(player);
    }

    private static void announce(ServerPlayer player, QuestDefinition quest) {
        // Three chat lines (header, indented title, hint) plus a quiet, high-pitched beacon sound
        // played at the player's position to everyone nearby.
        player.sendSystemMessage(Component.translatable(quest.category() == MissionCategory.CANON
                        ? "message.huntik.mission.new_canon" : "message.huntik.mission.new")
                .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD));
        player.sendSystemMessage(Component.literal("  ").append(Component.translatable(quest.titleKey()))
                .withStyle(ChatFormatting.WHITE));
        player.sendSystemMessage(Component.translatable("message.huntik.mission.open_holotome")
                .withStyle(ChatFormatting.GRAY));
        player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.BEACON_POWER_SELECT,
                SoundSource.PLAYERS, 0.35F, 1.8F);
    }

    public static void journalOpened(ServerPlayer player)  { JOURNAL_OPEN.add(player.getUUID()); }

    public static void journalClosed(ServerPlayer player) {
        // Removing the player first means evaluations from here on announce directly instead of
        // queuing.
        JOURNAL_OPEN.remove(player.getUUID());
        PlayerStoryData data = DiscoveryService.data(player);
        // Copying before clearing empties the saved queue up front; keys no longer in the registry
        // are dropped without a message.
        List<String> pending = new ArrayList<>(data.pendingNotices());
        data.pendingNotices().clear();
        for (String key : pending) {
            QuestDefinition quest = QuestRegistry.get(key);
            if (quest != null) announce(player, quest);
        }
    }

    /**
     * Records structure discovery tokens for gated missions when the player stands inside the
     * structure, then re-evaluates unlocks.
     */
    public static void tick(ServerPlayer player) {
        PlayerStoryData data = DiscoveryService.data(player);
        for (QuestDefinition quest : QuestRegistry.all()) {
            if (!quest.gated()) continue;
            for (String token : quest.unlock()) {
                if (data.has(token)) continue;
                if (!token.startsWith("huntik:structure/")
                        || !token.endsWith("/discovered")) continue;
                // Strips prefix and suffix, e.g. "huntik:structure/tower/discovered" yields id
                // "tower", looked up as huntik:tower.
                String id = token.substring("huntik:structure/".length(),
                        token.length() - "/discovered".length());
                if (inside(player, ResourceLocation.fromNamespaceAndPath("huntik", id))) {
                    // Adds directly instead of via discover(), so evaluate() runs once after the
                    // whole scan rather than once per token.
                    data.add(token);
                }
            }
        }
        evaluate(player);
    }

    private static boolean inside(ServerPlayer player, ResourceLocation structureId) {
        ServerLevel level = player.serverLevel();
        Structure structure = level.registryAccess().registryOrThrow(Registries.STRUCTURE).get(structureId);
        if (structure == null) return false;
        BlockPos at = player.blockPosition();
        StructureStart start = level.structureManager().getStructureAt(at, structure);
        // Outside that structure the manager returns an invalid start, so isValid() decides.
        return start != null && start.isValid();
    }

    /**
     * Derives discovery data from what prophecy and quest data already record. Runs once per
     * player, until the stored version reaches {@link PlayerStoryData#VERSION}.
     */
    public static void migrate(ServerPlayer player) {
        PlayerStoryData data = DiscoveryService.data(player);
        if (data.version() >= PlayerStoryData.VERSION) return;
        PlayerProphecyData prophecy = ProphecyService.data(player);
        for (String revealed : prophecy.revealed()) {
            // Only the path of each revealed prophecy id is kept, e.g. "huntik:oracle" becomes
            // "huntik:prophecy/oracle/revealed".
            data.add(DiscoveryService.prophecyRevealed(ResourceLocation.parse(revealed).getPath()));
        }
        if (prophecy.has("mjolnir_identified")) {
            data.add(DiscoveryService.artifactIdentified("mjolnir"));
        }
        // Missions already in the quest data count as notified and seen.
        for (String key : QuestService.data(player).entries().keySet()) {
            data.markNotified(key);
            data.markSeen(key);
        }
        // Set last, so the derived tokens and flags are in place before the version marks the
        // player as migrated.
        data.setVersion(PlayerStoryData.VERSION);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Migration must come before evaluate() so the derived tokens and flags count in the
            // first check.
            migrate(player);
            evaluate(player);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        JOURNAL_OPEN.remove(event.getEntity().getUUID());
    }
}
