package com.jalmerel.atlantis;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import standin.Host;

class PlaceAtlantisCommandTest {
    private final Host host = Host.start();
    private final ServerPlayer dev = host.player();

    /** What the player is told while the command runs. */
    private String told(String command) {
        int before = dev.receivedMessages().size();
        String reply = host.run(command);
        var messages = dev.receivedMessages();
        return reply + "\n" + String.join("\n", messages.subList(before, messages.size()).stream().map(m -> m.getString()).toList());
    }

    @Test
    void statusCountsPassedTrials() {
        AtlantisProgress progress = AtlantisRegistry.progress(dev);
        try {
            progress.set(AtlantisProgress.WILL);
            progress.set(AtlantisProgress.TRUTH);
            String reply = told("atlantis status");
            assertTrue(reply.contains("message.huntik.atlantis.trials_count[2]"), reply);
            assertTrue(reply.contains("✔ message.huntik.atlantis.trial.will"), reply);
            assertTrue(reply.contains("• message.huntik.atlantis.trial.strength"), reply);
        } finally {
            progress.reset();
        }
    }

    @Test
    void resetClearsTheTargetsProgress() {
        AtlantisProgress progress = AtlantisRegistry.progress(dev);
        progress.set(AtlantisProgress.ARRIVED | AtlantisProgress.KNOWLEDGE);
        assertEquals("Atlantis progress reset for 1 player(s).", host.run("atlantis reset Dev"));
        assertEquals(0, progress.trialsPassed());
        assertFalse(progress.has(AtlantisProgress.ARRIVED));
    }

    @Test
    void refusesWithoutDimensionQuestionOrSpirit() {
        // The Atlantis dimension comes from a data pack this tree does not ship: travel says so.
        assertTrue(told("atlantis go").contains("message.huntik.atlantis.no_dimension"));
        assertEquals(net.minecraft.world.level.Level.OVERWORLD, dev.level().dimension());
        assertEquals("", host.run("atlantis rebuild"));
        assertTrue(told("atlantis answer 0 1").contains("message.huntik.atlantis.no_question"));
        assertTrue(told("atlantis return").contains("message.huntik.atlantis.too_far"));
        assertTrue(host.run("atlantis answer 0 5").startsWith("error:"));
    }

}
