package com.jalmerel.lancelot;

import com.jalmerel.quest.PlayerQuestData;
import com.jalmerel.quest.QuestDefinition;
import com.jalmerel.quest.QuestRegistry;
import com.jalmerel.quest.QuestService;
import com.jalmerel.quest.QuestState;
import com.jalmerel.story.DiscoveryService;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** The Lancelot quest's chamber step: while the quest is active, the first time a
    player stands in the sealed chamber is recorded as a discovery and the quest is
    ticked. */
@EventBusSubscriber(modid = "huntik")
public final class LancelotMission {

    public static final String QUEST = "huntik:the_knight_of_lancelot";
    /**
     * A discovery key derived from the journal entry.
     */
    public static final String CLUE = DiscoveryService.journalRead("eathon/sir_lancelot");
    public static final String CHAMBER = "huntik:lancelot/chamber_reached";

    private LancelotMission() {}

    /** The current objective of the active quest, or -1 if it isn't active. */
    public static int step(ServerPlayer player) {
        QuestDefinition quest = QuestRegistry.get(QUEST);
        if (quest == null) return -1;
        PlayerQuestData.Entry entry = QuestService.data(player).entry(QUEST);
        // A missing or inactive entry counts the same as a quest that is not registered.
        if (entry == null || entry.state != QuestState.ACTIVE) return -1;
        return quest.currentObjective(entry.progress);
    }

    /** Clears the chamber discovery. */
    public static void forget(ServerPlayer player) {
        DiscoveryService.forget(player, CHAMBER);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Checked once a second, on tick 7 of each 20, and skipped for spectators.
        if (player.tickCount % 20 != 7 || player.isSpectator()) return;
        if (step(player) < 0) return;
        if (LancelotGallery.inChamber(player.serverLevel(), player.blockPosition())
                && DiscoveryService.discover(player, CHAMBER)) {
            QuestService.tick(player);
        }
    }
}
