/*
 * Tests the atlantis command tree by running command strings as the player Dev and advancing
 * server ticks. Each check reads the string a command returns, the chat messages Dev receives, or
 * both, which told() joins into one text. The Atlantis progress comes from
 * AtlantisRegistry.progress as a set of flags such as WILL, TRUTH and ARRIVED, and the tests that
 * change it reset it afterwards. The longest test follows the whole trip: going to Atlantis,
 * passing two trials by using blocks and clicking riddle answers, returning to the arrival point,
 * and going through the golden doors back to the overworld spot it set before leaving.
 */
package com.jalmerel.atlantis;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import standin.Host;

class PlaceAtlantisCommandTest {
    /**
     * Runs once per test instance, and JUnit builds one instance for each test method by default.
     */
    private final Host host = Host.start();
    private final ServerPlayer dev = host.player();

    /** What the player is told while the command runs. */
    private String told(String command) {
        // Counting the messages first means only the messages sent during this command are
        // returned.
        int before = dev.receivedMessages().size();
        String reply = host.run(command);
        var messages = dev.receivedMessages();
        // The reply comes first, then each new message on its own line, so a contains check can
        // match either one.
        return reply + "\n" + String.join("\n", messages.subList(before, messages.size()).stream().map(m -> m.getString()).toList());
    }

    @Test
    void statusCountsPassedTrials() {
        AtlantisProgress progress = AtlantisRegistry.progress(dev);
        try {
            // Two trial flags are set, so the status shows trials_count[2], marks WILL with ✔ and
            // marks the unpassed STRENGTH with •.
            progress.set(AtlantisProgress.WILL);
            progress.set(AtlantisProgress.TRUTH);
            String reply = told("atlantis status");
            assertTrue(reply.contains("message.huntik.atlantis.trials_count[2]"), reply);
            assertTrue(reply.contains("✔ message.huntik.atlantis.trial.will"), reply);
            assertTrue(reply.contains("• message.huntik.atlantis.trial.strength"), reply);
        } finally {
            // The reset runs even when an assertion fails, so the flags do not leak into other
            // tests.
            progress.reset();
        }
    }

    @Test
    void resetClearsTheTargetsProgress() {
        AtlantisProgress progress = AtlantisRegistry.progress(dev);
        progress.set(AtlantisProgress.ARRIVED | AtlantisProgress.KNOWLEDGE);
        // The reply counts the players it reset, and the single target Dev gives 1.
        assertEquals("Atlantis progress reset for 1 player(s).", host.run("atlantis reset Dev"));
        assertEquals(0, progress.trialsPassed());
        assertFalse(progress.has(AtlantisProgress.ARRIVED));
    }

    @Test
    void rebuildClearsTheDome() {
        ServerLevel atlantis = host.server().getLevel(AtlantisRegistry.LEVEL);
        BlockPos inDome = new BlockPos(0, 60, 0);
        // Flag 3 updates neighbours and sends the change to clients; the stone sits in the dome
        // and must be air after the rebuild.
        atlantis.setBlock(inDome, net.minecraft.world.level.block.Blocks.STONE.defaultBlockState(), 3);
        assertTrue(host.run("atlantis rebuild").startsWith("Atlantis rebuilt from the latest city ("));
        assertTrue(atlantis.getBlockState(inDome).isAir());
    }

    /** The command behind the last clickable option whose text ends with the given key suffix. */
    private String option(String suffix) {
        var messages = dev.receivedMessages();
        // Searching from the newest message backwards picks the latest menu when older menus are
        // still in chat.
        for (int i = messages.size() - 1; i >= 0; i--) {
            var click = messages.get(i).getStyle().getClickEvent();
            // The option text ends in the key suffix and a closing bracket; substring(1) drops the
            // leading slash of the click command so host.run can run it.
            if (click != null && messages.get(i).getString().endsWith(suffix + "]")) return click.getValue().substring(1);
        }
        throw new AssertionError("no option " + suffix);
    }

    private void use(ServerLevel level, net.minecraft.world.level.block.Block block, BlockPos pos) {
        level.setBlock(pos, block.defaultBlockState(), 3);
        // The use acts as if Dev clicked the top face of the block with an empty hand.
        level.getBlockState(pos).useWithoutItem(level, dev, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    @Test
    void goPassTrialsThenReturnHome() {
        AtlantisProgress progress = AtlantisRegistry.progress(dev);
        ServerLevel overworld = host.overworld();
        Vec3 back = dev.position();
        // Starting at block (100, 70, 100) gives a known spot for the final check of the way home.
        dev.teleportTo(overworld, 100.5, 70, 100.5, 0, 0);
        try {
            assertTrue(told("atlantis go").contains("message.huntik.atlantis.arrive_1"));
            ServerLevel atlantis = dev.serverLevel();
            assertEquals(AtlantisRegistry.LEVEL, atlantis.dimension());
            assertTrue(atlantis.entityList().contains(dev) && !overworld.entityList().contains(dev));
            // Dev arrives at (0.5, 101, -61), and the return command brings Dev back to the same
            // point.
            assertEquals(new Vec3(0.5, 101, -61), dev.position());
            assertTrue(progress.has(AtlantisProgress.ARRIVED));
            assertTrue(told("atlantis status").contains("message.huntik.atlantis.trials_count[0]"));

            dev.teleportTo(atlantis, 22.5, 39, -9.5, 0, 0);
            use(atlantis, AtlantisRegistry.THRONE.get(), AtlantisLayout.THRONE);
            assertTrue(progress.has(AtlantisProgress.WILL));

            dev.teleportTo(atlantis, 0.5, 39, -9.5, 0, 0);
            use(atlantis, AtlantisRegistry.STONE_TABLE.get(), AtlantisLayout.TABLE);
            // Each of the five riddles is answered by clicking the option whose key ends in .a1.
            for (int riddle = 0; riddle < 5; riddle++) host.run(option(".a1"));
            assertTrue(progress.has(AtlantisProgress.KNOWLEDGE));

            host.tick(40);
            assertTrue(told("atlantis return").contains("message.huntik.atlantis.returned"));
            assertEquals(new Vec3(0.5, 101, -61), dev.position());

            // The test ticks once after the doors are entered and only then checks that Dev is
            // back in the overworld.
            AtlantisEvents.enterGoldenDoors(dev, BlockPos.containing(dev.position()), Direction.NORTH);
            host.tick(1);
            assertSame(overworld, dev.serverLevel());
            assertEquals(new BlockPos(100, 70, 100), dev.blockPosition());
        } finally {
            // Dev goes back to the starting position even if an assertion fails.
            dev.teleportTo(overworld, back.x, back.y, back.z, 0, 0);
            progress.reset();
        }
    }

    @Test
    void refusesWithoutQuestionOrSpirit() {
        // With no riddle asked, an answer gets no_question; away from the spirit, return gets
        // too_far.
        assertTrue(told("atlantis answer 0 1").contains("message.huntik.atlantis.no_question"));
        assertTrue(told("atlantis return").contains("message.huntik.atlantis.too_far"));
        // An answer index of 5 gets a reply beginning with error: rather than a chat message.
        assertTrue(host.run("atlantis answer 0 5").startsWith("error:"));
    }

}
