/*
 * Checks the /huntik structure command. It places Huntik structures far from the spawn, then looks
 * for the recorded structure start and the placed blocks. It checks that placing Avalon lets the
 * find_avalon quest complete once the player stands there, and that unknown names are refused by
 * place, locate and repair.
 */
package com.jalmerel.world.structure;

import static org.junit.jupiter.api.Assertions.*;

import com.jalmerel.quest.QuestRegistry;
import com.jalmerel.quest.QuestService;
import com.jalmerel.quest.QuestState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import org.junit.jupiter.api.Test;
import standin.Host;

class PlaceStructureTest {
    private final Host host = Host.start();
    private final ServerLevel level = host.overworld();

    /** The structure the server loaded from data/huntik/worldgen/structure/<name>.json. */
    private Structure structure(String name) {
        return level.registryAccess().registryOrThrow(Registries.STRUCTURE).get(ResourceLocation.fromNamespaceAndPath("huntik", name));
    }

    private int solidBlocks(BlockPos from, BlockPos to) {
        int n = 0;
        // The range is inclusive on both corners. Any non-air block counts, not only full solid
        // blocks.
        for (BlockPos p : BlockPos.betweenClosed(from, to)) if (!level.getBlockState(p).isAir()) n++;
        return n;
    }

    @Test
    void placeBuildsCodeBuiltCapeOfStorms() {
        Structure cape = structure("cape_of_storms");
        assertInstanceOf(CapeOfStormsStructure.class, cape);
        BlockPos origin = new BlockPos(6000, 64, 6000);
        assertEquals("Placed cape_of_storms at 6000 64 6000", host.run("huntik structure place cape_of_storms 6000 64 6000"));
        // The start must be recorded in the origin's chunk, as well as blocks being set.
        StructureStart start = level.getChunk(origin).getStartForStructure(cape);
        assertTrue(start != null && start.isValid());
        // The box spans 61 blocks in x and z, and y from 20 below to 40 above. More than 1000
        // non-air blocks shows the structure was built.
        assertTrue(solidBlocks(origin.offset(-30, -20, -30), origin.offset(30, 40, 30)) > 1000);
        assertTrue(level.structureManager().getStructureAt(origin, cape).isValid());
    }

    @Test
    void placedAvalonIsDiscoveredByItsMission() {
        var dev = host.player();
        var findAvalon = QuestRegistry.get("huntik:find_avalon");
        var back = dev.position();
        try {
            assertTrue(host.run("huntik structure place avalon -6000 64 -6000").startsWith("Placed avalon at -6000"));
            host.run("huntik quest give Dev find_avalon");
            // Twenty ticks let the given quest become active before the player moves.
            host.tick(20);
            assertEquals(QuestState.ACTIVE, QuestService.state(dev, findAvalon));
            // Moves into the placed Avalon, so the quest's discovery check can fire on later
            // ticks.
            dev.teleportTo(-6000.5, 70, -6000.5);
            host.tick(20);
            assertEquals(QuestState.COMPLETED, QuestService.state(dev, findAvalon));
        } finally {
            dev.teleportTo(back.x, back.y, back.z);
            host.run("huntik quest reset Dev find_avalon");
        }
    }

    @Test
    void knowsEveryListedStructureAndRefusesOthers() {
        // Every name the placer offers must resolve to a loaded structure.
        for (String name : ForcedStructurePlacer.NAMES) assertNotNull(structure(name), name);
        assertEquals("Unknown Huntik structure 'nope'.", host.run("huntik structure place nope"));
        // Locate adds the list of valid names to its refusal, starting with avalon.
        assertTrue(host.run("huntik structure locate nope").startsWith("Unknown Huntik structure 'nope'. Options: avalon, "));
        assertTrue(host.run("huntik structure repair nope").startsWith("Unknown Huntik structure 'nope'."));
    }
}
