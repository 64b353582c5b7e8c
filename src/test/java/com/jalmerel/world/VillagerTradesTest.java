/*
 * Starts the host so the mod's trades are registered, then checks that they appear in the
 * professions' trade lists.
 */
package com.jalmerel.world;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalmerel.npc.SeekerTrades;
import java.util.List;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerTrades;
import org.junit.jupiter.api.Test;
import standin.Host;

/** The mod's trades join the trade lists of the professions it adds them to. */
class VillagerTradesTest {
    @Test
    void masterClericsSellAnAmuletAndLibrariansSpellBooks() {
        Host.start();
        // The master level, 5, of the cleric list holds exactly the mod's amulet trade.
        assertEquals(List.of(SeekerTrades.masterClericAmulet()), List.of(VillagerTrades.TRADES.get(VillagerProfession.CLERIC).get(5)));
        var librarian = VillagerTrades.TRADES.get(VillagerProfession.LIBRARIAN);
        // Counts for librarian levels 1 to 5: one trade at levels 3 and 5, none elsewhere.
        assertEquals(List.of(0, 0, 1, 0, 1), List.of(librarian.get(1).length, librarian.get(2).length,
                librarian.get(3).length, librarian.get(4).length, librarian.get(5).length));
    }
}
