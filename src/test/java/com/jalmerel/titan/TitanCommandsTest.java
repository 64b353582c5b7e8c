/*
 * Tests the Titan admin commands against one player in the overworld. Before each test, the
 * player's Seeker data is saved as NBT and the set of existing entities is recorded. After each
 * test, every entity not in that set is discarded and the Seeker data is restored, so spawned
 * Titans, servants and changed flags do not carry into other tests. spawn summons a Titan by
 * command and uses fresh to pick out the new entity, while runGoal drives an AI goal directly so
 * abilities fire without the mob's own goal selection. Replies are checked either as command
 * output or as the last chat message, which is often a bare translation key.
 */
package com.jalmerel.titan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalmerel.entity.AdamastorEntity;
import com.jalmerel.entity.BehemothEntity;
import com.jalmerel.entity.CanonTitanEntity;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.entity.YmirServantEntity;
import com.jalmerel.registry.ModItems;
import com.jalmerel.seeker.SeekerManager;
import com.jalmerel.story.DiscoveryService;
import com.jalmerel.titan.canon.SentryPowers;
import com.jalmerel.titan.mindrone.MindroneFeed;
import com.jalmerel.titan.ymir.YmirRitual;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Host;

/** The Titan admin commands: Ymir, Sentry, Mindrone, Conquistador, Overlos, unlimited Titans, knowledge, and the Adamastor/Behemoth/Gremlow roots. */
class TitanCommandsTest {
    private final Host host = Host.start();
    private final ServerPlayer player = host.player();
    /**
     * Seeker data captured before each test and written back after it.
     */
    private CompoundTag seeker;
    /**
     * The entities present before a test; anything else in the level afterwards was created by
     * that test.
     */
    private Set<Entity> before;

    @BeforeEach
    void snapshot() {
        seeker = SeekerManager.data(player).serializeNBT(player.registryAccess());
        before = new HashSet<>();
        host.overworld().getAllEntities().forEach(before::add);
    }

    @AfterEach
    void restore() {
        // Only entities missing from the snapshot are discarded, so the level's earlier entities
        // stay.
        host.overworld().getAllEntities().forEach(e -> { if (!before.contains(e)) e.discard(); });
        SeekerManager.data(player).deserializeNBT(player.registryAccess(), seeker);
    }

    /**
     * Collects entities of the given type that were not in the snapshot and are not yet removed,
     * in the level's iteration order.
     */
    private <T extends Entity> List<T> fresh(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Entity e : host.overworld().getAllEntities()) {
            if (type.isInstance(e) && !before.contains(e) && !e.isRemoved()) found.add(type.cast(e));
        }
        return found;
    }

    private TitanEntity spawn(TitanDefinition definition) {
        host.run("huntik test titans spawn " + definition.id());
        // Definitions are compared with ==, so the match is on the same definition object;
        // orElseThrow fails the test if the command spawned no such Titan.
        return fresh(TitanEntity.class).stream().filter(t -> t.definition() == definition).findFirst().orElseThrow();
    }

    /** Runs one goal for some ticks as the game's GoalSelector would: started when usable, ticked while it may continue. */
    private void runGoal(Goal goal, int ticks) {
        // Tracks whether start has been called without a matching stop.
        boolean running = false;
        for (int i = 0; i < ticks; i++) {
            // Each pass takes one step. A running goal ticks while it may continue and is stopped
            // once it may not, and an idle goal starts when usable. Starting and stopping each
            // take a whole pass with no goal tick, so 120 passes give fewer than 120 goal ticks.
            if (running && goal.canContinueToUse()) goal.tick();
            else if (running) { goal.stop(); running = false; }
            else if (goal.canUse()) { goal.start(); running = true; }
            // The world advances one tick per pass, so each goal step sees the changes from the
            // previous tick.
            host.tick(1);
        }
    }

    private String lastMessage() {
        // The most recent chat message as plain text; callers compare it with translation keys or
        // literal replies.
        return player.receivedMessages().getLast().getString();
    }

    @Test
    void ymirCommandsActOnTheNearestYmir() {
        // With no Ymir within its 64-block search range, the command refuses.
        assertEquals("No Ymir within 64 blocks.", host.run("huntik titan ymir sethp 100"));
        TitanEntity ymir = spawn(TitanDefinition.YMIR);
        assertEquals("Ymir HP: 100.0 / 225", host.run("huntik titan ymir sethp 100"));
        assertEquals(100f, ymir.getHealth());
        // 225 is Ymir's maximum health, and the command's integer argument rejects anything above
        // it.
        assertTrue(host.run("huntik titan ymir sethp 500").startsWith("error: Integer must not be more than 225"));

        assertTrue(host.run("huntik titan ymir summon_allies").startsWith("Ymir will use Summon Allies"));
        // The command only queues Summon Allies; running the goal is what makes it happen.
        runGoal(ymir.ymirGoal(), 120);
        // With no ground in the stand-in world only the flying Frost Minions find room.
        int servants = fresh(YmirServantEntity.class).size();
        assertEquals(4, servants);
        assertTrue(host.run("huntik titan debug ymir").contains("Frost Minions alive: 4/4"));
        // The reply counts the dissolved servants, 4 here, and none remain afterwards.
        assertEquals("Dissolved " + servants + " servant(s).", host.run("huntik titan ymir clear_servants"));
        assertTrue(fresh(YmirServantEntity.class).isEmpty());

        assertEquals("Full-power Mjolnir impact: Ymir is forced back into his amulet.", host.run("huntik titan ymir mjolnir_test"));
        assertTrue(ymir.isRecalling());
    }

    @Test
    void ymirRitualFormsAWildYmirOnOpenGround() {
        // A 41-by-41 stone floor, from -20 to 20 on each axis and one block below the player,
        // gives the ritual open ground to form on.
        BlockPos base = player.blockPosition();
        List<BlockPos> floor = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(base.offset(-20, -1, -20), base.offset(20, -1, 20))) {
            floor.add(pos.immutable());
            host.overworld().setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
        }
        try {
            host.run("huntik titan ymir ritual");
            assertEquals("message.huntik.ymir.ritual_chant", lastMessage());
            // A second ritual at the same place is refused while the first is running.
            assertTrue(host.run("huntik titan ymir ritual").startsWith("A ritual is already running here"));
            // One tick past DURATION lets the ritual finish and form Ymir.
            host.tick(YmirRitual.DURATION + 1);
            assertEquals("message.huntik.ymir.ritual_formed", lastMessage());
            List<TitanEntity> formed = fresh(TitanEntity.class);
            assertEquals(1, formed.size());
            assertEquals(TitanDefinition.YMIR, formed.getFirst().definition());
            assertTrue(formed.getFirst().isWild());
            // After forming, the standing Ymir keeps the site from hosting another ritual.
            assertTrue(host.run("huntik titan ymir ritual").startsWith("A ritual is already running here, or this site's Ymir still stands."));
        } finally {
            // The floor is turned back to air whatever the outcome.
            floor.forEach(pos -> host.overworld().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState()));
        }
    }

    @Test
    void sentryCommandsPlaceAuthorizeAndReward() {
        // An unknown observatory name is refused before anything is placed.
        assertTrue(host.run("huntik titan sentry nostradamus nowhere").startsWith("No observatory 'nowhere'"));
        assertTrue(host.run("huntik titan sentry tesla").startsWith("A Sentry Triclops now guards Tesla's workshop here"));
        CanonTitanEntity guardian = fresh(CanonTitanEntity.class).getFirst();
        assertTrue(guardian.isStoryGuardian());
        // Before authorization the guardian may target the player; after it, it may not.
        assertTrue(SentryPowers.targetAllowed(host.overworld(), guardian, player));
        assertEquals("1 Sentry Triclops now let Dev pass.", host.run("huntik titan sentry authorize Dev"));
        assertFalse(SentryPowers.targetAllowed(host.overworld(), guardian, player));

        // The amulet is expected in the slot that was first free before the reward, and that slot
        // is emptied afterwards.
        int slot = player.getInventory().getFreeSlot();
        assertEquals("Gave Dev a Sentry Triclops Amulet.", host.run("huntik titan sentry reward Dev"));
        assertTrue(player.getInventory().getItem(slot).is(ModItems.amulet(TitanDefinition.SENTRY_TRICLOPS)));
        player.getInventory().setItem(slot, net.minecraft.world.item.ItemStack.EMPTY);
    }

    @Test
    void mindroneFeedTogglesOnTheOwnersMindrone() {
        host.run("huntik titan mindrone feed");
        // With no Mindrone to watch through, the feed cannot start.
        assertEquals("message.huntik.mindrone.feed_unavailable", lastMessage());
        spawn(TitanDefinition.MINDRONE);
        host.run("huntik titan mindrone feed");
        assertTrue(MindroneFeed.isWatching(player));
        // The feed stays on over a few ticks, and a second feed command turns it off.
        host.tick(5);
        assertTrue(MindroneFeed.isWatching(player));
        host.run("huntik titan mindrone feed");
        assertFalse(MindroneFeed.isWatching(player));
        assertEquals("message.huntik.mindrone.feed_ended", lastMessage());
    }

    @Test
    void conquistadorFollowAndOverlosRitualRefusal() {
        // With no Conquistador present, the command replies with a translation key.
        assertEquals("message.huntik.conquistador.none", host.run("huntik conquistador follow"));
        CanonTitanEntity conquistador = (CanonTitanEntity) spawn(TitanDefinition.CONQUISTADOR);
        // Setting an anchor first shows that follow clears it.
        conquistador.setGuardAnchor(conquistador.blockPosition(), true);
        host.run("huntik conquistador follow");
        assertEquals("message.huntik.conquistador.follow", lastMessage());
        assertNull(conquistador.guardAnchor());

        host.run("huntik overlos ritual");
        assertEquals("message.huntik.overlos.ritual.no_amulet_of_will", lastMessage());
    }

    @Test
    void unlimitedTitansAndSpellsToggleTheirFlags() {
        // Switching it off first means the bare command that follows turns it on, since with no
        // argument it toggles.
        host.run("huntik unlimitedtitans off");
        host.run("huntik unlimitedtitans");
        assertTrue(SeekerManager.hasUnlimitedTitans(player));
        // With unlimited Titans on, the active limit reads as Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, SeekerManager.maxActiveTitans(player));
        host.run("huntik unlimitedtitans status");
        assertEquals("Unlimited Titans is currently ON.", lastMessage());
        host.run("huntik unlimitedtitans off");
        assertFalse(SeekerManager.hasUnlimitedTitans(player));

        host.run("huntik unlimitedspells on");
        assertTrue(SeekerManager.hasUnlimitedSpells(player));
        // Bare unlimitedspells toggles the flag back off after on.
        host.run("huntik unlimitedspells");
        assertFalse(SeekerManager.hasUnlimitedSpells(player));
        host.run("huntik unlimitedspells status");
        assertEquals("Unlimited spells is currently OFF.", lastMessage());
    }

    @Test
    void titanKnowledgeUnlockAndReset() {
        assertEquals("Ymir unlocked in the Titan Database of Dev", host.run("huntik titanknowledge unlock Dev ymir"));
        assertEquals(PlayerTitanKnowledge.Status.DISCOVERED, PlayerTitanKnowledge.status(player, TitanDefinition.YMIR));
        assertEquals("Unknown Titan nosuch", host.run("huntik titanknowledge unlock Dev nosuch"));
        assertEquals("No online player named Nobody", host.run("huntik titanknowledge unlock Nobody ymir"));
        // Reset returns Ymir to UNDISCOVERED.
        assertEquals("Titan Database reset for Dev", host.run("huntik titanknowledge reset Dev"));
        assertEquals(PlayerTitanKnowledge.Status.UNDISCOVERED, PlayerTitanKnowledge.status(player, TitanDefinition.YMIR));
    }

    @Test
    void adamastorBehemothAndGremlowRootCommands() {
        // The root commands search 96 blocks for Adamastor.
        assertEquals("No Adamastor within 96 blocks.", host.run("adamastor info"));
        AdamastorEntity adamastor = (AdamastorEntity) spawn(TitanDefinition.ADAMASTOR);
        TitanEntity behemoth = spawn(TitanDefinition.BEHEMOTH);
        // Commands that take a UUID check the entity's kind and refuse a mismatch.
        assertEquals("That is not Adamastor.", host.run("adamastor storm " + behemoth.getUUID()));
        assertEquals("Adamastor raises the storm.", host.run("adamastor storm " + adamastor.getUUID()));
        // storm only records a request; the combat goal raises the storm when it runs.
        assertTrue(adamastor.stormRequested());
        // Finds Adamastor's combat goal among its registered goals so runGoal can drive it
        // directly.
        Goal combat = adamastor.goalSelector.getAvailableGoals().stream().map(w -> w.getGoal())
                .filter(g -> g instanceof com.jalmerel.entity.ai.AdamastorCombatGoal).findFirst().orElseThrow();
        runGoal(combat, 60);
        assertTrue(adamastor.isStormActive());
        assertTrue(host.run("adamastor info").contains("storm: ACTIVE"));
        // Once the storm is active, another one cannot be asked for.
        assertEquals("His storm is not ready.", host.run("adamastor storm " + adamastor.getUUID()));

        assertTrue(host.run("behemoth info").contains("Earthshaker: ready"));
        assertEquals("That is not Behemoth.", host.run("behemoth earthshaker " + adamastor.getUUID()));

        TitanEntity gremlow = spawn(TitanDefinition.GREMLOW);
        assertTrue(host.run("gremlow info").contains("may multiply: true"));
        // A sonic strike ends the Gremlow's ability to multiply.
        assertTrue(host.run("gremlow sonic " + gremlow.getUUID()).startsWith("Sonic strike sent"));
        assertTrue(host.run("gremlow info").contains("may multiply: false"));
        // Disband reports that no copies were made, since the swarm never multiplied.
        assertEquals("Swarm disbanded (no copies multiplied).", host.run("gremlow disband " + gremlow.getUUID()));
        // A UUID that is not a Gremlow with a swarm, here the player's own, is refused.
        assertEquals("That is not a Gremlow with a swarm.", host.run("gremlow disband " + player.getUUID()));
    }

    @Test
    void behemothTrialWonAtAPlainArenaCreditsNoAssault() {
        // All three beats are forgotten afterwards, whether or not they were recorded.
        List<String> beats = List.of("huntik:amazon/challenge_accepted", "huntik:amazon/challenge_won", "huntik:amazon/assault_repelled");
        try {
            host.run("behemoth trial start");
            // Forty ticks let the trial set up its Behemoth before it is killed.
            host.tick(40);
            // die is called directly, with no damage dealt, to end the fight.
            fresh(BehemothEntity.class).getFirst().die(player.damageSources().generic());
            assertTrue(host.run("behemoth trial status").contains("completed: true"));
            // Winning where no assault came still completes the trial, but records no
            // assault_repelled discovery.
            assertFalse(DiscoveryService.has(player, "huntik:amazon/assault_repelled"), "no assault was repelled");
        } finally {
            beats.forEach(beat -> DiscoveryService.forget(player, beat));
        }
    }
}
