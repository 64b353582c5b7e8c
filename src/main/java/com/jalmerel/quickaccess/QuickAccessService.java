/*
 * Carries out Quick Access slot activations on the server and keeps the player's hotbar and
 * SeekerData consistent. activate first reconciles any recorded lent item. It then casts a spell
 * item, toggles the amulet, or moves a Willblade or Holotome into the hotbar, recording the quick
 * slot and hotbar index so restoreActive can move it back later. reconcile clears that record when
 * it no longer matches the inventory. The death hooks return lent items and drop stored items not
 * kept on death unless keepInventory is on; kept items are held in SeekerData until
 * returnSpellsAfterRespawn gives them back.
 */
package com.jalmerel.quickaccess;

import com.jalmerel.item.SpellItem;
import com.jalmerel.item.TitanAmuletItem;
import com.jalmerel.registry.ModAttachments;
import com.jalmerel.seeker.SeekerData;
import com.jalmerel.seeker.SeekerManager;
import com.jalmerel.spell.SpellCasting;
import com.jalmerel.titan.TitanService;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;

/**
 * Server-authoritative Quick Access activation. Spells are cast and the amulet is toggled in place; other
 * items are moved into a hotbar slot (an empty one if it exists, otherwise the held slot after dropping its
 * item) and selected, and are later moved back into their Quick Access slot.
 */
public final class QuickAccessService {

    private QuickAccessService() {
    }

    public static void activate(ServerPlayer player, int slot) {
        // Out-of-range slots are ignored, as are dead or spectating players.
        if (!player.isAlive() || player.isSpectator() || slot < 0 || slot >= QuickAccessSlot.COUNT) {
            return;
        }

        SeekerData data = player.getData(ModAttachments.SEEKER_DATA);
        reconcile(player, data);
        // Activating the slot whose item is already lent out only reselects the hotbar slot that
        // holds it.
        if (data.activeQuickSlot() == slot) {
            select(player, data.activeHotbarSlot());
            return;
        }
        ItemStack stack = data.quickAccessItem(slot);
        if (stack.isEmpty() || !QuickAccessSlot.accepts(slot, stack)) {
            return;
        }

        // Spells are cast straight from the slot and never leave it.
        if (stack.getItem() instanceof SpellItem spell) {
            SpellCasting.cast(player, spell.spell());
            return;
        }

        if (slot == 0) {
            // The cast holds because slot 0 accepts only TitanAmuletItem and the stack was checked
            // non-empty above.
            TitanService.toggleAmulet(player, stack, ((TitanAmuletItem) stack.getItem()).titan());
            sync(player);
            return;
        }

        // Puts back any item lent by an earlier activation first. If that item cannot return
        // because its quick slot is taken, nothing else happens.
        if (!restoreActive(player, data)) {
            return;
        }

        Inventory inventory = player.getInventory();
        int targetHotbar = -1;
        for (int hotbar = 0; hotbar < 9; hotbar++) {
            if (inventory.getItem(hotbar).isEmpty()) {
                targetHotbar = hotbar;
                break;
            }
        }
        // With no empty hotbar slot, the held slot is used after drop(true) throws out its whole
        // stack. If dropping fails, the item stays in Quick Access.
        if (targetHotbar < 0) {
            targetHotbar = inventory.selected;
            if (!player.drop(true)) {
                return;
            }
        }

        // restoreActive later uses this record of slot and hotbar index to bring the item back.
        inventory.setItem(targetHotbar, data.removeQuickAccessItem(slot));
        data.setActiveQuickItem(slot, targetHotbar);
        select(player, targetHotbar);
        sync(player);
    }

    public static void reconcile(ServerPlayer player) {
        reconcile(player, player.getData(ModAttachments.SEEKER_DATA));
    }

    private static void reconcile(ServerPlayer player, SeekerData data) {
        int activeSlot = data.activeQuickSlot();
        int activeHotbar = data.activeHotbarSlot();
        // The order of checks matters: range checks come before the quickAccessItem and getItem
        // lookups, so those never see an out-of-range index. AMULET and -1 both count as invalid
        // because only Willblade and later slots are ever lent.
        boolean invalid = activeSlot < QuickAccessSlot.WILLBLADE.ordinal()
                || activeSlot >= QuickAccessSlot.COUNT
                || activeHotbar < 0
                || activeHotbar > 8
                || !data.quickAccessItem(activeSlot).isEmpty()
                || !QuickAccessSlot.accepts(activeSlot, player.getInventory().getItem(activeHotbar));
        // The pair -1/-1 means nothing is lent, so it is left alone and no sync is sent.
        if (invalid && (activeSlot != -1 || activeHotbar != -1)) {
            data.clearActiveQuickItem();
            SeekerManager.sync(player);
        }
        // A record that points at a spell slot is not kept: the spell is moved back at once.
        if (data.activeQuickSlot() >= QuickAccessSlot.SPELL_1.ordinal() && restoreActive(player, data)) {
            sync(player);
        }
    }

    private static boolean restoreActive(ServerPlayer player, SeekerData data) {
        int activeSlot = data.activeQuickSlot();
        int activeHotbar = data.activeHotbarSlot();
        // Nothing lent (slot -1 or AMULET) counts as success.
        if (activeSlot < QuickAccessSlot.WILLBLADE.ordinal()) {
            return true;
        }
        // False means the record cannot be resolved, because the quick slot already holds an item
        // or the hotbar index is out of range; activate then stops.
        if (!data.quickAccessItem(activeSlot).isEmpty() || activeHotbar < 0 || activeHotbar > 8) {
            return false;
        }

        ItemStack stack = player.getInventory().getItem(activeHotbar);
        // If the lent item was moved or swapped, the record is dropped without touching the
        // inventory.
        if (stack.isEmpty() || !QuickAccessSlot.accepts(activeSlot, stack)) {
            data.clearActiveQuickItem();
            return true;
        }
        player.getInventory().setItem(activeHotbar, ItemStack.EMPTY);
        data.setQuickAccessItem(activeSlot, stack);
        data.clearActiveQuickItem();
        return true;
    }

    public static void dropStoredItemsOnDeath(ServerPlayer player) {
        SeekerData data = player.getData(ModAttachments.SEEKER_DATA);
        restoreActive(player, data);
        data.clearActiveQuickItem();
        // With keepInventory, the Quick Access items stay stored and only the lent record is
        // cleared.
        if (player.level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) {
            SeekerManager.sync(player);
            return;
        }

        for (int slot = 0; slot < QuickAccessSlot.COUNT; slot++) {
            // Spells, Willblade and Holotome stay, while for example a Titan amulet in slot 0 is
            // dropped. Empty slots also reach the removal but are skipped before dropping.
            if (QuickAccessSlot.keptOnDeath(data.quickAccessItem(slot))) {
                continue;
            }
            ItemStack stack = data.removeQuickAccessItem(slot);
            if (!stack.isEmpty()) {
                player.drop(stack, false, true);
            }
        }
        SeekerManager.sync(player);
    }

    /** Moves items kept on death out of the inventory into the Seeker data, so they survive death. */
    public static void keepSpellsThroughDeath(ServerPlayer player) {
        if (player.level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) {
            return;
        }
        Inventory inventory = player.getInventory();
        // Starts from whatever is already held and appends items from the inventory, so the held
        // list grows rather than being replaced.
        List<ItemStack> kept = new ArrayList<>(
                player.getData(ModAttachments.SEEKER_DATA).takeSpellsKeptOnDeath());
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty() && QuickAccessSlot.keptOnDeath(stack)) {
                kept.add(stack);
                inventory.setItem(slot, ItemStack.EMPTY);
            }
        }
        player.getData(ModAttachments.SEEKER_DATA).setSpellsKeptOnDeath(kept);
    }

    public static void returnSpellsAfterRespawn(ServerPlayer player) {
        SeekerData data = player.getData(ModAttachments.SEEKER_DATA);
        List<ItemStack> kept = data.takeSpellsKeptOnDeath();
        if (kept.isEmpty()) {
            return;
        }
        for (ItemStack stack : kept) {
            // add may take only part of a stack; whatever remains in stack is dropped by the
            // player.
            if (!player.getInventory().add(stack) && !stack.isEmpty()) {
                player.drop(stack, false);
            }
        }
        sync(player);
    }

    private static void select(ServerPlayer player, int hotbarSlot) {
        if (hotbarSlot < 0 || hotbarSlot > 8) {
            return;
        }
        player.getInventory().selected = hotbarSlot;
        // Setting selected changes only the server side; the packet moves the client's held slot
        // to match.
        player.connection.send(new ClientboundSetCarriedItemPacket(hotbarSlot));
    }

    private static void sync(ServerPlayer player) {
        // Both the inventory menu and any open menu are refreshed, since the moved items may be
        // visible in either one.
        player.inventoryMenu.broadcastChanges();
        player.containerMenu.broadcastChanges();
        SeekerManager.sync(player);
    }
}
