/*
 * Runs each /huntik journal subcommand for the host player Dev and checks the reply text as well
 * as the resulting state. That state covers the journal item in Dev's inventory, its per-entry
 * physical state, the read records in discovery data, and the world-level custody and
 * canonical-journal records. Every test works on the single entry ENTRY. giveJournal removes old
 * journals and hands over a fresh debug copy. tidy runs after each test to remove journals and
 * loose pages and to forget the read marks and discoveries for the entry.
 */
package com.jalmerel.journal;

import static org.junit.jupiter.api.Assertions.*;

import com.jalmerel.story.DiscoveryService;
import com.jalmerel.story.StoryAccess;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Host;

class JournalCommandTest {
    /**
     * The one entry all tests use; it must be present in the loaded journal data.
     */
    private static final String ENTRY = "eathon/sir_lancelot";
    private final Host host = Host.start();
    private final ServerPlayer dev = host.player();

    /** A fresh debug Journal in Dev's inventory. */
    private ItemStack giveJournal() {
        clearJournals();
        host.run("huntik journal give Dev");
        // Returns the first journal in Dev's main inventory list, throwing if the command gave
        // none.
        return dev.getInventory().items.stream().filter(EathonJournal::isJournal).findFirst().orElseThrow();
    }

    private void clearJournals() {
        // Replaces both whole journals and loose pages with empty stacks, so journal and page
        // counts start from zero.
        dev.getInventory().items.replaceAll(s -> EathonJournal.isJournal(s) || EathonJournal.pageEntry(s) != null ? ItemStack.EMPTY : s);
    }

    @AfterEach
    void tidy() {
        clearJournals();
        // Forgets the read mark and both read discoveries that readRecordsTheDiscoveries sets, so
        // the next test sees the entry unread.
        StoryAccess.forgetRead(DiscoveryService.data(dev), ENTRY);
        DiscoveryService.forget(dev, DiscoveryService.journalRead(ENTRY));
        DiscoveryService.forget(dev, DiscoveryService.journalRestoredRead(ENTRY));
    }

    private PhysicalState state(ItemStack journal) {
        // The physical state the journal stack holds for ENTRY, looked up through the registry's
        // definition.
        return EathonJournal.state(journal, JournalRegistry.get(ENTRY));
    }

    @Test
    void giveHandsOverAnIdentifiedDebugCopy() {
        clearJournals();
        String reply = host.run("huntik journal give Dev");
        ItemStack journal = dev.getInventory().items.stream().filter(EathonJournal::isJournal).findFirst().orElseThrow();
        assertTrue(EathonJournal.isDebugCopy(journal));
        // The reply must embed the same instance id the stack carries, and the stack must be
        // marked as a debug copy.
        assertEquals("Gave a debug copy of Eathon's Journal (instance " + EathonJournal.instanceId(journal) + ").", reply);
    }

    @Test
    void statusReportsTheCarriedJournal() {
        ItemStack journal = giveJournal();
        String reply = host.run("huntik journal status Dev");
        assertTrue(reply.contains("Instance: " + EathonJournal.instanceId(journal) + " (debug copy)"), reply);
        // A fresh copy lists the entry as READABLE, visible and unread. The double spaces are part
        // of the expected line format.
        assertTrue(reply.contains(ENTRY + "  READABLE  visible true  read no"), reply);
    }

    @Test
    void entryListsTheMissionItUnlocks() {
        giveJournal();
        String reply = host.run("huntik journal entry Dev " + ENTRY);
        assertTrue(reply.contains("physical: READABLE"), reply);
        // The match stops after "(read, ", so the rest of the mission line is not pinned.
        assertTrue(reply.contains("missions: huntik:the_knight_of_lancelot (read, "), reply);
    }

    @Test
    void readRecordsTheDiscoveries() {
        ItemStack journal = giveJournal();
        // Damaging first means the read is recorded with the DAMAGED variant, and only the plain
        // read discovery is set, not restored_read.
        EathonJournal.setState(journal, JournalRegistry.get(ENTRY), PhysicalState.DAMAGED);
        assertTrue(host.run("huntik journal read Dev " + ENTRY).contains("Marked " + ENTRY + " read (damaged) for Dev."));
        assertEquals("DAMAGED", DiscoveryService.data(dev).readVariant(ENTRY));
        assertTrue(DiscoveryService.has(dev, "huntik:journal/" + ENTRY + "/read"));
        assertFalse(DiscoveryService.has(dev, "huntik:journal/" + ENTRY + "/restored_read"));
    }

    @Test
    void repairSetsRestored() {
        ItemStack journal = giveJournal();
        assertTrue(host.run("huntik journal repair Dev " + ENTRY).contains("is now RESTORED"));
        // The command changes the stack held in Dev's inventory, and the local reference sees the
        // new state.
        assertEquals(PhysicalState.RESTORED, state(journal));
    }

    @Test
    void damageSetsDamaged() {
        ItemStack journal = giveJournal();
        host.run("huntik journal damage Dev " + ENTRY);
        assertEquals(PhysicalState.DAMAGED, state(journal));
    }

    @Test
    void restorePageReturnsToTheDefault() {
        ItemStack journal = giveJournal();
        host.run("huntik journal damage Dev " + ENTRY);
        host.run("huntik journal restore_page Dev " + ENTRY);
        assertEquals(PhysicalState.READABLE, state(journal));
        // Besides being READABLE again, the entry must no longer appear in the PAGES_KEY compound
        // of the stack's custom data.
        assertFalse(journal.get(net.minecraft.core.component.DataComponents.CUSTOM_DATA).copyTag()
                .getCompound(EathonJournal.PAGES_KEY).contains(ENTRY));
    }

    @Test
    void removePageHandsOutTheLoosePageOnce() {
        ItemStack journal = giveJournal();
        // The first removal marks the entry MISSING and adds one loose, damaged page. The second
        // removal is refused and adds nothing, so exactly 1 page for the entry is left.
        assertTrue(host.run("huntik journal remove_page Dev " + ENTRY).contains("Tore " + ENTRY + " out"));
        assertEquals(PhysicalState.MISSING, state(journal));
        ItemStack page = dev.getInventory().items.stream().filter(s -> ENTRY.equals(EathonJournal.pageEntry(s))).findFirst().orElseThrow();
        assertTrue(EathonJournal.pageDamaged(page));
        assertTrue(host.run("huntik journal remove_page Dev " + ENTRY).contains("That page is already missing."));
        assertEquals(1, dev.getInventory().items.stream().filter(s -> ENTRY.equals(EathonJournal.pageEntry(s))).count());
    }

    @Test
    void custodyTakesAndReturnsTheJournal() {
        UUID id = EathonJournal.instanceId(giveJournal());
        // Take removes the journal from Dev and records the remaining words, here Klaus Dalton, as
        // holder under the journal's instance id. Return gives back the same instance and deletes
        // the custody record.
        assertTrue(host.run("huntik journal custody take Dev Klaus Dalton").contains("Journal taken into story custody."));
        assertTrue(dev.getInventory().items.stream().noneMatch(EathonJournal::isJournal));
        assertEquals("Klaus Dalton", JournalWorldData.get(host.server()).custody().get(id).holder());
        assertTrue(host.run("huntik journal custody return Dev").contains("Returned Journal " + id + "."));
        assertTrue(dev.getInventory().items.stream().anyMatch(s -> EathonJournal.isJournal(s) && id.equals(EathonJournal.instanceId(s))));
        assertFalse(JournalWorldData.get(host.server()).custody().containsKey(id));
    }

    @Test
    void vaseDropsTheWorldsOneJournal() {
        JournalWorldData data = JournalWorldData.get(host.server());
        UUID before = data.canonical();
        try {
            // Clears the canonical id so the first vase break finds no journal yet. The earlier
            // value is put back in finally.
            data.setCanonical(null);
            assertTrue(host.run("huntik journal vase 40 70 40").contains("Eathon's Vase broke"));
            ItemEntity drop = host.overworld().getEntitiesOfClass(ItemEntity.class,
                    new net.minecraft.world.phys.AABB(39, 69, 39, 42, 72, 42)).getFirst();
            assertEquals(data.canonical(), EathonJournal.instanceId(drop.getItem()));
            // Once a canonical journal exists, a second break at the same spot refuses.
            assertTrue(host.run("huntik journal vase 40 70 40").contains("This world's Journal has already been found."));
            // Removes the dropped item so it does not linger in the overworld.
            drop.discard();
        } finally {
            data.setCanonical(before);
        }
    }

    @Test
    void refusesWithoutJournalOrEntry() {
        // With no journals carried, every command that needs one refuses. Custody return refuses
        // because nothing of Dev's is held, and an unknown entry name is refused on its own
        // message.
        clearJournals();
        assertTrue(host.run("huntik journal entry Dev nope").contains("Unknown journal entry."));
        assertTrue(host.run("huntik journal repair Dev " + ENTRY).contains("That player has no Journal."));
        assertTrue(host.run("huntik journal remove_page Dev " + ENTRY).contains("That player has no Journal."));
        assertTrue(host.run("huntik journal custody take Dev Klaus").contains("No Journal carried."));
        assertTrue(host.run("huntik journal custody return Dev").contains("No Journal of that player is in custody."));
    }
}
