/*
 * Spawns the mod's Seeker NPCs near the host player and checks that they run the shared combat
 * brain. It then drives the /huntik seekerai commands: debug output, freeze and resume, forced
 * spell casts and the global switch. place creates an NPC from its huntik registry id, finalizes
 * it as a structure spawn and adds it to the overworld. discardAround removes every entity except
 * the player and ticks once.
 */
package com.jalmerel.npc.ai;

import static org.junit.jupiter.api.Assertions.*;

import com.jalmerel.npc.SeekerNpcEntity;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import standin.Host;

class SeekerAiCommandTest {
    private final Host host = Host.start();

    /** Far from the shared player, who must not be drawn into the fight. */
    private static final int FAR = 400;

    /**
     * dx and dz are offsets from the player's position; the NPC keeps the player's Y.
     */
    private SeekerNpcEntity place(String id, double dx, double dz) {
        var level = host.overworld();
        var npc = (SeekerNpcEntity) BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse("huntik:" + id)).create(level);
        npc.moveTo(host.player().getX() + dx, host.player().getY(), host.player().getZ() + dz, 0, 0);
        // The NPC is finalized before addFreshEntity, with STRUCTURE spawn type and no extra spawn
        // data.
        npc.finalizeSpawn(level, level.getCurrentDifficultyAt(npc.blockPosition()), MobSpawnType.STRUCTURE, null);
        level.addFreshEntity(npc);
        return npc;
    }

    private void discardAround() {
        host.overworld().getAllEntities().forEach(e -> { if (e != host.player()) e.discard(); });
        host.tick(1);
    }

    @Test
    void hostileSeekersSpawnAndTickTheirCombatBrains() {
        // Lays a 25 by 25 stone floor at y 0 under the NPCs, covering x 388..412 and z -12..12.
        // Flag 3 notifies neighbours and clients.
        for (int x = FAR - 12; x <= FAR + 12; x++)
            for (int z = -12; z <= 12; z++)
                host.overworld().setBlock(new BlockPos(x, 0, z), Blocks.STONE.defaultBlockState(), 3);
        // Places seven different Seekers at separate spots within 9 blocks of (FAR, 0).
        List<SeekerNpcEntity> npcs = List.of(place("organization_seeker", FAR + 6, 0), place("rassimov", FAR - 6, 0),
                place("casterwill_hunter", FAR, 6), place("kiel", FAR, -6), place("grier", FAR + 9, -8),
                place("klaus", FAR + 9, 9), place("tantras", FAR - 3, 9));
        // After 100 ticks, every NPC must still be alive and still on the combat brain.
        host.tick(100);
        assertTrue(npcs.stream().allMatch(n -> n.isAlive() && n.usesCombatBrain()));
        SeekerNpcEntity org = npcs.getFirst();
        String debug = host.run("huntik seekerai debug " + org.getUUID());
        // (?s) lets .* cross the lines of the multi-line debug reply; only the shape of the
        // profile line is pinned.
        assertTrue(debug.matches("(?s).*Profile: org_\\w+ \\(role org_\\w+\\)  tier \\w+  Seeker lv \\d+.*"), debug);
        discardAround();
    }

    @Test
    void freezeCastAndTheGlobalSwitch() {
        SeekerNpcEntity org = place("organization_seeker", 5, 0);
        String id = org.getUUID().toString();
        // freeze toggles: the first call freezes the brain, and a second call with the same id
        // resumes it.
        assertEquals(org.getName().getString() + " AI frozen", host.run("huntik seekerai freeze " + id));
        assertTrue(org.combatBrain().frozen());
        assertEquals(org.getName().getString() + " AI resumed", host.run("huntik seekerai freeze " + id));
        assertFalse(org.combatBrain().frozen());
        assertEquals("Hyperstride cast", host.run("huntik seekerai cast " + id + " hyperstride"));
        assertTrue(org.isHyperstrideActive());
        assertEquals("Unknown spell: nospell", host.run("huntik seekerai cast " + id + " nospell"));
        // With no target, Boltflare must refuse with the no-target reply.
        org.setTarget(null);
        assertEquals(org.getName().getString() + " has no combat target for Boltflare",
                host.run("huntik seekerai cast " + id + " boltflare"));
        // The player is not a Seeker, so debug refuses.
        assertTrue(host.run("huntik seekerai debug " + host.player().getUUID()).startsWith("That entity is not a Seeker using the shared combat AI"));
        // With the switch off, org no longer uses the combat brain and per-NPC commands refuse.
        // finally turns the switch back on for later tests.
        assertEquals("Seeker combat AI disabled (older NPC combat)", host.run("huntik seekerai enabled false"));
        try {
            assertFalse(org.usesCombatBrain());
            assertEquals("The Seeker combat AI is disabled (/huntik seekerai enabled true).", host.run("huntik seekerai freeze " + id));
        } finally {
            host.run("huntik seekerai enabled true");
        }
        assertTrue(org.usesCombatBrain());
        discardAround();
    }
}
