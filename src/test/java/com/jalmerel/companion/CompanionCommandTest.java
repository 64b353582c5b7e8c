/*
 * Drives the /huntik companion commands against human NPCs spawned in the overworld and checks the
 * resulting companion state. It covers trust and awakening, Seeker awakening and levels, recruit,
 * home and dismiss, and the downed state on a lethal hit. It also checks that a recruited follower
 * left 100 blocks behind catches up. The spawn helper and the egg check find their NPC by scanning
 * all entities. tidy dismisses and discards every human afterwards and moves Dev back to the
 * origin, so each test starts with no NPCs.
 */
package com.jalmerel.companion;

import static org.junit.jupiter.api.Assertions.*;

import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.registry.ModItems;
import com.jalmerel.seeker.SeekerProgression;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Host;

class CompanionCommandTest {
    private final Host host = Host.start();
    private final ServerPlayer dev = host.player();

    /** Spawns a civilian or Seeker with the command and returns the newest human in the level. */
    private SeekerNpcEntity spawn(String kind) {
        // The spawn reply must start with "Spawned ", so a refused spawn fails here rather than as
        // a null later.
        assertTrue(host.run("huntik companion spawn " + kind).startsWith("Spawned "));
        SeekerNpcEntity found = null;
        // Keeps the last HumanEntity the scan yields. With tidy removing all humans after each
        // test, that is the one just spawned.
        for (var e : host.overworld().getAllEntities()) if (e instanceof HumanEntity h) found = h;
        return found;
    }

    @AfterEach
    void tidy() {
        host.overworld().getAllEntities().forEach(e -> {
            if (!(e instanceof HumanEntity h)) return;
            // Recruited NPCs are dismissed before discard, while they are still in the level and
            // tied to Dev.
            if (h.companion().isRecruited()) host.run("huntik companion dismiss " + h.getUUID());
            h.discard();
        });
        // Moves Dev back over the origin pad, since two tests teleport Dev away.
        dev.teleportTo(0.5, 1.0, 0.5);
        host.tick(1);
    }

    @Test
    void civilianIsAwakenedLevelledAndInspected() {
        SeekerNpcEntity npc = spawn("civilian");
        String id = npc.getUUID().toString();
        assertFalse(npc.companion().seeker);
        assertEquals("Trust set to 55.", host.run("huntik companion trust set " + id + " Dev 55"));
        // Trust is stored per player, keyed by Dev's UUID.
        assertEquals(55, npc.companion().trust.get(dev.getUUID()));
        assertEquals("Awakening progress set.", host.run("huntik companion awakening set " + id + " 40"));
        assertEquals(40, npc.companion().awakening);
        // The level command is refused while the NPC is still a civilian.
        assertEquals("Not a Seeker.", host.run("huntik companion level set " + id + " 10"));
        // The reply names the NPC and shows a fresh Seeker at level 1 with no Titans.
        assertEquals(npc.getName().getString() + " awakened as a Seeker (level 1, no Titans).",
                host.run("huntik companion seeker awaken " + id));
        assertTrue(npc.companion().seeker);
        assertEquals("Already a Seeker.", host.run("huntik companion seeker awaken " + id));
        assertEquals("Level set to 20.", host.run("huntik companion level set " + id + " 20"));
        assertEquals(20, CompanionService.seekerData(npc).level());
        String info = host.run("huntik companion info " + id);
        // Awakening was set to 40, yet info shows 100/100, so awakening as a Seeker raises the
        // meter to full.
        assertTrue(info.contains("Trust {" + dev.getUUID() + "=55}  Awakening 100/100"), info);
        // The XP shown is the amount SeekerProgression.xpForLevel gives for level 20, so setting a
        // level also sets its XP.
        assertTrue(info.contains("Seeker true  Level 20  XP " + SeekerProgression.xpForLevel(20)), info);
        // Dev is a player, not an NPC, so info refuses it by name.
        assertEquals("That entity is not a recruitable NPC.", host.run("huntik companion info Dev"));
        // A UUID matching no entity fails in the argument parser, before the command's own checks.
        assertTrue(host.run("huntik companion info " + UUID.randomUUID()).startsWith("error: No entity was found"));
    }

    @Test
    void humanFromItsSpawnEggHasAnIdentityAndAName() {
        ItemStack egg = new ItemStack(ModItems.spawnEggs().get("human").get());
        BlockPos floor = new BlockPos(0, 0, 0);
        // Uses the egg on the top face of the block at the origin, as a right-click on the floor
        // would.
        egg.useOn(new UseOnContext(host.overworld(), dev, InteractionHand.MAIN_HAND, egg,
                new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false)));
        HumanEntity human = null;
        for (var e : host.overworld().getAllEntities()) if (e instanceof HumanEntity h) human = h;
        // An NPC from the egg gets companion data and is named by its displayName, as the command
        // spawns are.
        assertNotNull(human.companion());
        assertEquals(human.companion().displayName(), human.getName().getString());
    }

    @Test
    void recruitListHomeDismiss() {
        SeekerNpcEntity npc = spawn("seeker");
        String id = npc.getUUID().toString();
        String name = npc.getName().getString();
        assertTrue(host.run("huntik companion recruit " + id + " Dev").endsWith(name + " now follows Dev."));
        assertTrue(npc.companion().isOwner(dev.getUUID()));
        assertTrue(host.run("huntik companion list Dev").contains(" - " + name + " [FOLLOW]"));
        dev.teleportTo(3.5, 1.0, 4.5);
        assertEquals("Home set.", host.run("huntik companion home set " + id));
        // Home is Dev's position at the time of the command: (3.5, 1.0, 4.5) floors to block (3,
        // 1, 4).
        assertEquals(new BlockPos(3, 1, 4), npc.companion().home.pos());
        assertEquals(name + " dismissed.", host.run("huntik companion dismiss " + id));
        assertFalse(npc.companion().isRecruited());
        // With no companions left the list is just its header line.
        assertEquals("Companions of Dev:", host.run("huntik companion list Dev"));
    }

    @Test
    void lethalHitDownsARecruitAndReviveRestoresIt() {
        SeekerNpcEntity npc = spawn("seeker");
        host.run("huntik companion recruit " + npc.getUUID() + " Dev");
        // 10,000 damage far exceeds a human's health, so only the recruit rule can leave it alive.
        npc.hurt(host.overworld().damageSources().generic(), 10_000f);
        assertTrue(npc.isAlive());
        assertEquals(1f, npc.getHealth());
        assertTrue(npc.companion().isDowned(host.overworld().getGameTime()));
        assertEquals("Revived.", host.run("huntik companion revive " + npc.getUUID()));
        assertFalse(npc.companion().isDowned(host.overworld().getGameTime()));
        // Revive heals to a quarter of max health but at least 1: a max of 20 gives 5, and any max
        // under 4 gives 1.
        assertEquals(Math.max(1f, npc.getMaxHealth() * 0.25f), npc.getHealth());
        // Once dismissed, the same hit kills for real.
        host.run("huntik companion dismiss " + npc.getUUID());
        npc.hurt(host.overworld().damageSources().generic(), 10_000f);
        assertFalse(npc.isAlive());
    }

    @Test
    void followerLeftFarBehindCatchesUpToItsOwner() {
        // Lays 7x7 stone pads around the origin and around x = 100, giving floor both where the
        // NPC spawns and where Dev is sent.
        for (int x = -3; x <= 3; x++)
            for (int z = -3; z <= 3; z++) {
                host.overworld().setBlock(new BlockPos(x, 0, z), Blocks.STONE.defaultBlockState(), 3);
                host.overworld().setBlock(new BlockPos(100 + x, 0, z), Blocks.STONE.defaultBlockState(), 3);
            }
        SeekerNpcEntity npc = spawn("seeker");
        host.run("huntik companion recruit " + npc.getUUID() + " Dev");
        // One tick after recruiting, before Dev moves.
        host.tick(1);
        dev.teleportTo(100.5, 1.0, 0.5);
        var follow = npc.goalSelector.getAvailableGoals().stream()
                .map(WrappedGoal::getGoal).filter(g -> g instanceof CompanionGoals.FollowGoal).findFirst().orElseThrow();
        // The goal selector's part: start the goal once it can be used, then tick it each server tick.
        assertTrue(follow.canUse());
        follow.start();
        // distanceToSqr 100 means 10 blocks. The loop stops as soon as the NPC is that close, or
        // after 200 goal ticks each followed by a server tick.
        for (int i = 0; i < 200 && npc.distanceToSqr(dev) > 100; i++) {
            follow.tick();
            host.tick(1);
        }
        assertTrue(npc.distanceToSqr(dev) <= 100, "companion at " + npc.position());
    }
}
