/*
 * Opens the Holotome screen the way a server packet would and drives it through its buttons. It
 * checks the widget labels in order, then turns to the Artifacts tab and steps back through its
 * entries. It scans with no artifact in the inventory and then with the sceptre and Holotome held.
 * Finally it closes the screen with Done. The scan state lives on the server player, so inventory
 * cleanup and a server tick are needed before its end can be seen.
 */
package com.jalmerel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalmerel.artifact.ArtifactScan;
import com.jalmerel.client.screen.HolotomeScreen;
import com.jalmerel.network.OpenHolotomePayload;
import com.jalmerel.registry.ModItems;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import standin.Host;

/** The Holotome screen the server opens: its widgets, and the scan button's payload. */
class ClientHolotomeScreenTest {
    /**
     * Host.start() runs once per test method, since JUnit makes a fresh instance of the class for
     * each test.
     */
    private final Host host = Host.start();
    private final Minecraft mc = Minecraft.getInstance();

    private static void press(HolotomeScreen screen, String label) {
        // Every child is cast to Button, so a non-button widget throws ClassCastException; a label
        // that matches no button throws from orElseThrow instead of pressing nothing.
        screen.children().stream().map(Button.class::cast)
                .filter(b -> b.getMessage().getString().equals(label)).findFirst().orElseThrow().onPress();
    }

    @Test
    void openPayloadShowsTheScreenAndScanButtonStartsAHolotomeScan() {
        OpenHolotomePayload.handle(new OpenHolotomePayload("Ancient Temple", 120, "north"), () -> mc.player);
        HolotomeScreen screen = assertInstanceOf(HolotomeScreen.class, mc.screen);
        // The Done button's label reads as the raw key gui.done here, so that string is what the
        // list and press(...) match.
        assertEquals(List.of("Titans", "Locator", "Artifacts", "Prophecies", "◀ Prev", "Next ▶", "Scan Artifact",
                "gui.done"), screen.children().stream().map(b -> ((Button) b).getMessage().getString()).toList());

        ServerPlayer player = host.player();
        // The player's message list only grows, so the first reply to the coming scan sits at
        // index before.
        int before = player.receivedMessages().size();
        press(screen, "Artifacts");
        press(screen, "◀ Prev");
        press(screen, "◀ Prev");
        press(screen, "◀ Prev");
        press(screen, "◀ Prev"); // from the first entry back round to the Sceptre of Nefertiti
        press(screen, "Scan Artifact");
        assertEquals("message.huntik.sceptre.scan_no_artifact", player.receivedMessages().get(before).getString());

        player.getInventory().add(new ItemStack(ModItems.SCEPTRE_OF_NEFERTITI.get()));
        player.getInventory().add(new ItemStack(ModItems.HOLOTOME.get()));
        // The items are removed in finally so a failed assertion cannot leave the sceptre and
        // Holotome in the shared player's inventory.
        try {
            press(screen, "Scan Artifact");
            assertTrue(ArtifactScan.scanning(player));
        } finally {
            player.getInventory().clearContent();
            host.tick(1); // the scan ends once the sceptre is gone
        }
        assertFalse(ArtifactScan.scanning(player));
        press(screen, "gui.done");
        assertNull(mc.screen);
    }
}
