/*
 * Exercises the /huntik test titans commands and owned Titans over game ticks. One test spawns
 * every listed Titan, checks it survives and belongs to the player, then clears it. Two other
 * tests run a Titan's AI goals by hand through runGoals to see it fight its attacker and drop an
 * unreachable grab. The before and after hooks snapshot the entity set and Seeker data, then roll
 * both back, so spawned helps tell test entities apart.
 */
package com.jalmerel.titan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.lancelot.GhostKnightEntity;
import com.jalmerel.lancelot.LancelotRegistry;
import com.jalmerel.registry.ModEntities;
import com.jalmerel.seeker.SeekerManager;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Host;

/** The /huntik test titans commands, and Titans following and fighting for their owner over ticks. */
class TitanTickTest {
    private final Host host = Host.start();
    private final ServerPlayer player = host.player();
    /**
     * Seeker data serialized before each test and restored after it.
     */
    private CompoundTag seeker;
    /**
     * Entities present before the test, used to find and discard what the test spawned.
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
        host.overworld().getAllEntities().forEach(e -> { if (!before.contains(e)) e.discard(); });
        SeekerManager.data(player).deserializeNBT(player.registryAccess(), seeker);
    }

    private List<TitanEntity> spawned() {
        List<TitanEntity> found = new ArrayList<>();
        for (Entity e : host.overworld().getAllEntities()) {
            if (e instanceof TitanEntity t && !before.contains(t) && !t.isRemoved()) found.add(t);
        }
        return found;
    }

    /** Runs the mob's target and goal selectors for some ticks the way the game's GoalSelector does. */
    private void runGoals(Mob mob, int ticks) {
        // Keyed by identity so two equal-comparing goal instances are still tracked apart. A goal
        // is in the map only while it is running.
        Map<Goal, Boolean> running = new IdentityHashMap<>();
        for (int i = 0; i < ticks; i++) {
            // The target selector goes first each tick, so a target it picks is already set when
            // the movement and attack goals check canUse.
            for (GoalSelector selector : new GoalSelector[] {mob.targetSelector, mob.goalSelector}) {
                // Iterates a copy, because starting or stopping a goal may change the selector's
                // goal set.
                for (WrappedGoal wrapped : List.copyOf(selector.getAvailableGoals())) {
                    Goal goal = wrapped.getGoal();
                    if (running.containsKey(goal)) {
                        // A running goal ticks while canContinueToUse holds, and otherwise is
                        // stopped and removed so it can start again later.
                        if (goal.canContinueToUse()) goal.tick(); else { goal.stop(); running.remove(goal); }
                    } else if (goal.canUse()) {
                        goal.start();
                        running.put(goal, true);
                    }
                }
            }
            // Advances the world one tick after both selectors, so movement and damage from the
            // goals apply.
            host.tick(1);
        }
    }

    @Test
    void everyListedTitanSpawnsAndSurvivesTicking() {
        String list = host.run("huntik test titans list");
        String[] ids = list.split(", ");
        // The list command names every TitanDefinition value exactly once, joined by ", ".
        assertEquals(TitanDefinition.values().length, ids.length);
        for (String id : ids) {
            TitanDefinition definition = TitanDefinition.byId(id).orElseThrow();
            String reply = host.run("huntik test titans spawn " + id);
            // Unsummonable Titans only get a refusal message and spawn nothing.
            if (!definition.isSummonable()) {
                assertEquals(definition.displayName() + " is not summonable yet.", reply);
                continue;
            }
            host.tick(40);
            List<TitanEntity> titans = spawned().stream().filter(t -> t.definition() == definition).toList();
            // Strix spawns as a lead plus two wingmates, and every other Titan as one.
            assertEquals(definition == TitanDefinition.STRIX ? 3 : 1, titans.size(), id);
            for (TitanEntity titan : titans) {
                assertTrue(titan.isAlive(), id + " survives 40 ticks");
                assertEquals(player.getUUID(), titan.getOwnerUUID(), id);
            }
            host.run("huntik test titans clear");
            // Clear reports a count of at least 1, as the pattern has no leading zero and no zero
            // count.
            assertTrue(player.receivedMessages().getLast().getString().matches("Recalled [1-9][0-9]* owned Titan\\(s\\)\\."));
            host.tick(40);
            // Recall is not instant, so removal is checked after 40 more ticks.
            assertTrue(titans.stream().allMatch(TitanEntity::isRemoved), id + " is recalled");
        }
        assertEquals("Unknown Titan 'nosuch'. Use /huntik test titans list.", host.run("huntik test titans spawn nosuch"));
    }

    @Test
    void ownedTitanTurnsOnItsAttackerAndFightsIt() {
        host.run("huntik test titans spawn caliban");
        TitanEntity mine = spawned().stream().filter(t -> t.definition() == TitanDefinition.CALIBAN).findFirst().orElseThrow();
        TitanEntity wild = ModEntities.titan(TitanDefinition.MARAUDER).create(host.overworld());
        wild.configureAsWild();
        wild.moveTo(mine.getX() + 3, mine.getY(), mine.getZ(), 0, 0);
        host.overworld().addFreshEntity(wild);

        // The mob-attack source names the wild Titan as attacker, which the owned Titan must
        // answer.
        assertTrue(mine.hurt(host.overworld().damageSources().mobAttack(wild), 5f));
        // One tick lets the hurt reaction set the target before the goals are run.
        host.tick(1);
        assertSame(wild, mine.getTarget());
        float health = wild.getHealth();
        runGoals(mine, 80);
        assertTrue(wild.getHealth() < health, "the Titan's combat goal strikes its attacker");
        assertFalse(mine.isRemoved());
    }

    @Test
    void kipperinGivesUpAGrabItCannotReach() {
        TitanEntity kipperin = ModEntities.titan(TitanDefinition.KIPPERIN).create(host.overworld());
        kipperin.configureAsWild();
        // Placed 6 blocks off and 2 above the player, away from the knight that will attack it.
        kipperin.moveTo(player.getX() + 6, player.getY() + 2, player.getZ(), 0, 0);
        host.overworld().addFreshEntity(kipperin);
        GhostKnightEntity knight = LancelotRegistry.GHOST_KNIGHT.get().create(host.overworld());
        knight.moveTo(kipperin.getX() + 6, kipperin.getY(), kipperin.getZ(), 0, 0);
        host.overworld().addFreshEntity(knight);

        // Being hit by the knight 6 blocks away gives Kipperin a target it must travel to reach.
        assertTrue(kipperin.hurt(host.overworld().damageSources().mobAttack(knight), 1f));
        host.tick(1);
        // Five goal ticks are enough to start the grab.
        runGoals(kipperin, 5);
        assertEquals(TitanEntity.TitanAction.KIPPERIN_GRAB, kipperin.titanAction());
        // Sixty more ticks let the grab time out because it never reaches its target.
        runGoals(kipperin, 60);
        assertNotEquals(TitanEntity.TitanAction.KIPPERIN_GRAB, kipperin.titanAction(), "a grab out of reach times out");
    }
}
