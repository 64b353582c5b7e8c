/*
 * Drives the mod's key bindings through client ticks and checks what the server and the client's
 * synced copy end up holding. The quick-access keys move an item out of a quick-access slot into
 * the selected hotbar slot, and reselect that slot on a second press. The Willblade key opens its
 * menu only with a Willblade in the main hand. The status key opens a screen whose plus buttons
 * spend stat points. Each test puts back the slot data, hand, selection, stats or screen it
 * changed, because the player is shared through Host.
 */
package com.jalmerel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalmerel.client.screen.SeekerStatusScreen;
import com.jalmerel.menu.WillbladeMenu;
import com.jalmerel.registry.ModAttachments;
import com.jalmerel.registry.ModItems;
import com.jalmerel.seeker.SeekerData;
import com.jalmerel.seeker.SeekerStat;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Key presses read by the mod's client tick handlers, and the payloads they send to the server. */
class ClientKeysTest {
    private final Host host = Host.start();
    private final Minecraft mc = Minecraft.getInstance();
    private final ServerPlayer player = host.player();

    /**
     * The key is released again before the single client tick runs. The handlers must therefore
     * act on the recorded press and not on the key being held during the tick. Each call counts as
     * one press.
     */
    private void press(KeyMapping key) {
        key.setDown(true);
        key.setDown(false);
        host.clientTick(1);
    }

    @Test
    void quickAccessKeyMovesTheSlotItemToTheHotbarAndSyncsTheClient() {
        SeekerData data = player.getData(ModAttachments.SEEKER_DATA);
        data.setQuickAccessItem(1, new ItemStack(ModItems.WILLBLADE.get()));
        try {
            press(QuickAccessKeys.KEYS[1]);
            // The selected slot is read after the press, because the item lands in whatever slot
            // is selected then.
            int hotbar = player.getInventory().selected;
            assertEquals(ModItems.WILLBLADE.get(), player.getInventory().getItem(hotbar).getItem());
            assertTrue(data.quickAccessItem(1).isEmpty());
            assertEquals(1, data.activeQuickSlot());
            // The client player's own attachment is read, so these asserts check that the server
            // synced slot numbers back to the client, not just the server state.
            SeekerData client = mc.player.getData(ModAttachments.SEEKER_DATA);
            assertEquals(1, client.activeQuickSlot());
            assertEquals(hotbar, client.activeHotbarSlot());
            // The hotbar copy is emptied here, while finally only resets the quick-access
            // bookkeeping.
            player.getInventory().setItem(hotbar, ItemStack.EMPTY);
        } finally {
            data.clearActiveQuickItem();
            data.setQuickAccessItem(1, ItemStack.EMPTY);
        }
    }

    @Test
    void quickAccessKeyOfTheSlotWhoseItemIsOutReselectsItsHotbarSlot() {
        SeekerData data = player.getData(ModAttachments.SEEKER_DATA);
        data.setQuickAccessItem(1, new ItemStack(ModItems.WILLBLADE.get()));
        int selected = player.getInventory().selected;
        try {
            press(QuickAccessKeys.KEYS[1]);
            int hotbar = player.getInventory().selected;
            // Moves the selection to another slot, wrapping in 0..8: with hotbar 8 the selection
            // becomes (8 + 1) % 9 = 0. The second press must then bring it back to 8.
            player.getInventory().selected = (hotbar + 1) % 9;
            press(QuickAccessKeys.KEYS[1]);
            assertEquals(hotbar, player.getInventory().selected);
            assertEquals(ModItems.WILLBLADE.get(), player.getInventory().getItem(hotbar).getItem());
            player.getInventory().setItem(hotbar, ItemStack.EMPTY);
        } finally {
            data.clearActiveQuickItem();
            data.setQuickAccessItem(1, ItemStack.EMPTY);
            // The original selection is restored so later tests start on the same hotbar slot.
            player.getInventory().selected = selected;
        }
    }

    @Test
    void willbladeKeyOpensTheAmuletMenuOnlyWithAWillbladeInHand() {
        int before = player.receivedMessages().size();
        press(QuickAccessKeys.OPEN_WILLBLADE);
        assertEquals("message.huntik.willblade_not_held", player.receivedMessages().get(before).getString());
        // Reference equality with inventoryMenu shows that no container menu was opened by the
        // refused press.
        assertTrue(player.containerMenu == player.inventoryMenu);

        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.WILLBLADE.get()));
        try {
            press(QuickAccessKeys.OPEN_WILLBLADE);
            assertInstanceOf(WillbladeMenu.class, player.containerMenu);
        } finally {
            // The menu is closed before the hand is emptied, so the player is back on its
            // inventory menu for the next test.
            player.closeContainer();
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
    }

    @Test
    void statusKeyOpensTheScreenWhosePlusButtonSpendsAPoint() {
        // Grants two unspent points, so one press of the plus button leaves exactly one available.
        host.run("huntik seeker statpoints Dev 2");
        try {
            press(QuickAccessKeys.SEEKER_STATUS);
            SeekerStatusScreen screen = assertInstanceOf(SeekerStatusScreen.class, mc.screen);
            ((Button) screen.children().get(SeekerStat.AGILITY.ordinal())).onPress();
            assertEquals(1, player.getData(ModAttachments.SEEKER_DATA).stat(SeekerStat.AGILITY));
            SeekerData client = mc.player.getData(ModAttachments.SEEKER_DATA);
            assertEquals(1, client.stat(SeekerStat.AGILITY));
            assertEquals(1, client.availableStatPoints());
            // A second press while the screen is open does not replace it.
            press(QuickAccessKeys.SEEKER_STATUS);
            assertTrue(mc.screen == screen);
        } finally {
            mc.setScreen(null);
            // Stats are reset before the points are zeroed, so Dev ends with no spent and no
            // unspent points.
            host.run("huntik seeker resetstats Dev");
            host.run("huntik seeker statpoints Dev 0");
        }
    }

    @Test
    void playersShownBlockingAreForgottenOnLeavingTheWorld() {
        LocalPlayer self = mc.player;
        // Marks the local player's own id as blocking. The client tick that follows runs with no
        // player at all, which is the case of having left the world.
        SwordBlockClient.setBlocking(self.getId(), true);
        mc.player = null;
        try {
            host.clientTick(1);
        } finally {
            // The player is put back in finally, so a throwing tick cannot leave the client
            // without a player for later tests.
            mc.player = self;
        }
        assertFalse(SwordBlockClient.isBlocking(self));
    }
}
