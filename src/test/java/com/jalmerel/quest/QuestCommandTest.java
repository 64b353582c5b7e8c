/*
 * Drives the quest admin commands through the host's command runner against the test player,
 * checking both the reply text and the state QuestService reports afterwards. give moves a quest
 * to ACTIVE and complete moves it to COMPLETED. reset drops the stored entry so the state falls
 * back to what the definition offers, and resetall empties every entry. Most tests end with a
 * reset so the player's quest data does not carry into other tests. The last two tests drive
 * progress through criteria flags and discoveries instead of commands.
 */
package com.jalmerel.quest;

import static org.junit.jupiter.api.Assertions.*;

import com.jalmerel.advancement.HuntikCriteria;
import com.jalmerel.story.DiscoveryService;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import standin.Host;

class QuestCommandTest {
    private final Host host = Host.start();
    private final ServerPlayer dev = host.player();

    /**
     * Builds the namespaced id from a bare path, so state("solomons_mines") reads
     * huntik:solomons_mines.
     */
    private QuestState state(String id) {
        return QuestService.state(dev, QuestRegistry.get("huntik:" + id));
    }

    @Test
    void giveStartsTheQuest() {
        assertTrue(host.run("huntik quest give Dev solomons_mines").contains("Quest huntik:solomons_mines: give done for Dev"));
        assertEquals(QuestState.ACTIVE, state("solomons_mines"));
        assertTrue(host.run("huntik quest list").contains("huntik:solomons_mines [ACTIVE]"));
        // Undoes the give so a later test finds the quest AVAILABLE again.
        host.run("huntik quest reset Dev solomons_mines");
    }

    @Test
    void completeFinishesTheQuest() {
        assertTrue(host.run("huntik quest complete Dev the_hammer_of_thor").contains("complete done for Dev"));
        assertEquals(QuestState.COMPLETED, state("the_hammer_of_thor"));
        host.run("huntik quest reset Dev the_hammer_of_thor");
    }

    @Test
    void resetForgetsOneQuest() {
        host.run("huntik quest give Dev temple_of_poseidon");
        assertTrue(host.run("huntik quest reset Dev temple_of_poseidon").contains("reset done for Dev"));
        // After reset the entry is gone entirely rather than kept as a blank record, and the state
        // reads AVAILABLE again.
        assertNull(QuestService.data(dev).entry("huntik:temple_of_poseidon"));
        assertEquals(QuestState.AVAILABLE, state("temple_of_poseidon"));
    }

    @Test
    void resetAllForgetsEveryQuest() {
        host.run("huntik quest give Dev solomons_mines");
        host.run("huntik quest complete Dev the_hammer_of_thor");
        assertTrue(host.run("huntik quests resetall Dev").contains("All quest progress reset for Dev"));
        // resetall drops both the active and the completed quest.
        assertTrue(QuestService.data(dev).entries().isEmpty());
    }

    @Test
    void refusesUnknownQuestAndPlayer() {
        // A single command with a bad player and a bad quest reports both problems in one reply,
        // and nothing gets stored under the unknown id.
        String reply = host.run("huntik quest give Bob nope");
        assertTrue(reply.contains("No online player named Bob") && reply.contains("Unknown quest nope"), reply);
        assertTrue(host.run("huntik quests resetall Bob").contains("No online player named Bob"));
        assertNull(QuestService.data(dev).entry("huntik:nope"));
    }

    @Test
    void flagObjectiveCompletesStoryQuest() {
        QuestDefinition gateway = QuestRegistry.get("huntik:gateway_to_atlantis");
        // A story quest is never offered by itself.
        assertEquals(QuestState.LOCKED, QuestService.state(dev, gateway));
        host.run("huntik quest give Dev gateway_to_atlantis");
        // A flag that no objective names leaves the quest ACTIVE; only the exact flag
        // gateway_to_atlantis_complete completes it.
        HuntikCriteria.fire(dev, "some_other_flag");
        assertEquals(QuestState.ACTIVE, QuestService.state(dev, gateway));
        HuntikCriteria.fire(dev, "gateway_to_atlantis_complete");
        assertEquals(QuestState.COMPLETED, QuestService.state(dev, gateway));
        host.run("huntik quest reset Dev gateway_to_atlantis");
    }

    @Test
    void orderedQuestCreditsStepsInTurn() {
        host.run("huntik quest give Dev ladies_choice");
        PlayerQuestData.Entry entry = QuestService.data(dev).entry("huntik:ladies_choice");
        try {
            DiscoveryService.discover(dev, "huntik:amazon/challenge_accepted");
            // Forty ticks give discovery handling time to credit objectives before progress is
            // read.
            host.tick(40);
            // challenge_accepted on its own credits nothing. Once rite_read arrives, both of the
            // first two steps count, so a discovery made early is credited only after the step
            // before it is done.
            assertArrayEquals(new int[] {0, 0, 0}, entry.progress);
            DiscoveryService.discover(dev, "huntik:amazon/rite_read");
            host.tick(40);
            assertArrayEquals(new int[] {1, 1, 0}, entry.progress);
            assertEquals(QuestState.ACTIVE, entry.state);
        } finally {
            DiscoveryService.forget(dev, "huntik:amazon/challenge_accepted");
            DiscoveryService.forget(dev, "huntik:amazon/rite_read");
            host.run("huntik quest reset Dev ladies_choice");
        }
    }
}
