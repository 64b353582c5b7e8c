package com.jalmerel.client;

import com.jalmerel.network.QuickAccessCreativePayload;
import com.jalmerel.quickaccess.QuickAccessContainer;
import com.jalmerel.quickaccess.QuickAccessMenuSlot;
import com.jalmerel.quickaccess.QuickAccessSlot;
import com.jalmerel.registry.ModAttachments;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ContainerScreenEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * A vertical strip of Seeker quick-access slots down the left of the creative inventory. These use
 * {@link CreativeQuickSlot}, whose clicks and keys are handled by the event handlers below.
 */
@EventBusSubscriber(modid = "huntik", value = Dist.CLIENT)
public final class CreativeSeekerPanel {

    /**
     * SLOT_X is negative, so the strip sits left of the screen's left edge. Slot i is at
     * FIRST_SLOT_Y + i * SLOT_PITCH, so slot 6 is at y 129.
     */
    private static final int SLOT_X = -30;
    private static final int FIRST_SLOT_Y = 9;
    private static final int SLOT_PITCH = 20;

    private CreativeSeekerPanel() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderBackground(ContainerScreenEvent.Render.Background event) {
        // Runs every frame at highest priority so the slots are back in place before anything else
        // draws the menu, even after a tab switch rebuilds the slot list.
        if (event.getContainerScreen() instanceof CreativeModeInventoryScreen creative) {
            install(creative);
        }
    }

    /**
     * Installs the slots when the creative screen is initialised; the background-render handler
     * re-checks them every frame.
     */
    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (event.getScreen() instanceof CreativeModeInventoryScreen creative) {
            install(creative);
        }
    }

    /**
     * Adds the quick-access slots to the creative menu while the inventory tab is open, and removes
     * them on any other tab.
     */
    private static void install(CreativeModeInventoryScreen screen) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return;
        }

        AbstractContainerMenu menu = screen.getMenu();
        // Off the inventory tab, every quick-access slot is stripped, so no other tab ever shows
        // or hits them.
        if (!screen.isInventoryOpen()) {
            menu.slots.removeIf(slot -> slot instanceof QuickAccessMenuSlot
                    || slot.container instanceof QuickAccessContainer);
            return;
        }

        // Drop quick-access container slots that aren't menu slots.
        menu.slots.removeIf(slot -> slot.container instanceof QuickAccessContainer
                && !(slot instanceof QuickAccessMenuSlot));

        // Already installed? Skip unless an entry is missing from the index it has in the player's
        // inventory menu.
        boolean alreadyAtHome = true;
        // The seven entries match the seven quick-access container slots. The loop stops at the
        // first entry that is not at its home index.
        for (int i = 0; i < 7 && alreadyAtHome; i++) {
            int home = inventoryMenuIndexOf(player, i);
            // An entry counts as at home only if the slot at the player-inventory-menu index is a
            // CreativeQuickSlot for the same container slot. This keeps creative and survival slot
            // indices aligned.
            alreadyAtHome = home >= 0 && home < menu.slots.size()
                    && menu.slots.get(home) instanceof CreativeQuickSlot quickSlot
                    && quickSlot.getContainerSlot() == i;
        }
        if (alreadyAtHome) {
            return;
        }

        // First open, or the entries drifted: strip and re-insert in canonical order.
        menu.slots.removeIf(slot -> slot instanceof QuickAccessMenuSlot);
        QuickAccessContainer quickAccess = new QuickAccessContainer(player);
        for (int i = 0; i < 7; i++) {
            CreativeQuickSlot slot = new CreativeQuickSlot(quickAccess, i, SLOT_X, FIRST_SLOT_Y + i * SLOT_PITCH);
            int home = inventoryMenuIndexOf(player, i);
            // If the player's inventory menu has no slot for this entry, it is appended at the
            // end.
            if (home < 0) {
                home = menu.slots.size();
            }
            // The index is clamped to the list size so add() cannot throw when earlier entries
            // were appended. slot.index must equal the list position for menu clicks to resolve.
            int pos = Math.min(home, menu.slots.size());
            slot.index = pos;
            menu.slots.add(pos, slot);
        }
    }

    /**
     * Quick-access slot that refuses placing and taking; clicks on it are handled by the event
     * handlers below instead.
     */
    private static final class CreativeQuickSlot extends QuickAccessMenuSlot {
        CreativeQuickSlot(QuickAccessContainer container, int containerSlot, int x, int y) {
            super(container, containerSlot, x, y);
        }

        /**
         * Placing and taking always return false, so the vanilla slot logic never moves items
         * here; onMouseButton does it instead.
         */
        @Override
        public boolean mayPlace(ItemStack stack) {
            return false;
        }

        @Override
        public boolean mayPickup(Player player) {
            return false;
        }
    }

    // ---- input handling ---------------------------------------------------------------------------

    @SubscribeEvent
    public static void onMouseButton(ScreenEvent.MouseButtonPressed.Pre event) {
        if (!(event.getScreen() instanceof CreativeModeInventoryScreen screen)
                || !(screen.getSlotUnderMouse() instanceof QuickAccessMenuSlot slot)) {
            return;
        }
        // Always swallow the click so the creative screen never handles it.
        event.setCanceled(true);
        int button = event.getButton();
        if (button != 0 && button != 1) {
            return;
        }
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return;
        }
        int index = slot.getContainerSlot();
        AbstractContainerMenu menu = screen.getMenu();
        ItemStack carried = menu.getCarried();
        ItemStack held = slot.getItem();
        if (carried.isEmpty()) {
            // Pick up the existing entry, leaving the slot empty.
            if (held.isEmpty()) {
                return;
            }
            // A copy is carried because set() clears the entry.
            menu.setCarried(held.copy());
            set(player, index, ItemStack.EMPTY);
        } else if (QuickAccessSlot.accepts(index, carried)) {
            // Place a single item from the carried stack, swapping out any existing entry.
            if (!held.isEmpty() && carried.getCount() > 1) {
                // No swapping while carrying more than one item.
                return;
            }
            // One item is deposited. With a carried count of 1, the carried stack empties and is
            // then replaced by the held entry if there is one.
            ItemStack deposited = carried.copyWithCount(1);
            carried.shrink(1);
            if (!held.isEmpty()) {
                menu.setCarried(held.copy());
            }
            set(player, index, deposited);
        }
    }

    @SubscribeEvent
    public static void onKey(ScreenEvent.KeyPressed.Pre event) {
        if (!(event.getScreen() instanceof CreativeModeInventoryScreen screen)
                || !(screen.getSlotUnderMouse() instanceof QuickAccessMenuSlot slot)) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.gameMode == null) {
            return;
        }
        InputConstants.Key key = InputConstants.getKey(event.getKeyCode(), event.getScanCode());

        boolean swappingHotbar = false;
        for (KeyMapping mapping : mc.options.keyHotbarSlots) {
            // |= checks all nine hotbar mappings, so any one matching marks a hotbar swap.
            swappingHotbar |= mapping.isActiveAndMatches(key);
        }
        if (mc.options.keyDrop.isActiveAndMatches(key)) {
            event.setCanceled(true);
            ItemStack held = slot.getItem();
            // Dropping is ignored while something is carried, which keeps carried items and
            // dropped entries separate.
            if (held.isEmpty() || !screen.getMenu().getCarried().isEmpty()) {
                return;
            }
            // A copy is dropped because set() then clears the slot.
            mc.gameMode.handleCreativeModeItemDrop(held.copy());
            set(player, slot.getContainerSlot(), ItemStack.EMPTY);
        } else if (swappingHotbar || mc.options.keySwapOffhand.isActiveAndMatches(key)
                || mc.options.keyPickItem.isActiveAndMatches(key)) {
            // Hotbar-swap, offhand-swap and pick-item keys are swallowed over these slots, so
            // vanilla creative logic cannot move items in or out.
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onMouseReleased(ScreenEvent.MouseButtonReleased.Pre event) {
        // Releases and drags over the slots are cancelled to match the swallowed press, so no
        // drag-split spreads onto them.
        if (event.getScreen() instanceof CreativeModeInventoryScreen screen
                && screen.getSlotUnderMouse() instanceof QuickAccessMenuSlot) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onMouseDragged(ScreenEvent.MouseDragged.Pre event) {
        if (event.getScreen() instanceof CreativeModeInventoryScreen screen
                && screen.getSlotUnderMouse() instanceof QuickAccessMenuSlot) {
            event.setCanceled(true);
        }
    }

    private static void set(LocalPlayer player, int slot, ItemStack stack) {
        // The local attachment is updated at once so the UI reflects the change before the server
        // echoes it. A copy keeps later edits of the caller's stack out of the stored entry.
        player.getData(ModAttachments.SEEKER_DATA).setQuickAccessItem(slot, stack.copy());
        PacketDistributor.sendToServer(new QuickAccessCreativePayload(slot, stack));
    }

    /**
     * Returns the inventory-menu index of the slot showing the given quick-access container slot,
     * or {@code -1} if there is none.
     */
    private static int inventoryMenuIndexOf(LocalPlayer player, int containerSlot) {
        // Returns the first matching slot's index, relying on the inventory menu having at most
        // one slot per container index.
        for (Slot slot : player.inventoryMenu.slots) {
            if (slot.container instanceof QuickAccessContainer && slot.getContainerSlot() == containerSlot) {
                return slot.index;
            }
        }
        return -1;
    }
}
